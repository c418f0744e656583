/*
 * Sets up the process at startup: stores itself in a static field for global access, installs the
 * default font through ViewPump with a Calligraphy interceptor, and starts Firebase Analytics. One
 * second later it initialises the installer and runs an update check. The shared
 * DownloadController is created lazily from the stored instance, so it must not be requested
 * before onCreate has run.
 */
package com.welmenex.vod;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;

import app.install.Installer;
import app.util.AppUtils;
import app.download.DownloadController;
import app.profile.NetworkUtils;
import app.update.model.UpdateCheckListener;
import app.update.model.UpdateInfo;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class App extends Application implements UpdateCheckListener {
    /**
     * Set in onCreate and null until then.
     */
    public static App instance;
    public static DownloadController downloadController;

    /**
     * Starts as an empty UpdateInfo in onCreate.
     */
    public UpdateInfo updateInfo;
    public boolean updateAvailable;

    public static String getAppLabel(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.updateInfo = new UpdateInfo();

        // The default font path comes from a string resource, and views can override it with the
        // fontPath attribute.
        CalligraphyConfig config = (new CalligraphyConfig.Builder()).setDefaultFontPath(this.getString(R.string.font_default_file)).setFontAttrId(R.attr.fontPath).build();
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());

        FirebaseAnalytics.getInstance(this);

        (new Handler()).postDelayed(() -> {
            // Runs one second after onCreate on the looper of the thread that created the Handler;
            // this App acts as the listener for the update check.
            Installer.init(getApplicationContext(), "Amoozaa_googleplay", NetworkUtils.getUserId(this), 18, AppUtils.getInstallationId(this), getVersionCode());
            Installer.checkUpdate(getApplicationContext(), this, false);
        }, 1000L);
        getResources().getStringArray(R.array.secrets);
    }

    public static App getApplication() {
        return instance;
    }

    /**
     * Returns the shared download controller, creating it on first use.
     *
     * @return the shared download controller
     */
    public static DownloadController getDownloadController() {
        // Relies on instance; if this is called before onCreate, getApplication returns null.
        if (downloadController == null) {
            downloadController = new DownloadController(getApplication().getApplicationContext());
        }
        return downloadController;
    }

    /**
     * Fixed version code, passed to Installer.init.
     */
    public static int getVersionCode() {
        return 10305;
    }

}
