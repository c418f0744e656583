/*
 * Classroom variant of OnlineClass that adds a start flag and the current user's registration, and
 * parses arrays of such sessions.
 */
package app.onlineclass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassroomSession extends OnlineClass {
    public boolean canStartClassroomTime;
    public ClassroomRegistration userClassroom;

    public static List<ClassroomSession> parseList(JSONArray jsonArray) {
        List<ClassroomSession> list = new ArrayList<>();
        if (jsonArray == null)
            return list;
        for (int i = 0; i < jsonArray.length(); i++) {
            ClassroomSession classroomSession = new ClassroomSession();
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                // Dynamic dispatch runs the override below, so both the base fields and the
                // classroom fields are filled.
                classroomSession.parseJson(json);
                list.add(classroomSession);
            }
        }
        return list;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        canStartClassroomTime = json.optBoolean("can_start_classroom_time");
        // A registration is always built, even when the key is absent and null is passed; its
        // constructor catches the resulting exception.
        userClassroom = new ClassroomRegistration(json.optJSONObject("user_classRoom"));
    }
}
