/*
 * Copies the version fields of an update lookup reply into public fields; missing keys become 0 or
 * an empty string through optInt and optString, and parse returns the same object for chaining.
 */
package app.update.model;

import org.json.JSONObject;

public class UpdateInfo {
    public int versionCode;
    public int forceUpdateVersion;
    public String latestChanges;
    public String updateLink;

    public UpdateInfo parse(JSONObject object) {
        object.optInt("id");
        object.optString("code");
        versionCode = object.optInt("version");
        object.optString("version_name");
        object.optString("name");
        latestChanges = object.optString("latest_changes");
        updateLink = object.optString("update_link");
        forceUpdateVersion = object.optInt("force_update_version");

        return this;
    }
}
