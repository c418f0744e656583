/*
 * Reads an online class registration from JSON, keeping its join and register times.
 */
package app.onlineclass.model;

import app.model.BaseEntity;

import org.json.JSONObject;

public class OnlineClassRegistration extends BaseEntity {
    public String registerTime;
    public String joinTime;
    public OnlineClassRegistration(JSONObject jsonData){
        // Exceptions, including those from a null jsonData, are swallowed and leave both times
        // null.
        try{
            super.parseJson(jsonData);
            int userId = jsonData.optInt("user_id");
            int onlineClassId = jsonData.optInt("online_class_id");
            joinTime = jsonData.optString("join_time");
            registerTime = jsonData.optString("register_time");
            String leaveTime = jsonData.optString("leave_time");
        }catch (Exception e) {

        }

    }
}
