/*
 * Stores app-wide identifiers in static fields, then sends server requests built from them through
 * UpdateRequest. init must run first: it fills the fields, sets initialized and immediately posts
 * an installation record, while checkUpdate and sendInstallation return silently until then. The
 * installation request uses request type 0 with a shared callback that ignores results. The update
 * check uses type 1 with an UpdateTask that carries the caller's listener and save flag.
 */
package app.install;

import android.content.Context;

import app.update.UpdateRequest;
import app.update.model.UpdateCheckListener;
import app.update.model.UpdateTask;
import app.update.noop.NoOpUpdateCallback;

import java.util.HashMap;

public class Installer {

    public static volatile Installer instance;

    public static boolean initialized;

    public static String appToken;
    public static int serviceId;
    public static int versionCode;
    public static String pusheId;

    public static void init(Context context, String appToken, String userId, int serviceId, String pusheId, int versionCode) {
        Installer.appToken = appToken;
        Installer.serviceId = serviceId;
        Installer.versionCode = versionCode;
        Installer.pusheId = pusheId;

        initialized = true;

        sendInstallation(context, userId);
    }

    public static void checkUpdate(Context context, UpdateCheckListener listener, boolean shouldSave) {
        if (!initialized) {
            return;
        }

        UpdateTask task = new UpdateTask(context, appToken, versionCode);
        task.listener = listener;
        task.shouldSave = shouldSave;

        HashMap<String, String> params = new HashMap<>();
        // The value sent under the key code is the app token from init, passed through UpdateTask.
        params.put("code", String.valueOf(task.token));

        new UpdateRequest(task.context, params, 1, task, null, true).
                requestUpdate("update_checker", false, 0);
    }

    public static void sendInstallation(Context context, String userId) {
        if (!initialized) {
            return;
        }

        if (NoOpUpdateCallback.instance == null) {
            NoOpUpdateCallback.instance = new NoOpUpdateCallback();
        }
        NoOpUpdateCallback callback = NoOpUpdateCallback.instance;

        HashMap<String, String> params = new HashMap<>();
        params.put("service_id", String.valueOf(serviceId));
        params.put("user_id", userId);
        params.put("pushe_id", pusheId);

        new UpdateRequest(context, params, 0, callback, null, true).
                requestUpdate("installation", false, 0);
    }
}
