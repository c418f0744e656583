/*
 * Shows a product list for parameters passed by the launching intent, with a search box in the
 * toolbar. onCreate builds listParams from the extras, lets a data URI fill it further, and picks
 * up a query from an ACTION_SEARCH intent. It then calls showProducts, which places a
 * ProductListFragment under requestTag in R.id.container. Submitting a search writes the
 * URI-encoded query into listParams and rebuilds the fragment without reuse, so the list is loaded
 * again with the new search.
 */
package com.welmenex.vod.market.product;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.models.ListParams;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.market.productlist.ProductListFragment;

import app.network.ApiRequestHandler;

import ir.yrajabi.BetterActivity;

public class ProductsListActivity extends BetterActivity {
    /**
     * Starts as an empty ListParams, may be replaced by the parcelable extra and is filled further
     * from a data URI; search submissions write into it.
     */
    public ListParams listParams;
    /**
     * expandSearch opens the search action view when the menu is built. useCache goes to each new
     * fragment; it is true when extras exist without that key, but stays false when the intent has
     * no extras at all.
     */
    public boolean expandSearch, useCache;
    public String headerImage;
    public String caption;
    /**
     * Query from an ACTION_SEARCH intent; onCreateOptionsMenu submits it through the search view.
     */
    public String searchQuery;
    public SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_container_ex);
        listParams = new ListParams();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            caption = bundle.getString("caption");
            // getParcelable returns null when the key is absent, which drops the empty ListParams
            // created above; the null check below restores one.
            listParams = bundle.getParcelable("productsParams");
            expandSearch = bundle.getBoolean("expandSearch");
            useCache = bundle.getBoolean("productsUseCache", true);
            headerImage = bundle.getString("headerImage");
        }

        // A caption of length 0 or 1 is ignored here and for the search hint.
        if (caption != null && caption.length() > 1) {
            setTitle(caption);        // Use the caption as the activity title
        }

        // Just in case listParams is null
        if (listParams == null) {
            listParams = new ListParams();
        }

        // Check if ListParams is provided via URI
        Uri uri = getIntent().getData();
        // URI values are applied after the extras, on whichever ListParams is in use by then.
        if (uri != null)
            listParams.fillFromUri(uri);

        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
        }

        // Reusing by requestTag keeps a fragment already registered under that tag instead of stacking a
        // second list.
        showProducts(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests tagged with requestTag whenever the activity stops.
        ApiRequestHandler.cancelAll(this, requestTag);
    }

    /**
     * Show products in {@link ProductListFragment}
     *
     * @param reuseFragment Whether use previously loaded fragment or not
     */
    public final void showProducts(boolean reuseFragment) {
        Fragment fragment = null;
        if (reuseFragment)
            fragment = getSupportFragmentManager().findFragmentByTag(requestTag);

        ProductListFragment productListFragment;
        // A new fragment is built when reuse is off or nothing is registered under requestTag;
        // otherwise the found fragment is cast to ProductListFragment.
        if (!reuseFragment || fragment == null)
            productListFragment = new ProductListFragment(listParams, true, useCache);
        else productListFragment = (ProductListFragment) fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever sits in the container and adds this fragment under requestTag,
        // which is where a later reuse lookup finds it.
        transaction.replace(R.id.container, productListFragment, requestTag);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_view, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menuItem.getActionView();      // Get the SearchView and set the searchable configuration

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);

            // Setup searchView queryHint
            if (caption != null && caption.length() > 1) {
                searchView.setQueryHint(getString(R.string.search_in_hint) + " " + caption);
            }

            if (expandSearch)
                menuItem.expandActionView();


            SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The query is stored URI-encoded before the list is rebuilt, e.g. "red shoes"
                    // becomes "red%20shoes".
                    listParams.search = Uri.encode(query);
                    searchView.clearFocus();
                    // false forces a fresh fragment, because a reused one was built with the old
                    // params.
                    showProducts(false);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);

            if (searchQuery != null) {
                // Passing true submits the query, so onQueryTextSubmit runs and the list is
                // rebuilt with it.
                searchView.setQuery(searchQuery, true);
            }
        }
        return true;
    }
}
