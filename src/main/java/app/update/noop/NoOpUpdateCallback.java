/*
 * Ignores every update result and returns false from both failure hooks, so UpdateRequest shows
 * its default error messages; Installer shares one instance, created on first use.
 */
package app.update.noop;

import app.update.UpdateRequest;

import org.json.JSONObject;

public class NoOpUpdateCallback implements UpdateRequest.UpdateCallback {

    public static NoOpUpdateCallback instance;

    @Override
    public boolean handleFailure(int requestType, boolean errorResponse) {
        return false;
    }

    @Override
    public boolean handleOffline(int requestType) {
        return false;
    }

    @Override
    public void onUpdateInfo(int requestType, JSONObject object) {
    }
}
