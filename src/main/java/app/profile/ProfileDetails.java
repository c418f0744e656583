/*
 * Holds the nested profile part of a user's JSON, read by UserInfo and by NetworkUtils.loadUser
 * from stored preferences.
 */
package app.profile;

import app.util.AppUtils;

import org.json.JSONObject;

public class ProfileDetails {

    public String avatar;
    public String schoolName;
    public int provinceId;
    public int cityId;
    public String userCode;
    public String fatherName;
    public String nationalCode;

    /**
     * A null object leaves the strings null and the ids 0.
     */
    public ProfileDetails(JSONObject profile) {
        if (profile != null) {
            profile.optInt("id");
            profile.optInt("user_id");
            AppUtils.optStringOrEmpty(profile, "profile_name");
            AppUtils.optStringOrEmpty(profile, "website");
            AppUtils.optStringOrEmpty(profile, "email");
            nationalCode = AppUtils.optStringOrEmpty(profile, "national_code");
            fatherName = AppUtils.optStringOrEmpty(profile, "father_name");
            schoolName = AppUtils.optStringOrEmpty(profile, "school_name");
            userCode = AppUtils.optStringOrEmpty(profile, "user_code");
            avatar = AppUtils.optStringOrEmpty(profile, "avatar");
            AppUtils.optStringOrEmpty(profile, "image");
            cityId = profile.optInt("city_id");
            // The province comes only from the nested city object; without one provinceId stays 0.
            JSONObject city = profile.optJSONObject("city");
            if (city != null) {
                provinceId = city.optInt("province_id");
            }
        }
    }

    /**
     * Empty details, used when stored profile JSON cannot be parsed.
     */
    public ProfileDetails() {
    }

}
