/*
 * Builds the main screen and connects its parts: onCreate sets up the toolbar, drawer and search
 * bar, shows the saved user in the drawer header, then asks the server for fresh user data, which
 * handleMainData saves before refilling the same header. The fields are assigned in onCreate and
 * read later by initSearch, initProfile, onDrawerItemSelected and the static setLoading, so
 * onCreate must run before any of them. Drawer items either start another activity, show a dialog
 * fragment, or swap the fragment in the content area through showContent. The search bar sends a
 * suggestion request on each edit and opens the product list when a search is confirmed.
 */
package com.welmenex.vod;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.category.CategoriesActivity;
import com.welmenex.vod.market.person.PersonsListActivity;
import com.welmenex.vod.market.product.ProductsListActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import app.onlineclass.ClassListFragment;
import app.onlineclass.OnlineClassListFragment;
import app.attendance.filter.AttendanceFragment;
import app.core.vod.api.ApiRequest;
import app.profile.NetworkUtils;
import app.profile.UserInfo;
import app.ui.common.state.view.helper.ViewHelper;
import app.util.AboutFragment;
import app.util.AppUtils;
import app.util.GiftCodeFragment;
import app.util.MainActivityCallback;
import app.util.MainDrawerToggle;
import app.util.ProductListCallback;

import market.home.HomeFragment;
import market.home.ProductListAdapter;
import market.home.TagsListFragment;

import exam.question.ui.ExamListFragment;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The main screen: toolbar, the drawer with the user's profile and the app's sections, and the
 * content area.
 */
public class MainActivity extends BetterActivity {

