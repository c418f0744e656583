package app.network;

import android.content.Context;

import f.v.y;

import g.a.b.l_2;
import g.a.b.o_2;
import g.a.b.p_2;
import g.a.b.q;
import g.a.b.u;
import g.a.b.w.d;
import g.a.b.w.h_2;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared queue whose disk cache lives in the app's cache directory.
 */
public class RequestQueueManager {

    public static RequestQueueManager instance;
    public p_2 queue;
    public File cacheDir;

    /**
     * With withCache false, queue stays null until getQueue() builds it.
     */
    public RequestQueueManager(Context ctx, boolean withCache) {
        cacheDir = ctx.getCacheDir();
        queue = getOrCreateQueue(withCache);
    }

    public void addRequest(int method, String url,
                           Map<String, String> params,
                           Map<String, MultipartRequest.FilePart> fileParams,
                           Map<String, String> headers,
                           String tag,
                           boolean persistent,
                           String cacheKey,
                           int cacheTtl,
                           q.b<String> listener,
                           q.a errorListener) {
        o_2 request;
        // Requests with files use FormRequest, which has no cacheKey or TTL.
        if (fileParams == null) {
            request = new CachingRequest(method, url, params, headers, cacheKey, cacheTtl,
                    listener, errorListener);
        } else {
            request = new FormRequest(url, params, headers, fileParams,
                    listener, errorListener);
        }
        // cancelAll matches this tag by reference, not by equals.
        request.p = tag;
        request.n = new g.a.b.f_2(20000, 1, 1.0f);
        if (!persistent)
            ((d) getQueue().e).d(cacheKey, true);
        getQueue().a(request);
    }

    /**
     * Always passes true, so the queue is built with the cache even if the constructor passed
     * false.
     */
    public p_2 getQueue() {
        return getOrCreateQueue(true);
    }

    /**
     * Builds only when no queue exists and withCache is true; otherwise returns the current queue,
     * which may be null.
     */
    public final p_2 getOrCreateQueue(boolean withCache) {
        if (queue == null && withCache) {
            d cache = new d(cacheDir, 10 * 1024 * 1024);
            g.a.b.w.b network = new g.a.b.w.b(new g.a.b.w.f_2());
            queue = new p_2(cache, network);
            queue.b();
        }
        return queue;
    }

    // ttlCache is in minutes; the hard expiry is twice the soft one
    public static g.a.b.b.a buildCacheEntry(l_2 response, long ttlCache) {
        // With ttlCache 5, entry.f is now + 300,000 ms and entry.e is now + 600,000 ms.
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.c;
        // Without a Date header, serverDate stays 0.
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = y.y0(headerValue);
        }

        serverEtag = headers.get("ETag");

        g.a.b.b.a entry = new g.a.b.b.a();
        entry.a = response.b;
        entry.b = serverEtag;
        // ttlCache is long, so this cannot overflow int; in int arithmetic 2 * ttl * 60 * 1000
        // would overflow above 17,895 minutes.
        entry.f = now + ttlCache * 60 * 1000;
        entry.e = now + 2 * ttlCache * 60 * 1000;
        entry.c = serverDate;
        entry.g = headers;

        return entry;
    }

    public static class CachingRequest extends h_2 {
        public String cacheKey;
        public long cacheTtl;
        public Map<String, String> headers;
        public Map<String, String> params;

        public CachingRequest(int method, String url, Map<String, String> params,
                              Map<String, String> headers, String cacheKey,
                              long cacheTtl, q.b<String> listener,
                              q.a errorListener) {
            super(method, url, listener, errorListener);
            this.params = params;
            this.headers = headers;
            this.cacheTtl = cacheTtl;
            this.cacheKey = cacheKey;
        }

        @Override
        public String o() {
            return cacheKey;
        }

        @Override
        public q<String> x(l_2 response) {
            try {
                // new String(bytes) decodes with the platform default charset and ignores any
                // charset in the headers.
                String stringResponse = new String(response.b);
                g.a.b.b.a entry = buildCacheEntry(response, cacheTtl);
                return new q<>(stringResponse, entry);
            } catch (Exception e) {
                e.printStackTrace();
                return new q<>(new u("Error parsing network response"));
            }
        }

        @Override
        public Map<String, String> q() {
            return params;
        }

        @Override
        public Map<String, String> p() {
            // The check always passes, so the result is always a fresh HashMap copy; this.headers
            // must not be null or putAll throws NullPointerException.
            Map<String, String> headers = Collections.emptyMap();
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<>();
            }
            headers.putAll(this.headers);
            return headers;
        }
    }

    public static class FormRequest extends MultipartRequest {
        public Map<String, String> headers;
        public Map<String, String> params;
        public Map<String, MultipartRequest.FilePart> fileParams;

        public FormRequest(String url,
                           Map<String, String> params,
                           Map<String, String> headers,
                           Map<String, MultipartRequest.FilePart> fileParams,
                           q.b<String> listener, q.a errorListener) {
            super(url, listener, errorListener);
            this.params = params;
            this.headers = headers;
            this.fileParams = fileParams;
        }

        @Override
        public Map<String, MultipartRequest.FilePart> getFileParams() {
            return fileParams;
        }

        @Override
        public Map<String, String> q() {
            return params;
        }

        @Override
        public Map<String, String> p() {
            // Same copy as CachingRequest: always a fresh HashMap, and a null this.headers makes
            // putAll throw.
            Map<String, String> headers = Collections.emptyMap();
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<>();
            }
            headers.putAll(this.headers);
            return headers;
        }

    }

}
