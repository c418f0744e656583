/*
 * Receives the version lookup result for Installer.checkUpdate: it parses the reply into
 * UpdateInfo, compares it with the installed version, may show an update dialog and stores the
 * result on the listener. When a listener is set it must be the App object, since each callback
 * method casts it to App.
 */
package app.update.model;

import android.content.Context;

import com.welmenex.vod.App;

import app.ui.common.state.view.helper.ViewHelper;

import app.update.UpdateRequest;

import org.json.JSONObject;

public class UpdateTask implements UpdateRequest.UpdateCallback {

    public String token;
    public int currentVersion;
    public Context context;
    public UpdateCheckListener listener;
    public boolean shouldSave;

    public UpdateTask(Context context, String token, int currentVersion) {
        this.context = context;
        this.token = token;
        this.currentVersion = currentVersion;
    }

    @Override
    public void onUpdateInfo(int requestType, JSONObject object) {
        try {
            UpdateInfo info = new UpdateInfo();
            info.parse(object);

            // The comparison is strict, so a reply of version 42 against an installed 42 is not
            // new.
            boolean isNew = info.versionCode > this.currentVersion;

            if (isNew && shouldSave) {
                ViewHelper.showUpdateDialog(context, info);
            }

            if (listener != null) {
                App app = (App) listener;
                app.updateInfo = info;
                app.updateAvailable = isNew;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleFailure(int requestType, boolean errorResponse) {
        // Returning true tells UpdateRequest the failure is handled, so no error message appears
        // whenever a listener is set.
        if (listener != null) {
            App app = (App) listener;
            return true;
        }
        return false;
    }

    @Override
    public boolean handleOffline(int requestType) {
        if (listener != null) {
            App app = (App) listener;
            return true;
        }
        return false;
    }
}
