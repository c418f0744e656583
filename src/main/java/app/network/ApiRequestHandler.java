/*
 * Wraps one API call: the constructor stores its inputs, execute shows the loading view and passes
 * them to performRequest or performFileRequest, and the volley listener methods onResponse and
 * onErrorResponse turn the outcome into ApiCallback calls or toasts. Both listener paths hide the
 * loading view first. Context and loading view are held weakly, so either may have been collected
 * by the time a reply arrives. The static helpers reach the shared RequestQueueManager, creating
 * it under the class lock on first use.
 */
package app.network;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welmenex.amoozaa.R;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;

import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestHandler implements Response.Listener<String>, Response.ErrorListener {
    public WeakReference<Context> contextRef;
    public WeakReference<View> loadingView;
    public Map<String, String> params;
    public Map<String, MultipartRequest.FilePart> fileParams;
    public int method;
    /**
     * requestId is handed back in every callback call so one ApiCallback can tell its requests
     * apart.
     */
    public int requestId;
    public ApiCallback listener;
    public String tag = "";
    /**
     * When true, the no-internet toast and the generic error toast from notifyError are
     * suppressed; the callback is still told of errors.
     */
    public boolean silent = false;
    /** Appended to the endpoint's path. */
    public String pathSuffix = "";

    /**
     * onErrorResponse maps status 401, 404 and 500 and above to the specific values, and
     * onResponse uses ERROR_SERVER for a null body and ERROR_PARSING for bad JSON.
     */
    public enum ApiResponse {
        ERROR_UNDEFINED, ERROR_AUTH, ERROR_SERVER, ERROR_PARSING, ERROR_NOT_FOUND
    }

    public interface ApiCallback {
        void onSuccess(int requestId, JSONObject json);

        /**
         * Returns true when the callback dealt with the error itself; false makes notifyError show
         * a generic toast unless silent is set.
         */
        boolean handleError(int requestId, ApiResponse errorType);

        /**
         * Consulted only in the offline case, to skip the no-internet toast when the callback
         * reports a cached response for this request.
         */
        boolean hasCachedResponse(int requestId);
    }

    public ApiRequestHandler(Context context, Map<String, String> params, Map<String, MultipartRequest.FilePart> fileParams,
                             int requestId, int method, ApiCallback listener, View loadingView,
                             boolean silent) {
        contextRef = new WeakReference<>(context);
        this.params = params;
        this.fileParams = fileParams;
        this.requestId = requestId;
        this.method = method;
        this.listener = listener;
        this.loadingView = new WeakReference<>(loadingView);
        this.silent = silent;
    }

    public static void clearCache(Context context) {
        RequestQueueManager manager;
        synchronized (RequestQueueManager.class) {
            if (RequestQueueManager.instance == null) {
                RequestQueueManager.instance = new RequestQueueManager(context, true);
            }
            manager = RequestQueueManager.instance;
        }
        // This cast requires the queue to have been built with the DiskBasedCache; any other type
        // throws ClassCastException.
        ((DiskBasedCache) manager.getQueue().getCache()).clear();
    }

    public static void cancelAll(Context context, String tag) {
        RequestQueueManager manager;
        synchronized (RequestQueueManager.class) {
            if (RequestQueueManager.instance == null) {
                // withCache false only skips building the queue in the constructor; getQueue below
                // still builds it if it is missing.
                RequestQueueManager.instance = new RequestQueueManager(context, false);
            }
            manager = RequestQueueManager.instance;
        }
        RequestQueue queue = manager.getQueue();
        if (queue != null) {
            if (tag == null) {
                throw new IllegalArgumentException("Cannot cancelAll with a null tag");
            }
            // tags are matched by identity
            queue.cancelAll(tag);
        }
    }

    public void performRequest(Context context, Map<String, String> params,
                               int method, int requestId, String tag, boolean persistent, int cacheTtl) {
        // subclasses override this to send the request
        throw null;
    }

    public void performFileRequest(Context context, Map<String, String> params,
                                   Map<String, MultipartRequest.FilePart> fileParams,
                                   int method, int requestId, String tag, boolean persistent,
                                   int cacheTtl) {
    }

    /**
     * tag, persistent and cacheTtl pass through unchanged; a null params map becomes empty so the
     * perform methods never get null params, and a non-null fileParams map selects the multipart
     * path.
     */
    public void execute(String tag, boolean persistent, int cacheTtl) {
        if (loadingView != null && loadingView.get() != null)
            loadingView.get().setVisibility(View.VISIBLE);
        if (params == null)
            params = new HashMap<>();
        if (fileParams == null) {
            performRequest(contextRef.get(), params, method, requestId, tag, persistent, cacheTtl);
        } else {
            performFileRequest(contextRef.get(), params, fileParams, method, requestId, tag, persistent, cacheTtl);
        }
    }

    @Override
    public void onResponse(String response) {
        hideLoading();
        try {
            if (response == null) {
                notifyError(ApiResponse.ERROR_SERVER);
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            // A non-empty msg member is shown as a long info toast before the callback runs, even
            // when silent is set.
            if (jsonObject.has("msg")) {
                String msg = jsonObject.getString("msg");
                if (!msg.isEmpty()) {
                    BetterActivity.showToast(contextRef.get(), R.layout.toast, R.id.toast_text, msg,
                            Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_INFO, 0);
                }
            }
            // Exceptions thrown inside onSuccess also land in the catch blocks below and are
            // reported as errors for the same request.
            listener.onSuccess(requestId, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(ApiResponse.ERROR_PARSING);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ApiResponse.ERROR_UNDEFINED);
            return;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoading();
        // When offline with a NetworkError, handleError is never called; only a toast is shown, and
        // none if a cached response exists or silent is set.
        if (error instanceof NetworkError && !AppUtils.isNetworkConnected(contextRef.get())) {
            // no internet
            if (!listener.hasCachedResponse(requestId) && !silent) {
                BetterActivity.showToast(contextRef.get(), R.string.toast_no_internet, Toast.LENGTH_SHORT,
                        BetterActivity.ToastType.TOAST_WARNING);
            }
        } else {
            // Starts as ERROR_UNDEFINED, which also covers statuses such as 400 or 403 that no
            // branch below matches.
            ApiResponse responseType = ApiResponse.ERROR_UNDEFINED;
            // Any exception while reading the status, such as a null error.networkResponse, leaves
            // ERROR_UNDEFINED.
            try {
                // A 401 also clears the private "user" preferences, wiping everything stored there
                // before the callback hears ERROR_AUTH.
                if (error.networkResponse.statusCode == 401) {
                    responseType = ApiResponse.ERROR_AUTH;
                    contextRef.get().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
                } else if (error.networkResponse.statusCode == 404) {
                    responseType = ApiResponse.ERROR_NOT_FOUND;
                } else if (error.networkResponse.statusCode >= 500) {
                    responseType = ApiResponse.ERROR_SERVER;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyError(responseType);
        }
    }

    public void hideLoading() {
        if (loadingView != null && loadingView.get() != null)
            loadingView.get().setVisibility(View.GONE);
    }

    /**
     * Shared by both listener paths: the callback always hears the error first, and the generic
     * toast appears only if it returns false and silent is false.
     */
    public void notifyError(ApiResponse error) {
        if (!listener.handleError(requestId, error) && !silent)
            BetterActivity.showToast(contextRef.get(), R.string.network_null_response, Toast.LENGTH_LONG,
                    BetterActivity.ToastType.TOAST_WARNING);
    }

}
