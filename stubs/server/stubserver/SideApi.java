/*
 * Server stand-in, part of StubServer: the gift codes (vouchers) of the service server. Each code
 * it holds is for one service and can be used once by each user; a use adds its credit to the
 * user's.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideApi {

    static void register(StubServer server) {
        server.route(StubServer.SERVICE, "POST", "voucher/check", request -> {
            JSONObject side = server.data("side");
            String code = String.valueOf(request.param("code")).trim();
            String userId = request.param("user_id");
            JSONObject voucher = null;
            JSONArray vouchers = side.getJSONArray("vouchers");
            for (int i = 0; i < vouchers.length(); i++) {
                JSONObject item = vouchers.getJSONObject(i);
                if (item.getString("code").equalsIgnoreCase(code)
                        && item.getInt("service_id") == request.intParam("service_id", 0))
                    voucher = item;
            }
            if (voucher == null)
                return StubServer.Response.ok(StubServer.obj("status", false, "msg", "This gift code is not valid."));
            JSONArray used = side.getJSONArray("used");
            for (int i = 0; i < used.length(); i++) {
                JSONObject use = used.getJSONObject(i);
                if (use.getString("code").equals(voucher.getString("code")) && use.getString("user_id").equals(userId))
                    return StubServer.Response.ok(StubServer.obj("status", false, "msg", "You have used this gift code already."));
            }
            used.put(StubServer.obj("code", voucher.getString("code"), "user_id", userId));
            JSONObject user = StubServer.findById(server.data("core").getJSONArray("users"), request.intParam("user_id", 0));
            if (user != null)
                user.put("total_credit", user.getLong("total_credit") + voucher.getLong("credit"));
            return StubServer.Response.ok(StubServer.obj("status", true,
                    "msg", "Gift code accepted: " + voucher.getLong("credit") + " added to your credit."));
        });
    }
}
