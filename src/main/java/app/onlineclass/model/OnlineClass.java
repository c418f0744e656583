/*
 * Base of classroom and streaming sessions: parseJson fills the shared fields, and subclasses call
 * it before reading their own keys. Times are kept as strings and converted on demand by
 * parseDate, with getCurrentDate preferring the server's current_time over the device clock.
 */
package app.onlineclass.model;

import app.model.BaseEntity;

import app.profile.UserInfo;

import app.util.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Abstraction layer base of OnlineClass and Classroom
 */

public class OnlineClass extends BaseEntity {
    public String title;
    public String description;
    public int type;
    public String statusName;
    public int price;
    public String slug;
    public String startTime;
    public String endTime;
    public String currentTime;
    public boolean enabled;
    public UserInfo owner;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        title = AppUtils.optStringOrEmpty(json, "title");
        description = AppUtils.optStringOrEmpty(json, "description");
        type = json.optInt("type");
        json.optInt("status");
        statusName = AppUtils.optStringOrEmpty(json, "status_name");
        json.optInt("started");
        price = json.optInt("price");
        json.optInt("max_users_count");
        slug = AppUtils.optStringOrEmpty(json, "slug");
        // org.json's optString returns an empty string when the key is missing.
        startTime = json.optString("start_time");
        endTime = json.optString("end_time");
        currentTime = AppUtils.optStringOrEmpty(json, "current_time");
        // A missing owner key passes null to UserInfo.
        owner = new UserInfo(json.optJSONObject("owner"));
    }

    public static Date parseDate(String time) {
        // Locale.US keeps digit parsing independent of the device locale.
        DateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return defaultFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable string falls back to the current device time rather than failing.
            return new Date();
        }
    }

    public Date getCurrentDate() {
        // parseJson must have run first, since before it currentTime is null.
        if (currentTime.isEmpty())
            return Calendar.getInstance().getTime();

        return parseDate(currentTime);
    }

}
