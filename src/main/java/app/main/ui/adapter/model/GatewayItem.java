package app.main.ui.adapter.model;

import org.json.JSONObject;

/**
 * A way to pay for an item, as v1/paymentmethods lists it.
 */
public class GatewayItem {

    /** The server's type number is the ordinal; GatewayAdapter picks the icon by it. */
    public enum Type {
        SHAPARAK, CREDIT, BAZAAR, JHOOBIN, MYKET, GOOGLEPLAY, IRANAPPS, CHARKHONEH
    }

    public int id;
    public String title;
    public String description;
    public Type type;

    public GatewayItem(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        description = json.optString("description");
        // Uses the ordinal: a missing type reads as 0, SHAPARAK. A number outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        type = Type.values()[json.optInt("type")];
    }
}