    /**
     * Closed again after every drawer item, whether or not its id matched a section.
     */
    public DrawerLayout drawer;
    /**
     * The navigation view's first header; initProfile fills it at creation and again after each
     * server reply.
     */
    public View profileView;
    /**
     * Reached from fragments through the static setLoading rather than directly.
     */
    public View progressView;
    public MaterialSearchBar searchBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.main_drawer);
        NavigationView navigation = findViewById(R.id.main_navigation);
        // Index 0 is the first header of the navigation view, where the profile widgets live.
        profileView = navigation.getHeaderView(0);
        navigation.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        progressView = findViewById(R.id.main_progress);

        MainDrawerToggle toggle = new MainDrawerToggle(this, this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close, profileView);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Shows the stored user at once, so the header is filled before the server request below
        // returns.
        initProfile(profileView);
        // Assigned before initSearch, which uses this field to attach its adapter and listeners.
        searchBar = findViewById(R.id.main_search_bar);
        initSearch();
        // On recreation the fragment manager restores the previous content fragment itself, so
        // replacing it here would throw away the section the user was in.
        if (savedInstanceState == null)
            showContent(new HomeFragment());

        // The saved user is refreshed from the server; handleMainData takes the reply.
        new ApiRequest(this, new HashMap<>(), 0, new MainActivityCallback(this), null)
                .execute(requestTag, false, 0);

        // The start's update check keeps its result in App: a newer version shows the dialog.
        if (App.getApplication().updateAvailable)
            ViewHelper.showUpdateDialog(this, App.getApplication().updateInfo);
    }

    /**
     * Typing in the search bar asks v2/products for suggestions (ProductListCallback shows them);
     * the search action opens the product list with the text.
     */
    public void initSearch() {
        // One adapter is shared by the bar and the callback, so the results the callback puts into
        // it show in the bar's suggestion list.
        ProductListAdapter suggestions = new ProductListAdapter(getLayoutInflater());
        searchBar.setCustomSuggestionAdapter(suggestions);
        searchBar.setHint(getText(R.string.main_search_hint));
        ProductListCallback callback = new ProductListCallback(this, suggestions);
        searchBar.addTextChangeListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // An emptied bar closes the suggestion list and sends no request.
                if (s.length() == 0) {
                    searchBar.hideSuggestionsList();
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                // The text is URI-encoded before the request, e.g. "a b" goes as "a%20b".
                params.put("search", Uri.encode(s.toString()));
                // Each edit sends a request of its own through the shared callback, which fills
                // the suggestion adapter.
                new ApiRequest(MainActivity.this, params, 5, callback, null).execute(requestTag, false, 0);
            }
        });
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {
            public void onSearchStateChanged(boolean enabled) {
            }

            // ACTION_SEARCH with the QUERY extra is the standard way a searchable activity reads
            // the search text.
            public void onSearchConfirmed(CharSequence text) {
                startActivity(new Intent(Intent.ACTION_SEARCH, null, MainActivity.this, ProductsListActivity.class)
                        .putExtra(SearchManager.QUERY, text.toString()));
            }

            public void onButtonClicked(int buttonCode) {
            }
        });
    }

    /**
     * Shows or hides the main screen's loading view while a fragment of it loads.
     */
    public static void setLoading(Fragment fragment, boolean loading) {
        // A fragment that is detached (null activity) or hosted by another activity is ignored, so
        // callers need no check.
        if (fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) fragment.getActivity()).progressView
                    .setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** Puts a section's fragment in the content area. */
    public void showContent(Fragment fragment) {
        // No back stack entry is added, so Back does not return to the previous section; the
        // special tags item uses addToBackStack instead.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    /**
     * Opens the section of a drawer item: the market's (categories, special tags in the content
     * area, persons) and the app's.
     */
    public boolean onDrawerItemSelected(MenuItem item) {
        // Ids not matched by this chain only close the drawer; exams, online classes and
        // classrooms replace the content without a back stack entry, while special tags can be
        // popped with Back.
        if (item.getItemId() == R.id.nav_categories)
            startActivity(new Intent(this, CategoriesActivity.class));
        else if (item.getItemId() == R.id.nav_special_tags)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new TagsListFragment())
                    .addToBackStack(null).commit();
        else if (item.getItemId() == R.id.nav_persons)
            startActivity(new Intent(this, PersonsListActivity.class));
        else if (item.getItemId() == R.id.drawer_messages)
            startActivity(new Intent(this, MessagesDbActivity.class));
        else if (item.getItemId() == R.id.drawer_about)
            new AboutFragment().show(getSupportFragmentManager(), "about");
        else if (item.getItemId() == R.id.drawer_giftcode)
            new GiftCodeFragment().show(getSupportFragmentManager(), "giftcode");
        else if (item.getItemId() == R.id.drawer_feedback)
            startActivity(new Intent(this, FeedbackActivity.class));
        else if (item.getItemId() == R.id.drawer_share)
            startActivity(new Intent(this, ShareActivity.class));
        else if (item.getItemId() == R.id.drawer_profile_page)
            NetworkUtils.startProfileActivity(this, NetworkUtils.LoginReason.POR_SHOW_PROFILE, null, 0);
        else if (item.getItemId() == R.id.drawer_exams)
            showContent(new ExamListFragment());
        else if (item.getItemId() == R.id.drawer_online_classes)
            showContent(new OnlineClassListFragment());
        else if (item.getItemId() == R.id.drawer_classrooms)
            showContent(new ClassListFragment());
        else if (item.getItemId() == R.id.drawer_attendance)
            new AttendanceFragment().show(getSupportFragmentManager(), requestTag);
        // Returning true lets the navigation view mark the tapped item as selected.
        drawer.closeDrawers();
        return true;
    }

    /**
     * Saves the reply as the stored user first, because initProfile reads the stored user, not the
     * JSON.
     */
    public static void handleMainData(MainActivity activity, JSONObject json) {
        NetworkUtils.saveUser(activity, json, false);
        activity.initProfile(activity.profileView);
    }

    /**
     * Fills the drawer's profile view from the saved user.
     */
    public void initProfile(View view) {
        // Reads the stored user; user.id, user.mobile and user.profile must be non-null here or
        // the calls below throw.
        UserInfo user = NetworkUtils.loadUser(this);
        // An id of "0" marks a guest: the name line shows the guest text and the credit gets null.
        boolean loggedIn = !user.id.equals("0");
        ((TextView) view.findViewById(R.id.drawer_profile_name))
                .setText(loggedIn ? user.name : getString(R.string.drawer_guest));
        AppUtils.setTextViewById(view, R.id.drawer_profile_contact,
                user.mobile.isEmpty() ? user.email : user.mobile);
        AppUtils.setTextViewById(view, R.id.drawer_profile_credit,
                loggedIn ? getString(R.string.drawer_credit, user.formatCredit()) : null);
        // The avatar URL is loaded with the app's shared profile image options into the header's
        // image view.
        Glide.with(this).load(user.profile.avatar).apply(AppUtils.profileOptions)
                .into((ImageView) view.findViewById(R.id.drawer_profile_avatar));
    }
}
