/*
 * Sends POST requests through one shared Volley queue whose responses are stored in NetworkCache's
 * disk cache under a key made of the URL and every parameter. sendCachedRequest adds the app
 * version code, builds that key, and can expire the cached entry first so the request goes to the
 * network.
 */
package app.network.cache;

import android.content.Context;

import app.install.Installer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/*This class uses network caching to save multiple server requests
 */
public class CacheManager extends NetworkCache {

    public static CacheManager instance = null;

    public CacheManager(Context context, boolean reuse_reqqueue) {
        super(context, reuse_reqqueue);
    }

    public static synchronized CacheManager getInstance(Context context) {

        if (instance == null)
            instance = new CacheManager(context, true);

        return instance;

    }

    public void sendCachedRequest(String path, String cacheSuffix, Map<String, String> postParams, String reqTAGID,
                                  boolean reuseCache, int cacheDurationMin,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String url = String.format(path, cacheSuffix);
        String cacheKey = url;

        // This mutates the caller's map, and because the version code enters the key, entries
        // cached by another app version are never matched.
        postParams.put("versioncode", String.valueOf(Installer.versionCode));

        // Pairs are joined with no separator in the map's iteration order, so url api/list with
        // {a=1} gives a key starting api/lista=1.
        for (Map.Entry<String, String> param : postParams.entrySet())
            cacheKey += param.getKey() + "=" + param.getValue();

        CachingStringRequest cachedReq = new CachingStringRequest(Request.Method.POST, url, postParams, cacheKey, cacheDurationMin, listener, errorListener);
        cachedReq.setTag(reqTAGID);
        cachedReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));

        if (!reuseCache) { //you need to invalidate cache
            // Full expiry makes Volley skip the cached copy and go to the network for this key.
            getRequestQueue(true).getCache().invalidate(cacheKey, true);
        }

        getRequestQueue(true).add(cachedReq);

    }


}
