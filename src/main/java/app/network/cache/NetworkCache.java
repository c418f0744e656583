package app.network.cache;

import android.content.Context;

import f.v.y;

import g.a.b.l_2;
import g.a.b.p_2;
import g.a.b.q;
import g.a.b.u;
import g.a.b.w.d;
import g.a.b.w.f_2;
import g.a.b.w.h_2;

import java.io.File;
import java.util.Map;

public class NetworkCache {
    public File cacheDir;
    public p_2 requestQueue;

    public NetworkCache(Context context, boolean reuse_reqqueue) {
        cacheDir = context.getCacheDir();
        requestQueue = getRequestQueue(reuse_reqqueue);
    }

    /**
     * Builds the cache entry from the response. Both expiry times count from the local clock, not
     * the server Date. For example, a ttl of 5 gives now + 300,000 ms for f and now + 600,000 ms
     * for e.
     */
    public static g.a.b.b.a parseCacheHeaders(l_2 response, long ttl) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.c;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        // Without a Date header, serverDate stays 0.
        if (headerValue != null)
            serverDate = y.y0(headerValue);

        // Null when the response has no ETag header.
        serverEtag = headers.get("ETag");

        g.a.b.b.a entry = new g.a.b.b.a();
        final long cacheHitButRefreshed = ttl * 2 * 60 * 1000; // twice the ttl minutes, in milliseconds
        final long cacheExpired = ttl * 60 * 1000; // ttl minutes in milliseconds
        entry.a = response.b;
        entry.b = serverEtag;
        entry.c = serverDate;
        entry.e = now + cacheHitButRefreshed;
        entry.f = now + cacheExpired;
        entry.g = headers;

        return entry;
    }

    public final p_2 getRequestQueue(boolean reuse) {


        // A queue is only created when reuse is true. With reuse false and no queue yet, this
        // returns null. The disk cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes.
        if (requestQueue == null && reuse) {
            d diskcache = new d(cacheDir, 10 * 1024 * 1024);
            g.a.b.w.b network = new g.a.b.w.b(new f_2());

            requestQueue = new p_2(diskcache, network);
            requestQueue.b();
        }

        return requestQueue;
    }


    public class CachingStringRequest extends h_2 {

        public Map<String, String> headers;
        public long cacheTtl;
        public String cacheKey;

        public CachingStringRequest(int method, String url, Map<String, String> headers, String cacheKey, long cacheTtl,
                                    q.b<String> listener, q.a errorListener) {
            super(method, url, listener, errorListener);
            this.headers = headers;
            this.cacheTtl = cacheTtl;
            this.cacheKey = cacheKey;
        }


        @Override
        public String o() {
            return cacheKey;
        }

        @Override
        public Map<String, String> q() {
            return headers;
        }

        @Override
        public q<String> x(l_2 response) {
            try {
                // Decodes the body with the platform default charset.
                String str = new String(response.b);
                return new q<>(str, parseCacheHeaders(response, cacheTtl));
            } catch (Exception e) {
                e.printStackTrace();
                return new q<>(new u("Error parsing network response"));
            }
        }
    }
}
