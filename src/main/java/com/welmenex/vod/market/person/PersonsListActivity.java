/*
 * Lists people in a fragment and lets the toolbar search view replace that list with search
 * results. The screen opens with the full list, reusing a fragment already registered under
 * requestTag if one is restored. Each submitted query builds a new fragment under the same tag and
 * logs a search event. Pending requests under requestTag are cancelled when the screen stops.
 */
package com.welmenex.vod.market.person;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.network.ApiRequestHandler;
import app.person.ui.PersonCastFragment;

import ir.yrajabi.BetterActivity;

public class PersonsListActivity extends BetterActivity {
    public SearchView searchView;
    /**
     * Read from the launch extras and false when absent; when true, the search item is expanded as
     * the menu is built.
     */
    public boolean expandSearch;

    @Override
    public void onStop() {
        super.onStop();
        ApiRequestHandler.cancelAll(this, requestTag);
    }

    /**
     * At activity start, a fragment already registered under requestTag is reused, such as one restored
     * after recreation. A search always builds a new one. An empty search asks for the full list,
     * and search must not be null.
     */
    public final void showList(boolean isActivityStart, String search) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(requestTag);
        PersonCastFragment personsFragment;
        if (isActivityStart && fragment != null) {
            personsFragment = (PersonCastFragment) fragment;
        } else {
            personsFragment = new PersonCastFragment();
            Bundle args = new Bundle();
            // Exactly one of the two arguments is set, so the fragment gets either a query or the
            // full-list flag: "" gives personFullList, while "anna" gives search.
            if (search.length() > 0) {
                args.putString("search", search);
            } else {
                args.putBoolean("personFullList", true);
            }
            personsFragment.setArguments(args);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag is what lets a later showList(true, ...) find and reuse this fragment.
        transaction.replace(R.id.persons_list, personsFragment, requestTag);
        transaction.commit();
    }

    /**
     * Sets up the view elements.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persons);
        Bundle parameters = getIntent().getExtras();
        if (parameters != null) {
            expandSearch = parameters.getBoolean("expandSearch");
        }
        // An empty search asks for the full list when no restored fragment exists.
        showList(true, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_view, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        // Connects the view to the searchable configuration declared for this activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Shows the search field expanded inside the action view instead of as an icon only.
        searchView.setIconifiedByDefault(false);
        if (expandSearch) {
            searchItem.expandActionView();
        }

        if (searchView != null) {
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    // Passing false forces a new fragment even when one is already registered, so
                    // every submit replaces the list.
                    showList(false, query);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone changes nothing; the list is replaced only on submit.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        return true;
    }
}
