/*
 * Turns a product search response into suggestions in the main activity's search bar. Each entry
 * of the "products" array becomes a ProductSimple filled through fillFromJson; a non-empty result
 * replaces the adapter's suggestions, installs a click listener that opens the tapped product and
 * makes sure the suggestion list is shown, while an empty array hides it.
 */
package app.util;

import android.view.View;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.mancj.materialsearchbar.adapter.SuggestionsAdapter;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.market.models.ProductSimple;
import com.welmenex.vod.market.product.ProductActivity;

import app.network.ApiRequestHandler;
import market.home.ProductListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListCallback implements ApiRequestHandler.ApiCallback {

    public final MainActivity activity;
    public final ProductListAdapter productAdapter;

    public ProductListCallback(MainActivity activity, ProductListAdapter productAdapter) {
        this.activity = activity;
        this.productAdapter = productAdapter;
    }

    @Override
    public boolean hasCachedResponse(int requestCode) {
        return false;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject json) {
        ArrayList<ProductSimple> products = new ArrayList<>();

        JSONArray productsJson = json.optJSONArray("products");
        // A response without a "products" array changes nothing, leaving earlier suggestions and
        // the list's visibility as they were.
        if (productsJson == null) {
            return;
        }

        for (int index = 0; index < productsJson.length(); index++) {
            JSONObject object = productsJson.optJSONObject(index);
            ProductSimple product = new ProductSimple();
            product.fillFromJson(activity, object);
            products.add(product);
        }

        if (products.size() > 0) {
            this.productAdapter.setSuggestions(products);
            this.productAdapter.notifyDataSetChanged();
            // The listener reads from the same local list given to setSuggestions, so a clicked
            // position maps to the product shown there; position 2 opens the third parsed product.
            this.productAdapter.listener = new SuggestionsAdapter.OnItemViewClickListener() {

                @Override
                public void OnItemDeleteListener(int position, View view) {
                }

                @Override
                public void OnItemClickListener(int position, View view) {
                    ProductSimple product = products.get(position);
                    ProductActivity.start(view.getContext(),
                            product.productId, product.title);
                }
            };
            MaterialSearchBar searchBar = this.activity.searchBar;
            // Shown only when hidden, so an already open list is just refreshed.
            if (!searchBar.isSuggestionsVisible()) {
                searchBar.showSuggestionsList();
            }
            this.productAdapter.notifyDataSetChanged();
        } else {
            MaterialSearchBar searchBar = this.activity.searchBar;
            // An empty array hides the list but leaves the old suggestions in the adapter.
            searchBar.hideSuggestionsList();
        }
    }

    @Override
    public boolean handleError(int requestCode, ApiRequestHandler.ApiResponse apiResponse) {
        return false;
    }
}
