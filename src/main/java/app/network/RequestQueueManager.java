/*
 * Owns a single static volley RequestQueue backed by a 10 MiB disk cache and builds the requests
 * put on it. addRequest picks a CachingRequest for plain calls or a FormRequest when files are
 * attached, tags it, sets its retry policy and queues it; CachingRequest stores each reply under
 * the caller's key with lifetimes from buildCacheEntry. The queue is created lazily under the
 * class lock, so every manager instance shares it.
 */
package app.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RequestQueueManager {

    public static RequestQueueManager instance;
    /** One queue for every client, so cancelAll reaches all of their requests. */
    public static RequestQueue queue;
    /**
     * Directory for the disk cache; it must be set before getOrCreateQueue builds the queue, which
     * is why the constructor assigns it first.
     */
    public File cacheDir;
    /** HTTP headers sent with every request of this client. */
    public Map<String, String> headers;

    public RequestQueueManager(Context ctx, boolean withCache) {
        cacheDir = ctx.getCacheDir();
        // With withCache false and no queue yet, queue stays null until getQueue is first called.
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
                           Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        Request<String> request;
        if (fileParams == null) {
            request = new CachingRequest(method, url, params, headers, cacheKey, cacheTtl,
                    listener, errorListener);
        } else {
            request = new FormRequest(url, params, headers, fileParams,
                    listener, errorListener);
        }
        // The tag lets ApiRequestHandler.cancelAll cancel this request later.
        request.setTag(tag);
        // 20,000 ms initial timeout, one retry and backoff multiplier 1.0, so the single retry
        // gets a 40,000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        // A non-persistent request fully expires any cached entry under its key, so the reply is
        // fetched from the network rather than served from the cache.
        if (!persistent)
            getQueue().getCache().invalidate(cacheKey, true);
        getQueue().add(request);
    }

    /**
     * Appends the entries to url as query parameters, starting with '?' when first is set and
     * with '&' otherwise. A null or empty map leaves url as it is.
     */
    public String buildUrl(String url, Map<String, String> params, boolean first) {
        if (params == null)
            return url;
        StringBuilder builder = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // first is cleared after one use, so with first true and a map iterating a=1 then b="x
            // y", the result is url?a=1&b=x+y.
            builder.append(first ? '?' : '&');
            first = false;
            try {
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java requires UTF-8 support, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    public RequestQueue getQueue() {
        return getOrCreateQueue(true);
    }

    public final RequestQueue getOrCreateQueue(boolean withCache) {
        synchronized (RequestQueueManager.class) {
            // Builds only when caching is requested; otherwise a missing queue is returned as
            // null.
            if (queue == null && withCache) {
                DiskBasedCache cache = new DiskBasedCache(cacheDir, 10 * 1024 * 1024);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                queue = new RequestQueue(cache, network);
                queue.start();
            }
            return queue;
        }
    }

    // ttlCache is in minutes; the hard expiry is twice the soft one
    public static Cache.Entry buildCacheEntry(NetworkResponse response, long ttlCache) {
        // With ttlCache 5, entry.softTtl is now + 300,000 ms and entry.ttl is now + 600,000 ms.
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        // With a null ETag volley cannot send a conditional request when the entry goes stale.
        serverEtag = headers.get("ETag");

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        // A cacheTtl of 0 makes both times equal to now, so the entry expires almost as soon as it
        // is stored.
        entry.softTtl = now + ttlCache * 60 * 1000;
        entry.ttl = now + 2 * ttlCache * 60 * 1000;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }

    public static class CachingRequest extends StringRequest {
        public String cacheKey;
        public long cacheTtl;
        public Map<String, String> headers;
        public Map<String, String> params;

        public CachingRequest(int method, String url, Map<String, String> params,
                              Map<String, String> headers, String cacheKey,
                              long cacheTtl, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.params = params;
            this.headers = headers;
            this.cacheTtl = cacheTtl;
            this.cacheKey = cacheKey;
        }

        /**
         * Returning the caller's key instead of the URL lets different URLs share one entry and
         * lets addRequest invalidate it by that key.
         */
        @Override
        public String getCacheKey() {
            return cacheKey;
        }

        @Override
        public Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body with the platform default charset, ignoring any charset in the
                // Content-Type header.
                String stringResponse = new String(response.data);
                Cache.Entry entry = buildCacheEntry(response, cacheTtl);
                // Attaching the entry makes volley store the body in the disk cache under
                // getCacheKey.
                return Response.success(stringResponse, entry);
            } catch (Exception e) {
                e.printStackTrace();
                return Response.error(new VolleyError("Error parsing network response"));
            }
        }

        /**
         * Volley encodes these into the request body only for body-carrying methods such as POST
         * and PUT; for GET they go unused unless put in the URL.
         */
        @Override
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public Map<String, String> getHeaders() {
            // Builds a new mutable map on each call and copies the headers given at construction
            // into it.
            Map<String, String> headers = Collections.emptyMap();
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<>();
            }
            headers.putAll(this.headers);
            return headers;
        }
    }

    /**
     * Multipart variant built when fileParams is non-null; it takes no method, cache key or ttl,
     * so those arguments of addRequest do not reach it.
     */
    public static class FormRequest extends MultipartRequest {
        public Map<String, String> headers;
        public Map<String, String> params;
        public Map<String, MultipartRequest.FilePart> fileParams;

        public FormRequest(String url,
                           Map<String, String> params,
                           Map<String, String> headers,
                           Map<String, MultipartRequest.FilePart> fileParams,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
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
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = Collections.emptyMap();
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<>();
            }
            headers.putAll(this.headers);
            return headers;
        }

    }

}
