/*
 * Sends one request to the service API through CacheManager and reports the outcome to a
 * RequestCallback. The request type picks the endpoint by indexing `endpoints`. A loading
 * indicator is shown before sending and hidden when either listener method runs. onResponse parses
 * the body as JSON, may toast its "msg", and then calls onSuccess or handleError depending on
 * "status". onErrorResponse treats a lost connection apart from all other failures. The callback's
 * boolean answers decide whether LoadingIndicator's default error messages appear.
 */
package app.message;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welmenex.amoozaa.R;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.network.cache.CacheManager;
import app.network.cache.LoadingIndicator;

import config.build.AppConstants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRequestTask
	extends LoadingIndicator
	implements Response.Listener<String>, Response.ErrorListener {
	/**
	 * Indexed by requestType, so the position of each entry is its request-type number: 0 is
	 * "message/get" and 2 is "message/link-open". A requestType of 8 or more makes request throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] endpoints = new String[]{
		"message/get",
		"message/message-open",
		"message/link-open",
		"userfav",
		"result/survey",
		"result/competition",
		"application/latest",
		"voucher/check",
	};
	public RequestCallback callback;

	public MessageRequestTask(Context context,
							  Map<String, String> params,
							  int requestType,
							  RequestCallback callback,
							  boolean suppressToast) {
		super(context, params, requestType, suppressToast);
		this.callback = callback;
	}

	public MessageRequestTask(Context context,
							  Map<String, String> params,
							  int requestType,
							  RequestCallback callback,
							  View loadingIndicatorView,
							  boolean suppressToast) {
		super(context, params, requestType, loadingIndicatorView, suppressToast);
		this.callback = callback;
	}

	@Override
	public String getLoadingMessage() {
		return contextRef.get().getString(R.string.toast_please_wait);
	}

	@Override
	public void showNullResponseError() {
		// The callback can take over the error; the inherited error display runs only when
		// handleError returns false.
		if (!callback.handleError(requestType, true)) {
			super.showNullResponseError();
		}
	}

	public void request(String cacheFileTag,
						boolean allowCachedResponse,
						int defaultDataListId) {
		show();
		CacheManager cacheManager = CacheManager.getInstance(contextRef.get());
		// This task is both the success and the error listener, so exactly one of onResponse or
		// onErrorResponse receives the outcome.
		cacheManager.sendCachedRequest(AppConstants.serviceApiUrl() + "%s",
			endpoints[requestType],
			params,
			cacheFileTag,
			allowCachedResponse,
			defaultDataListId,
			this,
			this);
	}

	@Override
	public void onResponse(String response) {
		hide();
		try {
			// A null body is reported the same way as a network failure other than a lost
			// connection.
			if (response == null) {
				showNullResponseError();
				return;
			}
			JSONObject json = new JSONObject(response);
			String errorMsg;
			// The server's "msg" is toasted whenever it is present and non-empty, on success and
			// on failure alike, unless suppressToast is set.
			if (suppressToast == false && json.has("msg")) {
				errorMsg = json.getString("msg");
				if (!errorMsg.isEmpty()) {
					Toast.makeText(contextRef.get(), errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
			// getBoolean throws JSONException when "status" is missing or not a boolean, which
			// lands in the catch below and is reported as a null response.
			boolean requestSucceeded = json.getBoolean("status");
			if (requestSucceeded) {
				callback.onSuccess(requestType, json);
			} else {
				// On a false status the return value is ignored, so no default error is shown
				// here.
				callback.handleError(requestType, false);
			}
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			showNullResponseError();
		} catch (Exception e) {
			// Any other exception, including one thrown by a callback method, is only logged.
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hide();
		if (error instanceof NoConnectionError) {
			// With no connection, the no-internet message is shown only when the callback declines
			// to retry.
			if (!callback.shouldRetry(requestType)) {
				super.showNoInternetError();
			}
		} else {
			showNullResponseError();
		}
	}

	/**
	 * shouldRetry and handleError return true when the implementer has dealt with the failure
	 * itself, which suppresses the default message.
	 */
	public interface RequestCallback {
		boolean shouldRetry(int requestType);

		void onSuccess(int requestType, JSONObject result);

		boolean handleError(int requestType, boolean warnOnNullResponse);
	}
}
