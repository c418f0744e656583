/*
 * Passes every successful API response straight to MainActivity.handleMainData for the activity it
 * holds; it reports no cached response and returns false from handleError without acting on the
 * error.
 */
package app.util;

import com.welmenex.vod.MainActivity;

import app.network.ApiRequestHandler;

import org.json.JSONObject;

public class MainActivityCallback implements ApiRequestHandler.ApiCallback {

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean hasCachedResponse(int requestCode) {
        return false;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject json) {
        MainActivity.handleMainData(this.activity, json);
    }

    @Override
    public boolean handleError(int requestCode, ApiRequestHandler.ApiResponse apiResponse) {
        return false;
    }
}
