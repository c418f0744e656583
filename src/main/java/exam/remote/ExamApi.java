package exam.remote;

import android.content.Context;

import com.welmenex.vod.App;

import app.lib.http.HttpResponse;

import app.core.network.BaseRequest;

import java.util.Map;

public class ExamApi extends BaseRequest {

    public static ExamApi instance = null;

    public ExamApi(Context context, boolean useAuth) {
        super(context, useAuth);
    }

    /**
     * Method 0 puts params in the query string; other methods post to the bare endpoint.
     * versioncode is added to the caller's map, changing it.
     */
    public void request(String endpoint, Map<String, String> params, int method, String url, boolean bypassCache, int delay, HttpResponse.SuccessListener<String> listener, HttpResponse.ErrorListener errorListener) {
        endpoint = String.format("https://panel.vendor.example/api/%s", endpoint);

        params.put("versioncode", String.valueOf(App.getVersionCode()));

        String getUrl = buildUrl(endpoint, params, true);
        // Method 0 sends the parameters in the query string
        String postUrl = method == 0 ? getUrl : endpoint;
        // Adds fileParams to the query URL and passes the result to send as the tracking URL.
        String trackUrl = buildUrl(getUrl, this.fileParams, false);

        params.toString();

        super.send(method, postUrl, params, null, this.fileParams, url, bypassCache, trackUrl, delay, listener, errorListener);
    }
}
