/*
 * Streaming-class version of the class info screen. It sends API request code 1 and builds a
 * StreamingClassSession from the onlineClass object, with enabled taken from possession.status.
 * canStart, isRegistered and isJoined are all answered from that session and the user's entry on
 * it.
 */
package app.onlineclass;

import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.OnlineClass;
import app.onlineclass.model.StreamingClassSession;

import java.util.Map;

import org.json.JSONObject;

/**
 * A subclass of {@link ClassInfoFragment} that fetches and shows
 * online class info
 */
public class OnlineClassInfoFragment extends ClassInfoFragment {
    public StreamingClassSession onlineClass;

    @Override
    public OnlineClassApi createRequest(Map<String, String> params) {
        return new OnlineClassApi(getActivity(), params, 1, this, null);
    }

    @Override
    public OnlineClass parseClass(JSONObject info) {
        JSONObject classInfo = info.optJSONObject("onlineClass");

        onlineClass = new StreamingClassSession();
        onlineClass.parseJson(classInfo);
        // As in the group version, possession must be present or this line throws and onSuccess
        // only prints the error.
        onlineClass.enabled = info.optJSONObject("possession").optBoolean("status");

        return onlineClass;
    }

    @Override
    public boolean canStart() {
        return onlineClass.canStartOnlineClass;
    }

    @Override
    public boolean isRegistered() {
        // Registration only needs a non-null register time, while isJoined also rejects an empty
        // join time.
        return onlineClass.userOnlineClass.registerTime != null;
    }

    @Override
    public boolean isJoined() {
        // Joined means the user's class entry holds a join time.
        return onlineClass.userOnlineClass.joinTime != null && !onlineClass.userOnlineClass.joinTime.isEmpty();
    }
}
