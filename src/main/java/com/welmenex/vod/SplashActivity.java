/*
 * Splash screen that animates the logo and, after a 1000 ms delay, requests the user from the
 * network. On success it saves the user and opens MainActivity, and an auth error also leads to
 * MainActivity. Any other error shows a message, a retry button and, if any downloads exist, a
 * downloads button. The delayed start is cancelled in onStop and posted again in onRestart while
 * loading has not begun. The navigated flag stops errors from changing the screen once it has
 * moved on.
 */
package com.welmenex.vod;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.download.DownloadsActivity;

import app.download.DownloadController;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.profile.NetworkUtils;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import org.json.JSONObject;

public class SplashActivity extends BetterActivity implements ApiCallback, View.OnClickListener
{

	/**
	 * The no-argument Handler runs the posted progressRunnable on the thread that creates the
	 * activity.
	 */
	public Handler handler = new Handler();
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Set before the request so that onRestart does not schedule a second start.
			loadingStarted = true;
			startLoading();
		}
	};

	/**
	 * Set by openActivity; once true, handleError returns false and leaves the views unchanged.
	 */
	public boolean navigated;
	public boolean loadingStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		handler.postDelayed(progressRunnable, 1000);
		findViewById(R.id.splash_retry_btn).setOnClickListener(this);
		findViewById(R.id.splash_downloads_btn).setOnClickListener(this);

		ImageView logo = (ImageView) findViewById(R.id.splash_image);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fall_appear_from_top);
		logo.startAnimation(anim);

		navigated = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Shown again before loading began, so it begins 1000 ms from now.
		if (!loadingStarted)
			handler.postDelayed(progressRunnable, 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Loading that has not begun waits until the screen is shown again.
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	public boolean handleError(int reqID, ApiResponse error) {
		if (navigated) {
			return false;
		}

		// An auth failure does not show an error state; the app moves on to MainActivity.
		if (error == ApiResponse.ERROR_AUTH) {
			openActivity(MainActivity.class);

		} else {
			showErrorState(false);
		}

		return true;
	}

	@Override
	public boolean hasCachedResponse(int reqID) {
		// Always shows the no-internet error state and answers true.
		showErrorState(true);
		return true;
	}

	@Override
	public void onSuccess(int reqID, JSONObject response) {

		NetworkUtils.saveUser(this, response, false);

		openActivity(MainActivity.class);
	}

	@Override
	public void onClick(View v) {

		// Both buttons clear the error views first, so a retry starts with a clean screen.
		hideErrorViews();

		switch (v.getId()) {

			case R.id.splash_retry_btn:
				startLoading();
				break;

			case R.id.splash_downloads_btn:
				openActivity(DownloadsActivity.class);
				break;
		}
	}

	public final void showErrorState(boolean isNetworkError)
	{
		TextView txtError = (TextView) findViewById(R.id.splash_error);
		// The message depends on the error kind: true gives the no-internet text and false gives
		// the null-response text.
		AppUtils.setTextOrHide(txtError, getString(isNetworkError ? R.string.connection_error_no_internet : R.string.network_null_response));
		findViewById(R.id.splash_error).setVisibility(View.VISIBLE);
		findViewById(R.id.splash_retry_btn).setVisibility(View.VISIBLE);

		DownloadController downloadController = App.getDownloadController();
		// The download manager is initialised here because its tracker is read on the next line.
		downloadController.initDownloadManager();

		if (downloadController.downloadTracker.getDownloads().size() > 0) {
			findViewById(R.id.splash_downloads_btn).setVisibility(View.VISIBLE);
		}
		// The VPN warning appears only for non-network errors, for example a null response while a
		// VPN is connected.
		if (!isNetworkError && AppUtils.isVpnConnected(this)) {
			showToast(R.string.toast_please_turn_vpn_off, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_WARNING);
		}

	}

	public final void openActivity(Class activityClass)
	{
		Intent i = new Intent(this, activityClass);
		startActivity(i);
		// finish removes the splash screen from the back stack before navigated is set.
		finish();

		navigated = true;
	}

	public final void hideErrorViews()
	{
		findViewById(R.id.splash_error).setVisibility(View.INVISIBLE);
		findViewById(R.id.splash_retry_btn).setVisibility(View.INVISIBLE);
		// The downloads button uses GONE, so it takes no space, while the other two use INVISIBLE
		// and keep their place.
		findViewById(R.id.splash_downloads_btn).setVisibility(View.GONE);
	}

	public final void startLoading()
	{
		NetworkUtils.requestUser(this, this, findViewById(R.id.splash_progress));
		hideErrorViews();
	}
}
