/*
 * Parses the store's purchase JSON into fields while keeping the raw text and its signature.
 */
package app.core.common.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its signed JSON data and the signature.
 */
public class Purchase {

    public String itemType;
    public String originalJson;
    public String signature;
    public String sku;
    public String developerPayload;
    public String token;

    /**
     * Throws JSONException if json is not an object; missing fields become "".
     */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject data = new JSONObject(json);
        sku = data.optString("productId");
        developerPayload = data.optString("developerPayload");
        // Takes "token" first, then "purchaseToken", then "".
        token = data.optString("token", data.optString("purchaseToken"));
    }
}
