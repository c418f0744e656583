package exam.remote;

import android.content.Context;

import com.welmenex.vod.App;

import com.android.volley.Request;
import com.android.volley.Response;

import app.network.RequestQueueManager;

import config.build.AppConstants;

import java.util.Map;

public class ExamApi extends RequestQueueManager {

    public static ExamApi instance = null;

    public ExamApi(Context context, boolean useAuth) {
        super(context, useAuth);
    }

    /**
     * A GET puts params in the query string; other methods post to the bare endpoint.
     * versioncode is added to the caller's map, changing it.
     */
    public void request(String endpoint, Map<String, String> params, int method, String tag, boolean persistent, int cacheTtl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        endpoint = AppConstants.examApiUrl() + endpoint;

        params.put("versioncode", String.valueOf(App.getVersionCode()));

        String getUrl = buildUrl(endpoint, params, true);
        // A GET sends the parameters in the query string
        String requestUrl = method == Request.Method.GET ? getUrl : endpoint;
        // Adds the headers to the query URL and passes the result on as the cache key.
        String cacheKey = buildUrl(getUrl, this.headers, false);

        super.addRequest(method, requestUrl, params, null, this.headers, tag, persistent, cacheKey, cacheTtl, listener, errorListener);
    }
}
