/*
 * Sends API calls by joining the base API URL with a given path, adding the app's version code and
 * a fixed flavor value to the caller's parameter map, and handing everything with the inherited
 * headers to addRequest. GET requests carry the parameters in the URL, while the cache key is
 * always made from the parameterised URL and the headers.
 */
package app.core.vod.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.welmenex.vod.App;

import app.network.MultipartRequest;
import app.network.RequestQueueManager;

import config.build.AppConstants;

import java.util.Map;

public class ApiClient extends RequestQueueManager {
    public static ApiClient instance;

    public ApiClient(Context context, boolean withCache) {
        super(context, withCache);
    }

    public void sendRequest(String path, Map<String, String> params, Map<String, MultipartRequest.FilePart> files, int method, String tag, boolean useCache, int cacheTtl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = AppConstants.mainApiUrl() + path;
        // The caller's map is changed in place, so it must not be null and must accept new
        // entries.
        params.put("versioncode", String.valueOf(App.getVersionCode()));
        params.put("flavor", "googleplay");
        String urlWithParams = buildUrl(url, params, true);
        // a GET sends the parameters in the URL
        if (method == Request.Method.GET) {
            url = urlWithParams;
        }
        String cacheKey = buildUrl(urlWithParams, headers, false);
        super.addRequest(method, url, params, files, headers, tag, useCache, cacheKey, cacheTtl, listener, errorListener);
    }

}
