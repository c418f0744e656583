/*
 * Holds a user parsed from server JSON or filled from preferences by NetworkUtils.loadUser, with
 * an id of "0" meaning logged out.
 */
package app.profile;

import app.util.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class UserInfo {

    public String id = "0";
    public String name;
    public String email;
    public String mobile;
    public String phone;
    public int gender = 0;
    public String birthday;
    public int credit;
    public int educationId;
    public int jobId;
    public int roleId;
    public String roleName;
    public boolean profileComplete;
    public ProfileDetails profile;

    /**
     * Overwrites fields from the JSON. Credit comes from "total_credit", and profile is rebuilt
     * even when the JSON has none.
     */
    public void loadFrom(JSONObject user) {

        // Load values
        id = user.optString("id");
        name = AppUtils.optStringOrEmpty(user, "name");
        email = AppUtils.optStringOrEmpty(user, "email");
        mobile = AppUtils.optStringOrEmpty(user, "mobile");
        phone = AppUtils.optStringOrEmpty(user, "phone");
        gender = user.optInt("gender");
        birthday = AppUtils.optStringOrEmpty(user, "birthday");
        credit = user.optInt("total_credit");
        educationId = user.optInt("education_id");
        jobId = user.optInt("job_id");
        profileComplete = user.optBoolean("complete_profile");
        profile = new ProfileDetails(user.optJSONObject("profile"));

        // Extract role info
        JSONObject role = user.optJSONObject("role");
        // Without a role object, roleId and roleName keep their earlier values, which are 0 and
        // null on a new instance.
        if (role != null) {
            roleId = role.optInt("id");
            roleName = role.optString("name");
        }
    }

    public UserInfo() {
    }

    public UserInfo(JSONObject user) {
        super();
        // A null object leaves the defaults, including the logged-out id "0".
        if (user != null)
            loadFrom(user);
    }

    public String formatCredit() {
        // Always uses US grouping, so 1234567 becomes "1,234,567" whatever the device locale.
        return String.format(Locale.US, "%,d", credit);
    }
}
