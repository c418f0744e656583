/*
 * Streaming variant of OnlineClass that adds the stream link, a start flag and the user's
 * registration.
 */
package app.onlineclass.model;

import app.util.AppUtils;

import org.json.JSONObject;

public class StreamingClassSession extends OnlineClass {
    public String streamLink;
    public boolean canStartOnlineClass;
    public OnlineClassRegistration userOnlineClass;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        streamLink = AppUtils.optStringOrEmpty(json, "stream_link");
        String typeName = AppUtils.optStringOrEmpty(json, "type_name");
        canStartOnlineClass = json.optBoolean("can_start_onlineclass_time");
        // A registration is built even when the key is missing, and its constructor absorbs the
        // null.
        userOnlineClass = new OnlineClassRegistration(json.optJSONObject("user_onlineClass"));
    }
}
