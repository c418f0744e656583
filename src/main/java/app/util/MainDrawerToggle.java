package app.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welmenex.vod.MainActivity;

import config.build.AppConstants;

import f.b.a.c_2;

public class MainDrawerToggle extends c_2 {

    public final MainActivity activity;
    public final View profileView;

    /**
     * Only activity2 goes to the superclass; activity is kept separately for initialising the
     * profile.
     */
    public MainDrawerToggle(MainActivity activity, Activity activity2, DrawerLayout drawerLayout, Toolbar toolbar, int n, int n2,
                            View profileView) {
        super(activity2, drawerLayout, toolbar, n, n2);
        this.activity = activity;
        this.profileView = profileView;
    }

    @Override
    public void c(View view) {
        this.e(1.0f);
        if (this.e) {
            int g = this.g;
            this.a.d(g);
        }

        boolean enableDrawerSidebarProfile = AppConstants.enableDrawerSidebarProfile;
        // The profile view is initialised again every time c runs.
        this.activity.initProfile(profileView);
    }

    @Override
    public void d(View view) {
        this.e(0.0f);
        if (this.e) {
            int eN = this.f_3;
            this.a.d(eN);
        }
    }
}
