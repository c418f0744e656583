/*
 * Sends one form request through CacheManager and turns the outcome into calls on an
 * UpdateCallback. requestType picks the endpoint path and is passed back to every callback method,
 * so one callback can serve several request kinds. The loading indicator is shown before sending
 * and hidden when either a response or an error arrives. For a parsed reply, a non-empty msg is
 * toasted unless suppressed, and then a true status goes to onUpdateInfo. A false status, a null
 * body, bad JSON or a non-connection error goes to handleFailure, and lost connection goes to
 * handleOffline. Each falls back to the base class's message when the callback returns false.
 */
package app.update;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.amoozaa.R;

import app.network.cache.CacheManager;
import app.network.cache.LoadingIndicator;

import config.build.AppConstants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequest extends LoadingIndicator implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Indexed by requestType: 0 is the installation record and 1 the version lookup, so a new type
     * must be appended at its matching index.
     */
    public static final String[] endpoints = {
            "installations/add",
            "getversiondetail",
    };

    public UpdateCallback callback;

    public interface UpdateCallback {

        void onUpdateInfo(int requestType, JSONObject object);
        boolean handleFailure(int requestType, boolean errorResponse);
        boolean handleOffline(int requestType);
    }

    public UpdateRequest(Context context, Map<String, String> params, int requestType,
                         UpdateCallback callback, View view, boolean suppressToast) {

        super(context, params, requestType, null, suppressToast);
        this.callback = callback;
    }

    @Override
    public String getLoadingMessage() {
        return contextRef.get().getString(R.string.toast_please_wait);
    }

    @Override
    public void showNullResponseError() {
        if (!callback.handleFailure(requestType, true)) {
            super.showNullResponseError();
        }
    }

    public void requestUpdate(String url, boolean bypassCache, int delay) {
        show();

        // The url argument, such as installation or update_checker from Installer, is passed on
        // with the cache bypass flag and delay, and this object serves as both the success and the
        // error listener.
        CacheManager.getInstance(contextRef.get()).sendCachedRequest(
                AppConstants.coreApiUrl() + "%s", endpoints[requestType],
                params, url, bypassCache, delay, this, this
        );
    }

    @Override
    public void onResponse(String response) {
        hide();

        try {
            if (response == null) {
                showNullResponseError();
                return;
            }

            JSONObject responseObject = new JSONObject(response);

            if (!suppressToast && responseObject.has("msg")) {
                String msg = responseObject.getString("msg");
                if (!msg.isEmpty()) {
                    Toast.makeText(contextRef.get(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            if (responseObject.getBoolean("status")) {
                callback.onUpdateInfo(requestType, responseObject);
            }
            else {
                // Calls the base class directly, skipping this class's override, so handleFailure
                // is asked only once and with errorResponse false.
                if (!callback.handleFailure(requestType, false))
                    super.showNullResponseError();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showNullResponseError();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hide();

        if (error instanceof NoConnectionError) {
            if (!callback.handleOffline(requestType)) {
                super.showNoInternetError();
            }
        }
        else {
            showNullResponseError();
        }
    }
}
