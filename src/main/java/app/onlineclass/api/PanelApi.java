package app.onlineclass.api;

import android.content.Context;

import com.welmenex.vod.App;

import g.a.b.q;
import app.network.ApiClient;

import java.util.Map;

public class PanelApi extends ApiClient {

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

    public void sendPanelRequest(final String endPoint, final Map<String, String> postParams, int requestType,
                                 String reqTAG, boolean reuseCache, int requestTimeoutMillis,
                                 q.b<String> callback, q.a errCallback) {

        String url = String.format("https://panel.example/api/%s", endPoint);
        // Writes into the caller's map, so the version code also reaches the body and the cache
        // key.
        postParams.put("versioncode", String.valueOf(App.getVersionCode()));
        // Request types other than 0 post the parameters and use the bare URL.
        String tokenParams = appendParams(url, postParams, true);
        // request type 0 is GET: parameters go into the URL
        String absUrl = requestType == 0 ? tokenParams : url;
        // The cache key is built from the parameter-bearing URL plus authParams.
        String cacheKey = appendParams(tokenParams, authParams, false);
        postParams.toString();
        super.sendRequest(requestType, absUrl, postParams, null, authParams, reqTAG, reuseCache, cacheKey, requestTimeoutMillis, callback, errCallback);
    }

}
