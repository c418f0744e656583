/*
 * Reads the person fields shared by list and detail views: id, name_fa and name_en, image, likes,
 * birthday and occupation. likes also gets a display string with thousands separators.
 * PersonDetail builds on this parse.
 */
package app.home.model;

import static app.util.AppUtils.optStringOrEmpty;

import android.content.Context;

import app.util.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class PersonBase {

    public int id;
    public String name;
    public String nameEn;
    public String image;
    public int likes;
    public String likesText;

    public String birthday;
    public String occupation;

    public void parse(Context context, JSONObject object) {

        id = object.optInt("person_id");

        name = optStringOrEmpty(object, "name_fa");
        nameEn = optStringOrEmpty(object, "name_en");

        image = object.optString("profile_image");

        int gender = object.optInt("gender");

        likes = object.optInt("likes");
        // For example, 12345 likes formats as "12,345" under Locale.US, and the digits then go
        // through convertDigitsToLocale.
        likesText = AppUtils.convertDigitsToLocale(String.format(Locale.US, "%,d", likes));

        birthday = optStringOrEmpty(object, "birthday");

        occupation = optStringOrEmpty(object, "occupation_name");
    }
}
