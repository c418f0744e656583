/*
 * Owns a Volley request queue backed by a 10 MB disk cache in the app's cache directory, plus a
 * string request whose responses are cached under a caller-chosen key for a caller-chosen number
 * of minutes. getRequestQueue builds and starts the queue lazily, and CachingStringRequest sends
 * its map as parameters and turns each response into a cache entry through parseCacheHeaders.
 */
package app.network.cache;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;

public class NetworkCache {
    public File cacheDir;
    public RequestQueue requestQueue;

    public NetworkCache(Context context, boolean reuse_reqqueue) {
        // This must be set before getRequestQueue runs, since the disk cache is built in this
        // directory; with reuse_reqqueue false no queue is created and requestQueue stays null.
        cacheDir = context.getCacheDir();
        requestQueue = getRequestQueue(reuse_reqqueue);
    }

    /**
     * Builds the cache entry from the response. Both expiry times count from the local clock, not
     * the server Date. For example, a ttl of 5 gives now + 300,000 ms for softTtl and now + 600,000
     * ms for ttl.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long ttl) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        // Without a Date header serverDate stays 0, and a missing ETag leaves etag null.
        if (headerValue != null)
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);

        serverEtag = headers.get("ETag");

        Cache.Entry entry = new Cache.Entry();
        final long expireAfterMs = ttl * 2 * 60 * 1000; // twice the ttl minutes, in milliseconds
        final long refreshAfterMs = ttl * 60 * 1000; // ttl minutes in milliseconds
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.serverDate = serverDate;
        // Volley serves the entry and refreshes it in the background once softTtl passes, and
        // treats it as expired once ttl passes.
        entry.ttl = now + expireAfterMs;
        entry.softTtl = now + refreshAfterMs;
        entry.responseHeaders = headers;

        return entry;
    }

    public final RequestQueue getRequestQueue(boolean reuse) {


        // The queue is built only when none exists and reuse is true; otherwise the current queue,
        // possibly null, is returned.
        if (requestQueue == null && reuse) {
            DiskBasedCache diskcache = new DiskBasedCache(cacheDir, 10 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());

            requestQueue = new RequestQueue(diskcache, network);
            // start launches the cache and network dispatchers; without it queued requests never
            // run.
            requestQueue.start();
        }

        return requestQueue;
    }


    public class CachingStringRequest extends StringRequest {

        public Map<String, String> headers;
        public long cacheTtl;
        public String cacheKey;

        public CachingStringRequest(int method, String url, Map<String, String> headers, String cacheKey, long cacheTtl,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.headers = headers;
            this.cacheTtl = cacheTtl;
            this.cacheKey = cacheKey;
        }


        @Override
        public String getCacheKey() {
            return cacheKey;
        }

        /**
         * The map stored as headers is returned as form parameters, so Volley encodes it into the
         * POST body rather than sending HTTP headers.
         */
        @Override
        public Map<String, String> getParams() {
            return headers;
        }

        @Override
        public Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // This decodes with the platform default charset, and any exception becomes an
                // error response rather than reaching the caller.
                String str = new String(response.data);
                return Response.success(str, parseCacheHeaders(response, cacheTtl));
            } catch (Exception e) {
                e.printStackTrace();
                return Response.error(new VolleyError("Error parsing network response"));
            }
        }
    }
}
