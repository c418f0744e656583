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
import g.app.update.model.UpdateComponent;
import app.update.model.UpdateInfo;

import i.a.a.a.e_2;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import j.b.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import l.m.c_2;
import l.n.b.g_2;

/**
 * The Application subclass keeps a static instance that getApplication() and
 * getDownloadController() depend on.
 */
public class App extends Application implements UpdateComponent {
    public static App instance;
    public static DownloadController downloadController;

    public UpdateInfo appComponent;
    public boolean initialized;

    public static String getAppLabel(Context context) {
        return context.getString(com.wang.avi.R.string.app_name);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static accessors work for anything started below.
        instance = this;
        this.appComponent = new UpdateInfo();

        if (e_2.g_4 == null) {
            throw null;
        }
        ArrayList interceptorList = new ArrayList<>();
        CalligraphyConfig config = (new CalligraphyConfig.Builder()).setDefaultFontPath(this.getString(R.string.font_default_file)).setFontAttrId(R.attr.fontPath).build();
        interceptorList.add(new CalligraphyInterceptor(config));
        List interceptors;
        int size;
        // A single interceptor is wrapped in a singleton list. With no entries, a shared constant
        // list is used.
        if ((size = interceptorList.size()) != 0) {
            if (size != 1) {
                interceptors = l.m.a.a(interceptorList);
            } else {
                interceptors = Collections.singletonList(interceptorList.get(0));
                g_2.b(interceptors, "java.util.Collections.singletonList(element)");
            }
        } else {
            interceptors = c_2.b_3;
        }
        e_2 viewPump = new e_2(interceptors, true, true, false, null);
        if (e_2.g_4 == null) {
            throw null;
        }
        e_2.f = viewPump;

        FirebaseAnalytics.getInstance(this);
        boolean enabled = d.h;

        (new Handler()).postDelayed(() -> {
            // 10305 must stay equal to getVersionCode().
            Installer.register(getApplicationContext(), "Amoozaa_googleplay", NetworkUtils.getUserId(this), 18, AppUtils.getDeviceId(this), 10305);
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
        // Created lazily. Calling this before App.onCreate fails, because getApplication() still
        // returns null.
        if (downloadController == null) {
            downloadController = new DownloadController(getApplication().getApplicationContext());
        }
        return downloadController;
    }

    public static int getVersionCode() {
        // Must match the version passed to Installer.register in onCreate.
        return 10305;
    }

}
