package app.onlineclass.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.welmenex.vod.App;

import app.network.RequestQueueManager;
import config.build.AppConstants;

import java.util.Map;

public class PanelApi extends RequestQueueManager {

    public static PanelApi instance;

    public PanelApi(Context c, boolean reuse) {
        super(c, reuse);
    }

    /**
     * Returns Singleton class instance
     */
    public static synchronized PanelApi getInstance(Context context) {
        // Created once under the class lock. The first context passed is kept.
        if (instance == null) {
            //if there is no instance available... create a new one
            instance = new PanelApi(context, true);
        }

        return instance;
    }

    public void sendPanelRequest(final String endPoint, final Map<String, String> postParams, int method,
                                 String reqTAG, boolean reuseCache, int cacheTtl,
                                 Response.Listener<String> callback, Response.ErrorListener errCallback) {

        String url = AppConstants.panelApiUrl() + endPoint;
        // Writes into the caller's map, so the version code also reaches the body and the cache
        // key.
        postParams.put("versioncode", String.valueOf(App.getVersionCode()));
        // Methods other than GET post the parameters and use the bare URL.
        String urlWithParams = buildUrl(url, postParams, true);
        // a GET sends the parameters in the URL
        String absUrl = method == Request.Method.GET ? urlWithParams : url;
        // The cache key is built from the parameter-bearing URL plus authParams.
        String cacheKey = buildUrl(urlWithParams, headers, false);
        super.addRequest(method, absUrl, postParams, null, headers, reqTAG, reuseCache, cacheKey, cacheTtl, callback, errCallback);
    }

}
