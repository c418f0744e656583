/*
 * Server stand-in, part of StubServer: the user of the main API, and the installations and
 * version checks of the core server.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreApi {

    static void register(StubServer server) {
        // The user whose token and id headers match; 401 otherwise.
        server.route(StubServer.MAIN, "GET", "v1/user", request ->
                StubServer.Response.ok(StubServer.obj("status", true, "user", userJson(server.requireUser(request)))));

        // Records an installation report.
        server.route(StubServer.CORE, "POST", "installations/add", request -> {
            JSONObject core = server.data("core");
            JSONArray installations = core.optJSONArray("installations");
            if (installations == null)
                core.put("installations", installations = new JSONArray());
            installations.put(StubServer.obj("service_id", request.param("service_id"),
                    "user_id", request.param("user_id"), "pushe_id", request.param("pushe_id"),
                    "versioncode", request.param("versioncode")));
            return StubServer.Response.ok(StubServer.obj("status", true, "msg", ""));
        });

        // The latest version held for the app's code, and whether the version sent is older.
        server.route(StubServer.CORE, "POST", "getversiondetail", request -> {
            JSONObject latest = null;
            JSONArray versions = server.data("core").getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                if (version.getString("code").equals(request.param("code"))
                        && (latest == null || version.getInt("version") > latest.getInt("version")))
                    latest = version;
            }
            if (latest == null)
                return StubServer.Response.ok(StubServer.obj("status", false, "msg", "unknown app"));
            JSONObject answer = new JSONObject(latest.toString());
            answer.put("status", true);
            answer.put("is_new", latest.getInt("version") > request.intParam("versioncode", 0));
            return StubServer.Response.ok(answer);
        });
    }

    /** A user as the API shows it: everything but the token. */
    public static JSONObject userJson(JSONObject user) throws Exception {
        JSONObject json = new JSONObject(user.toString());
        json.remove("token");
        return json;
    }
}
