/*
 * Reads a classroom registration from JSON, keeping its register time.
 */
package app.onlineclass.model;

import app.model.BaseEntity;

import org.json.JSONObject;

public class ClassroomRegistration extends BaseEntity {
    public String registerTime;
    public ClassroomRegistration(JSONObject jsonData){
        // Any exception, such as one from a null jsonData when the parent lacks the key, is
        // swallowed and leaves registerTime null.
        try{
            super.parseJson(jsonData);
            int userId = jsonData.optInt("user_id");
            int classRoomId = jsonData.optInt("class_room_id");
            String joinTime = jsonData.optString("join_time");
            registerTime = jsonData.optString("register_time");
            String leaveTime = jsonData.optString("leave_time");
        }catch (Exception e) {
        }
    }

}
