/*
 * Turns an endpoint index into a server path and sends the request through one shared ApiClient.
 * Both perform methods end in performFileRequest, which creates the client on first use, sets its
 * headers again with auth parameters, and passes this object as both the success and the error
 * listener.
 */
package app.core.vod.api;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;

import app.network.ApiRequestHandler;
import app.network.MultipartRequest;
import app.profile.NetworkUtils;

import java.util.Map;

public class ApiRequest extends ApiRequestHandler {

    /**
     * Paths are looked up by position, so entries must keep their order; several positions hold
     * the same path, such as v1/login at 7 and 8 and v1/user at 0, 13 and 28.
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

    public ApiRequest(Context context, Map<String, String> params, int requestId, int method, ApiCallback apiCallback, View targetView, boolean silent) {
        super(context, params, null, requestId, method, apiCallback, targetView, silent);
    }

    /**
     * This overload always sends a GET and is never silent.
     */
    public ApiRequest(Context context, Map<String, String> params, int requestId, ApiCallback apiCallback, View targetView) {
        super(context, params, null, requestId, Request.Method.GET, apiCallback, targetView, false);
    }

    public ApiRequest(Context context, Map<String, String> params, Map<String, MultipartRequest.FilePart> filesMap, int requestId, int method, ApiCallback apiCallback, View targetView, boolean silent) {
        super(context, params, filesMap, requestId, method, apiCallback, null, silent);
    }

    @Override
    public void performFileRequest(Context context, Map<String, String> params, Map<String, MultipartRequest.FilePart> filesMap, int method, int endPoint, String tag, boolean persistent, int cacheTtl) {
        ApiClient client;
        // The lock on the class keeps two requests from each creating a client, and the headers
        // are set on every call so each request uses what addAuthParams returns at that moment.
        synchronized (ApiClient.class) {
            if (ApiClient.instance == null) ApiClient.instance = new ApiClient(context, true);
            ApiClient.instance.headers = NetworkUtils.addAuthParams(context, ApiClient.instance.headers);
            client = ApiClient.instance;
        }
        // The inherited pathSuffix is appended to the endpoint path; an endPoint outside 0 to 31
        // throws ArrayIndexOutOfBoundsException.
        client.sendRequest(ENDPOINTS[endPoint] + pathSuffix, params, filesMap, method, tag, persistent, cacheTtl, this, this);
    }

    @Override
    public void performRequest(Context context, Map<String, String> params, int method, int endPoint, String tag, boolean persistent, int cacheTtl) {
        // A plain request is a file request with a null file map.
        performFileRequest(context, params, null, method, endPoint, tag, persistent, cacheTtl);
    }

}
