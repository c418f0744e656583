/*
 * Group-classroom version of the class info screen. It sends API request code 8, builds a
 * ClassroomSession from the classRoom object, and takes enabled from possession.status and
 * canStart from is_meeting_running in the response.
 */
package app.onlineclass;

import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.ClassroomSession;
import app.onlineclass.model.OnlineClass;

import java.util.Map;

import org.json.JSONObject;

/**
 * A subclass of {@link ClassInfoFragment} that fetches and shows
 * class room info
 */
public class GroupClassInfoFragment extends ClassInfoFragment {
    public ClassroomSession classRoom;

    @Override
    public OnlineClassApi createRequest(Map<String, String> params) {
        return new OnlineClassApi(getActivity(), params, 8, this, null);
    }

    @Override
    public OnlineClass parseClass(JSONObject info) {
        JSONObject classInfo = info.optJSONObject("classRoom");

        classRoom = new ClassroomSession();
        classRoom.parseJson(classInfo);
        // optJSONObject returns null when possession is missing, so the response has to carry it
        // for parsing to succeed.
        classRoom.enabled = info.optJSONObject("possession").optBoolean("status");
        classRoom.canStartClassroomTime = info.optBoolean("is_meeting_running");

        return classRoom;
    }

    @Override
    public boolean canStart() {
        return classRoom.canStartClassroomTime;
    }

    @Override
    public boolean isRegistered() {
        // Any non-null register time counts as registered, including an empty string.
        return classRoom.userClassroom.registerTime != null;
    }
}
