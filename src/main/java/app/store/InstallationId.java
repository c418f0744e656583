/*
 * Returns one random UUID per installation, created on the first call, saved in private
 * preferences and then cached in a static field so later calls skip the disk.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstallationId {

    public static String sInstallationId = null;

    public synchronized static String getInstallationId(Context context) {
        if (sInstallationId == null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "INSTALLATION", Context.MODE_PRIVATE);
            String id = preferences.getString("id", "NOTSET");
            // A stored value equal to the "NOTSET" sentinel counts as absent and is replaced.
            if (id.equals("NOTSET")) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).apply();
            }
            sInstallationId = id;
        }
        return sInstallationId;
    }
}
