/*
 * Both checks report false for any callback, request id and error type.
 */
package app.network;

public final class NetworkErrors {

    public static boolean isHandled(ApiRequestHandler.ApiCallback callback, int requestId) {
        return false;
    }

    public static boolean isHandledWithError(ApiRequestHandler.ApiCallback callback, int requestId, ApiRequestHandler.ApiResponse errorType) {
        return false;
    }

}
