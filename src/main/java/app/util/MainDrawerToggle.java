package app.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welmenex.vod.MainActivity;

public class MainDrawerToggle extends ActionBarDrawerToggle {

    public final MainActivity activity;
    public final View profileView;

    /**
     * Only hostActivity goes to the superclass; activity is kept separately for initialising the
     * profile.
     */
    public MainDrawerToggle(MainActivity activity, Activity hostActivity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes,
                            View profileView) {
        super(hostActivity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
        this.profileView = profileView;
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);

        // The profile view is initialised again every time the drawer opens.
        this.activity.initProfile(profileView);
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }
}
