package app.core.vod.api;

import android.content.Context;
import android.view.View;

import app.network.ApiRequestHandler;
import app.network.MultipartRequest;
import app.profile.NetworkUtils;

import java.util.Map;

public class ApiRequest extends ApiRequestHandler {

    /**
     * Endpoint numbers index this array, so entries must keep their order; inserting one shifts
     * every later number.
     */
    public static final String[] ENDPOINTS = new String[]{
            "v1/user",
            "v1/vitrins",
            "v1/vitrin",
            "v1/tags",
            "v1/categories",
            "v2/products",
            "v1/product",
            "v1/login",
            "v1/login",
            "v1/persons",
            "v1/person",
            "v1/person/like",
            "v1/logout",
            "v1/user",
            "v1/product/bookmark",
            "v1/product/review",
            "v1/userflag",
            "v1/personfiles",
            "v1/paymentmethods",
            "v1/creditpackages",
            "v1/startmarkettransaction",
            "v1/verifymarkettransaction",
            "v1/users",
            "v1/provideruser/" + "Acme".toLowerCase() + "/login",
            "v1/jobs",
            "v1/educations",
            "v1/provinces",
            "v1/province",
            "v1/user",
            "v1/uploadfile",
            "v1/attends",
            "v1/attend/submit"
    };

    public ApiRequest(Context context, Map<String, String> request, int requestType, int endpoint, ApiCallback apiCallback, View targetView, boolean canCache) {
        super(context, request, null, requestType, endpoint, apiCallback, targetView, canCache);
    }

    /**
     * This overload always uses endpoint 0 and never allows caching.
     */
    public ApiRequest(Context context, Map<String, String> request, int requestType, ApiCallback apiCallback, View targetView) {
        super(context, request, null, requestType, 0, apiCallback, targetView, false);
    }

    /**
     * The targetView argument is ignored here; null is always passed on.
     */
    public ApiRequest(Context context, Map<String, String> request, Map<String, MultipartRequest.FilePart> filesMap, int requestType, int endpoint, ApiCallback apiCallback, View targetView, boolean canCache) {
        super(context, request, filesMap, requestType, endpoint, apiCallback, null, canCache);
    }

    @Override
    public void performFileRequest(Context context, Map<String, String> request, Map<String, MultipartRequest.FilePart> filesMap, int timeout, int endPoint, String tag, boolean canRetry, int requestType) {
        ApiClient client;
        // Creation and header refresh of the shared client happen under one lock, so two threads
        // cannot each build an instance.
        synchronized (ApiClient.class) {
            if (ApiClient.instance == null) ApiClient.instance = new ApiClient(context, true);
            ApiClient.instance.headers = NetworkUtils.addAuthParams(context, ApiClient.instance.headers);
            ApiClient.instance.headers.toString();
            client = ApiClient.instance;
        }
        // The arguments after filesMap are passed in a different order than sendRequest declares
        // them (timeout arrives as method, requestType as timeout).
        client.sendRequest(ENDPOINTS[endPoint] + pathSuffix, request, filesMap, timeout, tag, canRetry, requestType, this, this);
    }

    @Override
    public void performRequest(Context context, Map<String, String> request, int timeout, int endPoint, String tag, boolean canRetry, int requestType) {
        performFileRequest(context, request, null, timeout, endPoint, tag, canRetry, requestType);
    }

}
