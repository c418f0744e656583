package exam.remote;

import android.content.Context;

import com.welmenex.vod.App;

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
     * Method 0 puts params in the query string; other methods post to the bare endpoint.
     * versioncode is added to the caller's map, changing it.
     */
    public void request(String endpoint, Map<String, String> params, int method, String url, boolean bypassCache, int delay, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        endpoint = AppConstants.examApiUrl() + endpoint;

        params.put("versioncode", String.valueOf(App.getVersionCode()));

        String getUrl = buildUrl(endpoint, params, true);
        // Method 0 sends the parameters in the query string
        String postUrl = method == 0 ? getUrl : endpoint;
        // Adds fileParams to the query URL and passes the result to send as the tracking URL.
        String trackUrl = buildUrl(getUrl, this.headers, false);

        params.toString();

        super.addRequest(method, postUrl, params, null, this.headers, url, bypassCache, trackUrl, delay, listener, errorListener);
    }
}
