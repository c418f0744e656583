package com.welmenex.vod;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import app.core.vod.api.ApiRequest;
import app.profile.NetworkUtils;
import app.profile.UserInfo;
import app.ui.common.state.view.helper.ViewHelper;
import app.util.AboutFragment;
import app.util.AppUtils;
import app.util.GiftCodeFragment;
import app.util.MainActivityCallback;
import app.util.MainDrawerToggle;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The main screen: toolbar, the drawer with the user's profile and the app's sections, and the
 * content area.
 */
public class MainActivity extends BetterActivity {

    public DrawerLayout drawer;
    public View profileView;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.main_drawer);
        NavigationView navigation = findViewById(R.id.main_navigation);
        profileView = navigation.getHeaderView(0);
        navigation.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        progressView = findViewById(R.id.main_progress);

        MainDrawerToggle toggle = new MainDrawerToggle(this, this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close, profileView);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        initProfile(profileView);

        // The saved user is refreshed from the server; handleMainData takes the reply.
        new ApiRequest(this, new HashMap<>(), 0, new MainActivityCallback(this), null)
                .execute(requestTag, false, 0);

        // The start's update check keeps its result in App: a newer version shows the dialog.
        if (App.getApplication().initialized)
            ViewHelper.showUpdateDialog(this, App.getApplication().appComponent);
    }

    /**
     * Shows or hides the main screen's loading view while a fragment of it loads.
     */
    public static void setLoading(Fragment fragment, boolean loading) {
        if (fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) fragment.getActivity()).progressView
                    .setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the section of a drawer item.
     */
    public boolean onDrawerItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.drawer_messages)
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
        drawer.closeDrawers();
        return true;
    }

    public static void handleMainData(MainActivity activity, JSONObject json) {
        NetworkUtils.saveUser(activity, json, false);
        activity.initProfile(activity.profileView);
    }

    /**
     * Fills the drawer's profile view from the saved user.
     */
    public void initProfile(View view) {
        UserInfo user = NetworkUtils.loadUser(this);
        boolean loggedIn = !user.id.equals("0");
        ((TextView) view.findViewById(R.id.drawer_profile_name))
                .setText(loggedIn ? user.name : getString(R.string.drawer_guest));
        AppUtils.setTextViewById(view, R.id.drawer_profile_contact,
                user.mobile.isEmpty() ? user.email : user.mobile);
        AppUtils.setTextViewById(view, R.id.drawer_profile_credit,
                loggedIn ? getString(R.string.drawer_credit, user.formatCredit()) : null);
        Glide.with(this).load(user.profile.avatar).apply(AppUtils.profileOptions)
                .into((ImageView) view.findViewById(R.id.drawer_profile_avatar));
    }
}
