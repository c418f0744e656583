/*
 * Shows the products of one category in a list fragment, with toolbar actions to search inside
 * that category or to share it. The category id comes from the launch extras, but a data URI's id
 * query parameter replaces it when a URI is present. That id, plus an optional provider id,
 * becomes the ListParams filter of the list. Requests tagged with requestTag are cancelled when
 * the screen stops.
 */
package com.welmenex.vod.market.category;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.product.ProductsListActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.common.state.view.helper.ViewHelper;
import app.network.ApiRequestHandler;
import app.util.AppUtils;
import app.market.productlist.ProductListFragment;

import ir.yrajabi.BetterActivity;

public class CategoryActivity extends BetterActivity {
    /**
     * Kept as a string because launch stores the int id with String.valueOf and a deep link
     * supplies it as text; it goes unchanged into ListParams and the share text.
     */
    public String categoryId;
    public String caption;
    public int providerId;
    public ProductListFragment productsFragment;

    /**
     * Sends the id as the string extra catID, which onCreate reads with getString; an int extra
     * under that key would read back as null there.
     */
    public static void launch(Context context, int categoryId, String categoryTitle) {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra("catID", String.valueOf(categoryId));
        intent.putExtra("caption", categoryTitle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            categoryId = bundle.getString("catID");
            // getInt gives 0 when providerID is absent, and 0 means no provider filter is added
            // below.
            providerId = bundle.getInt("providerID");
            caption = bundle.getString("caption");
            if (caption != null) {
                getSupportActionBar().setTitle(caption);
            }
        }

        Uri uri = getIntent().getData();
        // The URI's id replaces the one from the extras; a URI without an id parameter sets
        // categoryId to null.
        if (uri != null) {
            categoryId = uri.getQueryParameter("id");
        }

        // A fragment already registered under requestTag, such as one restored after recreation, is
        // reused so its state survives. Only otherwise is a new list built from the parsed ids.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(requestTag);
        if (fragment != null) {
            productsFragment = (ProductListFragment) fragment;
        } else {
            ListParams params = new ListParams();
            params.inCategories = categoryId;
            if (providerId != 0) {
                params.inUser = String.valueOf(providerId);
            }
            productsFragment = new ProductListFragment(params, true, true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Registering under requestTag is what lets the lookup above find this fragment on the
        // next onCreate.
        transaction.replace(R.id.container, productsFragment, requestTag);
        transaction.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every pending request tagged with requestTag so no response arrives after the screen
        // stops.
        ApiRequestHandler.cancelAll(this, requestTag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // The search screen gets a fresh ListParams holding only the category filter, so a
            // provider filter from this screen is not carried over; expandSearch and the caption
            // go along as extras.
            Intent intent = new Intent(this, ProductsListActivity.class);
            ListParams params = new ListParams();
            params.inCategories = categoryId;
            intent.putExtra("productsParams", params);
            intent.putExtra("expandSearch", true);
            intent.putExtra("caption", caption);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_share_category) {
            // The share text is category_share_text formatted with the caption, followed by the
            // category link ending in categoryId; the same cat/<id> path is logged as an analytics
            // event.
            String text = getString(R.string.category_share_text, caption);
            text += "http://vod.example/cat/";
            text += categoryId;
            AppUtils.shareText(this, text);
            ViewHelper.logEvent(firebaseAnalytics, "CATEGORY", caption, "cat/"+categoryId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
