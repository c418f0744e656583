/*
 * Server stand-in, part of StubServer: payments on the main API. The payment methods of an item
 * (each item and its price as the server that holds it has them), the credit packages sold through
 * the store, transactions started and verified, and the items each user owns once a transaction is
 * paid. The bank's payment page takes no payment (it answers cancelled): only a test's own call to
 * pay() pays a transaction. A store purchase counts only when its signature verifies against
 * store_public_key, which the seed leaves empty.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.Supplier;

public class PurchaseApi {

    static void register(StubServer server) {
        Supplier<JSONObject> data = () -> server.data("purchase");
        // The gateways that take the item's type.
        server.route(StubServer.MAIN, "GET", "v1/paymentmethods", request -> {
            JSONObject item = item(server, request);
            JSONArray methods = new JSONArray();
            JSONArray gateways = data.get().getJSONArray("gateways");
            for (int i = 0; i < gateways.length(); i++) {
                JSONObject gateway = gateways.getJSONObject(i);
                if (takes(gateway, item))
                    methods.put(gateway);
            }
            return StubServer.Response.ok(StubServer.obj("status", true, "methods", methods));
        });

        server.route(StubServer.MAIN, "GET", "v1/creditpackages", request ->
                StubServer.Response.ok(StubServer.obj("status", true, "packages", data.get().getJSONArray("packages"))));

        // A transaction for the item, paid on the gateway's page or by a package bought in the store.
        server.route(StubServer.MAIN, "POST", "v1/startmarkettransaction", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject item = item(server, request);
            JSONArray transactions = data.get().getJSONArray("transactions");
            int id = transactions.length() + 1;
            JSONObject transaction = StubServer.obj("id", id, "user_id", user.getInt("id"),
                    "type", item.getString("type"), "item_id", item.getInt("id"), "paid", false,
                    "callback", request.param("callback"));
            if (request.param("package_id") != null) {
                JSONObject pack = found(StubServer.findById(data.get().getJSONArray("packages"),
                        request.intParam("package_id", 0)));
                transaction.put("package_id", pack.getInt("id")).put("sku", pack.getString("sku"))
                        .put("amount", pack.getInt("price"));
            } else {
                JSONObject gateway = found(StubServer.findById(data.get().getJSONArray("gateways"),
                        request.intParam("gateway_id", 0)));
                if (!takes(gateway, item))
                    throw new StubServer.HttpError(400, "this gateway does not take this item");
                transaction.put("gateway_id", gateway.getInt("id")).put("amount", item.getInt("price"))
                        .put("payment_url", server.baseUrl() + StubServer.MAIN + "/pay?transaction=" + id);
            }
            transactions.put(transaction);
            JSONObject answer = StubServer.obj("id", id);
            for (String key : new String[]{"sku", "payment_url"})
                if (transaction.has(key))
                    answer.put(key, transaction.get(key));
            return StubServer.Response.ok(StubServer.obj("status", true, "transaction", answer));
        });

        // The bank's page: it takes no payment and leads back to the app's callback.
        server.route(StubServer.MAIN, "GET", "pay", request -> {
            JSONObject transaction = found(StubServer.findById(data.get().getJSONArray("transactions"),
                    request.intParam("transaction", 0)));
            String page = "<html><body><p>Amount: " + transaction.getInt("amount") + "</p>"
                    + "<p>Payment cancelled.</p><a href=\"" + transaction.getString("callback")
                    + "\">Back</a></body></html>";
            return new StubServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });

        // Whether the user's transaction is paid; a store purchase sent along credits its package,
        // and the credit pays for the item when it covers the price.
        server.route(StubServer.MAIN, "POST", "v1/verifymarkettransaction", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject transaction = found(StubServer.findById(data.get().getJSONArray("transactions"),
                    request.intParam("transaction_id", 0)));
            if (transaction.getInt("user_id") != user.getInt("id"))
                throw new StubServer.HttpError(404, "not found");
            String purchaseData = request.param("purchase_data");
            if (purchaseData != null && !transaction.has("token")) {
                JSONObject purchase = new JSONObject(purchaseData);
                if (!signed(data.get().getString("store_public_key"), purchaseData, request.param("signature"))
                        || !purchase.getString("developerPayload").equals(String.valueOf(transaction.getInt("id")))
                        || !purchase.getString("productId").equals(transaction.optString("sku")))
                    return StubServer.Response.ok(StubServer.obj("status", false, "paid", false, "msg", "invalid purchase"));
                transaction.put("token", purchase.getString("purchaseToken"));
                JSONObject pack = StubServer.findById(data.get().getJSONArray("packages"), transaction.getInt("package_id"));
                int credit = user.getInt("total_credit") + pack.getInt("credit");
                int price = item(server, transaction.getString("type"), transaction.getInt("item_id")).getInt("price");
                if (credit >= price) {
                    credit -= price;
                    settle(server, transaction);
                }
                user.put("total_credit", credit);
            }
            return StubServer.Response.ok(StubServer.obj("status", true, "paid", transaction.getBoolean("paid")));
        });
    }

    /** The test's own call: the bank takes the payment of the transaction. */
    public static void pay(StubServer server, int transactionId) throws Exception {
        settle(server, StubServer.findById(server.data("purchase").getJSONArray("transactions"), transactionId));
    }

    /** Whether the user owns the item: what the item's possession.status tells. */
    public static boolean owns(StubServer server, int userId, String type, int itemId) throws Exception {
        JSONArray owned = server.data("purchase").getJSONArray("owned");
        for (int i = 0; i < owned.length(); i++) {
            JSONObject entry = owned.getJSONObject(i);
            if (entry.getInt("user_id") == userId && entry.getString("type").equals(type)
                    && entry.getInt("item_id") == itemId)
                return true;
        }
        return false;
    }

    private static void settle(StubServer server, JSONObject transaction) throws Exception {
        transaction.put("paid", true);
        server.data("purchase").getJSONArray("owned").put(StubServer.obj("user_id", transaction.getInt("user_id"),
                "type", transaction.getString("type"), "item_id", transaction.getInt("item_id")));
    }

    private static JSONObject item(StubServer server, StubServer.Request request) throws Exception {
        return item(server, request.param("type"), request.intParam("item_id", 0));
    }

    /**
     * The item with its price, from the data of the server that holds it: products (market), exams,
     * classes and classrooms (panel). Credit, which a package buys on its own, costs nothing.
     */
    private static JSONObject item(StubServer server, String type, int id) throws Exception {
        JSONArray items = "product".equals(type) ? server.data("market").getJSONArray("products")
                : "exam".equals(type) ? server.data("exam").getJSONArray("exams")
                : "onlineclass".equals(type) ? server.data("panel").getJSONArray(PanelApi.CLASS.items)
                : "classroom".equals(type) ? server.data("panel").getJSONArray(PanelApi.ROOM.items) : null;
        JSONObject item = "credit".equals(type) ? StubServer.obj("price", 0) : found(StubServer.findById(items, id));
        return StubServer.obj("type", type, "id", id, "price", item.getInt("price"));
    }

    private static boolean takes(JSONObject gateway, JSONObject item) throws Exception {
        JSONArray types = gateway.getJSONArray("item_types");
        for (int i = 0; i < types.length(); i++)
            if (types.getString(i).equals(item.getString("type")))
                return true;
        return false;
    }

    private static JSONObject found(JSONObject json) {
        if (json == null)
            throw new StubServer.HttpError(404, "not found");
        return json;
    }

    /** The store's SHA1withRSA signature of the data, checked against its public key. */
    private static boolean signed(String publicKey, String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
