package app.main.ui.adapter.model;

import org.json.JSONObject;

/**
 * A credit package sold through the store, as v1/creditpackages lists it.
 */
public class SkuItem {

    public int id;
    public String sku;
    public String title;

    public SkuItem(JSONObject json) {
        id = json.optInt("id");
        // Empty when "sku" is absent; a missing id becomes 0.
        sku = json.optString("sku");
        title = json.optString("title");
    }
}
