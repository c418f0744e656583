/*
 * Offers two ways to share the app. Each handler logs an analytics event under "APP" and then
 * either shares the APK file or shares a text message built around the Google Play URL.
 */
package com.welmenex.vod;

import android.os.Bundle;
import android.view.View;

import com.welmenex.amoozaa.R;

import app.util.AppUtils;

import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

public class ShareActivity extends BetterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
	}

	public void shareApk(View view) {
		ViewHelper.logEvent(firebaseAnalytics, "APP", "APP_FILE", "0");
		AppUtils.shareApkFile(this);
	}

	public void shareLink(View view) {
		ViewHelper.logEvent(firebaseAnalytics, "APP", "APP_LINK", "0");
		// The Google Play URL is inserted into the share_message format string.
		AppUtils.shareText(this, getString(R.string.share_message, AppUtils.getGooglePlayUrl(this)));
	}
}
