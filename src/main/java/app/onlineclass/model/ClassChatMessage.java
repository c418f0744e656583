/*
 * Turns a JSON array of chat messages into ClassChatMessage objects, keeping the array's order.
 * Each object goes through BaseEntity.parseJson and then has its message text and sender details
 * copied from fixed keys.
 */
package app.onlineclass.model;

import app.model.BaseEntity;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassChatMessage extends BaseEntity{


    public String message;
    public String userName;
    public String userMobile;
    public String userEmail;
    public String userTypeName;
    public String createdAtPersian;

    public static List<ClassChatMessage> parseList(JSONArray jsonArray) {
        List<ClassChatMessage> list = new ArrayList<>();
        // A null array gives an empty list, not null.
        if (jsonArray == null)
            return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            ClassChatMessage classChatMessage = new ClassChatMessage();
            JSONObject json = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (json != null) {
                classChatMessage.parseJson(json);
                int onlineClassId = json.optInt("online_class_id");
                int userId = json.optInt("user_id");
                int userType = json.optInt("user_type");
                classChatMessage.message = AppUtils.optStringOrEmpty(json, "msg");
                classChatMessage.userName = AppUtils.optStringOrEmpty(json, "user_name");
                classChatMessage.userMobile = AppUtils.optStringOrEmpty(json, "user_mobile");
                classChatMessage.userEmail = AppUtils.optStringOrEmpty(json, "user_email");
                classChatMessage.userTypeName = AppUtils.optStringOrEmpty(json, "user_type_name");
                // The creation time is kept as the server's string; nothing here parses it.
                classChatMessage.createdAtPersian = AppUtils.optStringOrEmpty(json, "created_at_persian");

                list.add(classChatMessage);
            }
        }
        return list;
    }
}
