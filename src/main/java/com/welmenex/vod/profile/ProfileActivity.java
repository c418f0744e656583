/*
 * Shows the login, profile or profile-edit screen inside one container and handles the API replies
 * that move between them. onCreate picks the first page from saved state, then intent extras, then
 * the link host. showPage swaps in the fragment and stores its fromPage in initialPage. After a
 * login reply (request 8), initialPage decides whether the profile opens or the activity finishes.
 * The avatar flow runs openAvatarCropper, then the 203 result, then uploadAvatar, and its request
 * 28 reply refreshes the profile; request 12 is logout.
 */
package com.welmenex.vod.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.welmenex.vod.web.WebActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.common.state.view.helper.ViewHelper;
import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.MultipartRequest.FilePart;
import app.util.AppUtils;
import app.core.vod.api.ApiRequest;
import app.profile.BaseLoginFragment;
import app.profile.LoginHost;
import app.profile.LoginOtpFragment;
import app.profile.NetworkUtils;
import app.profile.NetworkUtils.LoginReason;
import app.profile.NetworkUtils.ProfilePage;
import app.profile.ProfileEditFragment;
import app.profile.ProfileFragment;

import ir.yrajabi.BetterActivity;

import config.build.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileActivity extends BetterActivity implements ApiRequestHandler.ApiCallback, LoginHost {
	
	/**
	 * Set from extras or link data at first, then overwritten by showPage with the page the
	 * current screen was opened from.
	 */
	public ProfilePage initialPage;
	/**
	 * initialOtp is handed to the login fragment; addCreditNext is the link to follow after an
	 * add-credit result.
	 */
	public String initialOtp, addCreditNext;
	public boolean initialProfileAddCredit;
	/**
	 * Stays 0 when the extra is absent, and showLoginPage only shows a toast for values above 0.
	 */
	public int initialLoginReasonResId;
	/**
	 * Link opened after a successful login instead of returning a result.
	 */
	public String next;
	/**
	 * Its ordinal plus one becomes the result code when login finishes without a next link.
	 */
	public LoginReason initialLoginReason;
	
	//region <AppCompatActivity Methods>
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		
		// set defaults
		initialPage = ProfilePage.PAGE_PROFILE;
		initialLoginReason = LoginReason.POR_SHOW_LOGIN;
		
		// extract initial page data
		if(savedInstanceState != null) {
			// saved
			initialPage = (ProfilePage) savedInstanceState.getSerializable("initialPage");
		} else {
			// intent
			Bundle bundle = getIntent().getExtras();
			if(bundle != null) {
				// getSerializable and get return null for missing keys, which the checks below
				// replace with the defaults.
				initialPage = (ProfilePage) bundle.getSerializable("initialProfilePage");
				initialLoginReasonResId = bundle.getInt("loginReasonResId");
                next = bundle.getString("loginNextUri");
				initialLoginReason = (LoginReason) bundle.get("loginReason");
				// extras without these keys, such as a browser's own, keep the defaults
				if(initialPage == null) initialPage = ProfilePage.PAGE_PROFILE;
				if(initialLoginReason == null) initialLoginReason = LoginReason.POR_SHOW_LOGIN;
			}
		}
		// extract intent link data
		Uri data = getIntent().getData();
		if(data != null) {
			final String type = data.getHost();
			final String path = data.getPath();
			// The link host picks the page; for example, host otp with path /1234 opens login with
			// initialOtp "1234" once the leading slash is stripped.
			if(type.equals("login")) {
				initialPage = ProfilePage.PAGE_LOGIN;
			} else if(type.equals("profile")) {
				initialPage = ProfilePage.PAGE_PROFILE;
				// The addcredit flag is consumed once by showProfilePage, which passes it to the
				// new ProfileFragment.
				if(path.contains("/addcredit")) {
					initialProfileAddCredit = true;
					addCreditNext = data.getQueryParameter("next");
				}
			} else if(type.equals("otp")) {
				initialPage = ProfilePage.PAGE_LOGIN;
				initialOtp = path.replaceFirst("^/", "");
			} else if(type.equals("portal.example")) {
				if(path.equals("/otp/")) {
					initialPage = ProfilePage.PAGE_LOGIN;
					initialOtp = data.getQueryParameter("otp");
				}
			} else if(type.equals("fsub") || (path != null && path.equals("/fsub"))) {
				initialPage = ProfilePage.PAGE_PROFILE;
				// The posted task runs after onCreate returns, so the profile fragment below is
				// already committed when the other page opens.
				new Handler().post(() -> {
					if(NetworkUtils.isLoggedIn(this))
						ViewHelper.openPage(this, 1, 0);
				});
			} else {
				// Any other link goes to WebActivity, and initialPage keeps whatever was chosen
				// before.
				WebActivity.open(this, data.toString(), false, false);
			}
		}
		
		// navigate to initialPage page
		ProfilePage page = initialPage;
		// The switch has no login case, so PAGE_LOGIN falls through to the login check below. A
		// logged-out PAGE_PROFILE also ends there, but with from set to PAGE_PROFILE, so a later
		// login success shows the profile instead of finishing.
		switch (initialPage) {
			case PAGE_PROFILE:
				if(NetworkUtils.isLoggedIn(this))
					showProfilePage(true);
				else
					page = ProfilePage.PAGE_LOGIN;
				break;
			case PAGE_EDIT:
				showEditPage();
				break;
		}
		
		// ask user to login
		if(page == ProfilePage.PAGE_LOGIN)
			showLoginPage(initialPage);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save initialPage state
		outState.putSerializable("initialPage", initialPage);
	}
	
	//region <Public Methods>
	public void openAvatarCropper() {
		// Sets up a square 1:1 crop with rotation, writing the output to avatar.jpg in app
		// storage; the result comes back to onActivityResult with request code 203.
		CropImageOptions options = new CropImageOptions();
		options.guidelines = CropImageView.Guidelines.ON;
		options.aspectRatioX = 1;
		options.aspectRatioY = 1;
		options.fixAspectRatio = true;
		options.allowRotation = true;
		options.outputUri = Uri.fromFile(new File(getFilesDir(), "avatar.jpg"));
		options.validate();
		options.validate();
		Intent intent = new Intent();
		intent.setClass(this, CropImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
		bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
		intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
		startActivityForResult(intent, 203);
	}
	//endregion
	//endregion
	
	//region <BetterActivity Methods>
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_OK)
			return;
		CropImageView.CropResult result = null;
		switch (requestCode) {
			// The intent data is replaced with addCreditNext, or cleared, before recreate().
			// Otherwise the original addcredit link would be parsed again and reopen the
			// add-credit flow.
			case 100: // ADD CREDIT
				initialProfileAddCredit = false;
				Intent i = getIntent();
				i.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
				if(addCreditNext != null)
					i.setData(Uri.parse(addCreditNext));
				else
					i.setData(null);
				setIntent(i);
				recreate();
				break;
			case 203: // AVATAR CROPPER
				if (data != null)
					result = (CropImage.ActivityResult) data.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RESULT);
				// Failing to read the cropped image, including a missing result, ends in the
				// warning toast and no upload.
				try {
					uploadAvatar(MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri()));
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.profile_avatar_failed, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_WARNING);
				}
		}
	}
	
	@Override
	public void onStop() {
		// Cancels pending requests carrying requestTag, the tag uploadAvatar sends with.
		ApiRequestHandler.cancelAll(this, BetterActivity.requestTag);
		super.onStop();
	}
	
	@Override
	public boolean hasCachedResponse(int requestCode) {
		return false;
	}
	
	@Override
	public void onSuccess(int requestCode, JSONObject response) {
		try {
			switch (requestCode) {
				// Request 28 is the avatar upload from uploadAvatar. Passing false skips reuse of
				// the existing fragment, so a new ProfileFragment replaces the one shown.
				case 28:
				case 13:
					showProfilePage(false);
					break;
				case 8:
					NetworkUtils.saveUser(this, response, true);
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.METHOD, "Sample_Account");
					params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
					firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
					// login success
					if(initialPage == ProfilePage.PAGE_PROFILE)
						showProfilePage(true);
					else {
						boolean loginFlag = AppConstants.loginFlag;
						if(next != null && !next.isEmpty())
							AppUtils.openLink(this, next, null);
						else
							setResult(initialLoginReason.ordinal() + 1);
						finish();
					}
					break;
				case 12:
					// logout success
					ApiRequestHandler.clearCache(this);
					// After logout the cache is cleared and the process restarts, so no logged-in
					// state survives in memory.
					ProcessPhoenix.triggerRebirth(this);
			}
		} catch (Exception e) {e.printStackTrace(); throw e;}
	}
	
	@Override
	public boolean handleError(int requestCode, ApiResponse response) {
		if(requestCode == 8) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.METHOD, "Sample_Account");
			params.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
		}
		// user not logged in
		if(response == ApiResponse.ERROR_AUTH) {
			// An auth error on logout means the session is already gone, so it takes the same
			// restart path as a successful logout.
			if(requestCode == 12) {
				ApiRequestHandler.clearCache(this);
				ProcessPhoenix.triggerRebirth(this);
				return false;
			}
			// Opened from PAGE_LOGIN, so a later login success finishes the activity instead of
			// showing the profile.
			showLoginPage(ProfilePage.PAGE_LOGIN);
		}
		return false;
	}
	//endregion
	
	//region <LoginHost Methods>
	public void showLoginPage(ProfilePage from) {
		// The fragment receives initialOtp, which is filled when the activity was opened by an otp
		// link.
		BaseLoginFragment fragment = new LoginOtpFragment();
		Bundle b = new Bundle();
		b.putString("initialOtp", initialOtp);
		fragment.setArguments(b);
		showPage(from, ProfilePage.PAGE_LOGIN, fragment, getString(R.string.profile_login_title), R.anim.slide_from_left, R.anim.push_to_right, true);
		if(initialLoginReasonResId > 0)
			showToast(initialLoginReasonResId, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_INFO);
	}
	
	public void showProfilePage(boolean clearStack) {
		// Hides the soft keyboard left open by the login or edit form before switching pages.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		ProfileFragment fragment = new ProfileFragment();
		if(initialProfileAddCredit) {
			initialProfileAddCredit = false;
			Bundle b = new Bundle();
			b.putBoolean("initialProfileAddCredit", true);
			fragment.setArguments(b);
		}
		showPage(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_PROFILE, fragment, getString(R.string.title_profile), R.anim.fadein, R.anim.fadeout, clearStack);
	}
	
	public void showEditPage() {
		showPage(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_EDIT, new ProfileEditFragment(), getString(R.string.profile_edit_title), R.anim.slide_from_right, R.anim.push_to_left, true);
	}
	
	public void removeAvatar() {
		uploadAvatar(null);
	}


	//region <Helper Methods>
	public final void uploadAvatar(Bitmap bitmap) {
		HashMap<String, String> params = new HashMap<>();
		HashMap<String, FilePart> fileParams = new HashMap<>();
		// Without a bitmap, a plain form field replaces the file part, so the same request removes
		// the avatar.
		if(bitmap == null)
			params.put("profile[avatar]", "a");
		else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 80, sent as a multipart file named avatar.jpg.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			fileParams.put("profile[avatar]", new FilePart("avatar.jpg", bos.toByteArray(), "image/jpeg"));
		}
		// The request is sent as POST with _method set to PUT; request code 28 routes the reply to
		// onSuccess.
		params.put("_method", "PUT");
		new ApiRequest(this, params, fileParams, 28, Request.Method.POST, this, null, false)
				.execute(BetterActivity.requestTag, false, 0);
	}
	//endregion
	
	//region <Helper Methods>
	public final void showPage(
			ProfilePage fromPage, ProfilePage toPage,
			BaseLoginFragment toFragment,
			String toTitle, int animIn, int animOut, boolean clearStack) {
		// This stored fromPage is what the login-success branch and onSaveInstanceState read.
		initialPage = fromPage;
		FragmentManager fm = getSupportFragmentManager();
		BaseLoginFragment fragment = toFragment;
		// The fragment tag is pageKeys indexed by the page ordinal, so an existing fragment for
		// the same page is found and reused instead of the new one.
		if(clearStack) {
			// reuse the fragment already added for this page
			BaseLoginFragment existing = (BaseLoginFragment) fm.findFragmentByTag(NetworkUtils.pageKeys[toPage.ordinal()]);
			if(existing != null)
				fragment = existing;
		}
		try {
			// The host is set before commit so the fragment can call back into this activity.
			fragment.host = this;
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(animIn, animOut, 0, 0);
			ft.replace(R.id.container, fragment, NetworkUtils.pageKeys[toPage.ordinal()]);
			ft.commit();

			setTitle(toTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//endregion
}
