/*
 * Server stand-in, part of StubServer: the one-time-code login of the main API (a 4-digit code per
 * username, said in the log as an SMS gateway would send it), logout, the update of the user and
 * its profile and avatar, and the lists of the profile form (educations, jobs, provinces and their
 * cities).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

public class ProfileApi {

    static final SecureRandom random = new SecureRandom();

    static void register(StubServer server) {
        // Without a code: makes one for the username. With a code: checks it and logs the user in,
        // a new one for an unknown username.
        server.route(StubServer.MAIN, "POST", "v1/login", request -> {
            String username = request.param("username");
            if (username == null || username.isEmpty())
                throw new StubServer.HttpError(422, "username is required");
            JSONObject codes = server.data("profile").getJSONObject("codes");
            String code = request.param("code");
            if (code == null) {
                code = String.format("%04d", random.nextInt(10000));
                codes.put(username, code);
                server.log.add("SMS to " + username + ": " + code);
                return StubServer.Response.ok(StubServer.obj("status", true, "msg", ""));
            }
            if (!code.equals(codes.optString(username)))
                throw new StubServer.HttpError(422, "wrong code");
            codes.remove(username);
            JSONObject user = findUser(server, username);
            user.put("token", "token-" + UUID.randomUUID());
            return StubServer.Response.ok(StubServer.obj("status", true,
                    "token", user.getString("token"), "user", CoreApi.userJson(user)));
        });

        server.route(StubServer.MAIN, "POST", "v1/logout", request -> {
            server.requireUser(request).remove("token");
            return StubServer.Response.ok(StubServer.obj("status", true));
        });

        // The user's fields, profile and avatar (a file, or "a" to remove it), sent as a PUT.
        server.route(StubServer.MAIN, "POST", "v1/user", request -> {
            JSONObject user = server.requireUser(request);
            if (!"PUT".equals(request.param("_method")))
                throw new StubServer.HttpError(405, "method not allowed");
            JSONObject profile = user.optJSONObject("profile");
            if (profile == null)
                user.put("profile", profile = StubServer.obj("user_id", user.getInt("id"), "avatar", ""));
            for (String key : new String[]{"name", "email", "birthday"})
                if (request.param(key) != null)
                    user.put(key, request.param(key));
            for (String key : new String[]{"gender", "education_id", "job_id"})
                if (request.param(key) != null)
                    user.put(key, request.intParam(key, 0));
            for (String key : new String[]{"national_code", "father_name", "school_name", "user_code"})
                if (request.param("profile[" + key + "]") != null)
                    profile.put(key, request.param("profile[" + key + "]"));
            int cityId = request.intParam("profile[city_id]", 0);
            if (cityId > 0) {
                profile.put("city_id", cityId);
                profile.put("city", findCity(server, cityId));
            }
            byte[] avatar = request.files.get("profile[avatar]");
            if (avatar != null) {
                String path = "avatars/" + user.getInt("id") + "-" + System.nanoTime() + ".jpg";
                server.route(StubServer.MAIN, "GET", path, r -> new StubServer.Response(200, "image/jpeg", avatar));
                profile.put("avatar", server.baseUrl() + StubServer.MAIN + "/" + path);
            } else if ("a".equals(request.param("profile[avatar]"))) {
                profile.put("avatar", "");
            }
            user.put("complete_profile", !user.optString("name").isEmpty() && user.optInt("gender") > 0
                    && !user.optString("birthday").isEmpty() && user.optInt("education_id") > 0
                    && user.optInt("job_id") > 0 && !profile.optString("national_code").isEmpty()
                    && profile.optInt("city_id") > 0);
            return StubServer.Response.ok(StubServer.obj("status", true, "user", CoreApi.userJson(user)));
        });

        for (String list : new String[]{"educations", "jobs"})
            server.route(StubServer.MAIN, "GET", "v1/" + list, request ->
                    StubServer.Response.ok(StubServer.obj("status", true, list, server.data("profile").getJSONArray(list))));

        // The provinces without their cities.
        server.route(StubServer.MAIN, "GET", "v1/provinces", request -> {
            JSONArray provinces = new JSONArray();
            JSONArray all = server.data("profile").getJSONArray("provinces");
            for (int i = 0; i < all.length(); i++)
                provinces.put(StubServer.obj("id", all.getJSONObject(i).getInt("id"), "name", all.getJSONObject(i).getString("name")));
            return StubServer.Response.ok(StubServer.obj("status", true, "provinces", provinces));
        });

        // One province with its cities.
        server.route(StubServer.MAIN, "GET", "v1/province", request -> {
            JSONObject province = StubServer.findById(server.data("profile").getJSONArray("provinces"), request.intParam("id", 0));
            if (province == null)
                throw new StubServer.HttpError(404, "no such province");
            return StubServer.Response.ok(StubServer.obj("status", true, "province", province));
        });
    }

    /** The user whose mobile or e-mail is the username; a new one if there is none. */
    static JSONObject findUser(StubServer server, String username) throws Exception {
        JSONArray users = server.data("core").getJSONArray("users");
        int maxId = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (username.equals(user.optString("mobile")) || username.equalsIgnoreCase(user.optString("email")))
                return user;
            maxId = Math.max(maxId, user.getInt("id"));
        }
        boolean email = username.contains("@");
        JSONObject user = StubServer.obj("id", maxId + 1, "name", "", "email", email ? username : "",
                "mobile", email ? "" : username, "phone", "", "gender", 0, "birthday", "", "total_credit", 0,
                "education_id", 0, "job_id", 0, "complete_profile", false,
                "role", StubServer.obj("id", 5, "name", "student"), "profile", JSONObject.NULL);
        users.put(user);
        return user;
    }

    static JSONObject findCity(StubServer server, int cityId) throws Exception {
        JSONArray provinces = server.data("profile").getJSONArray("provinces");
        for (int i = 0; i < provinces.length(); i++) {
            JSONObject city = StubServer.findById(provinces.getJSONObject(i).getJSONArray("cities"), cityId);
            if (city != null)
                return StubServer.obj("id", cityId, "name", city.getString("name"),
                        "province_id", provinces.getJSONObject(i).getInt("id"));
        }
        throw new StubServer.HttpError(422, "no such city");
    }
}
