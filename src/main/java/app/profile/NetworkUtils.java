/*
 * Keeps the signed-in user in the private "user" preferences. saveUser writes server JSON there
 * and loadUser reads it back into a UserInfo. addAuthParams, getUserId, isLoggedIn and isStaff
 * each read single keys, and the id "0" means nobody is logged in. startProfileActivity maps a
 * LoginReason to the profile screen's start page and message, and checkProfileComplete uses it to
 * gate actions that need a completed profile.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;

import app.core.vod.api.ApiRequest;
import app.install.Installer;
import app.network.ApiRequestHandler.ApiCallback;

import com.welmenex.amoozaa.R;
import com.android.volley.Request;
import com.welmenex.vod.profile.ProfileActivity;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    // Constants
    public static final String[] pageKeys = { "login" , "profile" , "edit" , "providerLogin" };
    /**
     * Four pages, the same count and order as pageKeys. Each is sent as the initialProfilePage
     * extra.
     */
    public enum ProfilePage { PAGE_LOGIN , PAGE_PROFILE , PAGE_EDIT , PAGE_PROVIDER_LOGIN }

    // Login Reasons
    public enum LoginReason {
        /**
         * startProfileActivity maps each reason to a start page, a reason string, or neither.
         */
        POR_NONE ,
        POR_SHOW_PROFILE ,
        POR_SHOW_LOGIN ,
        POR_WATCH_PRODUCT ,
        POR_WRITE_REVIEW ,
        POR_LIKE_PERSON ,
        POR_BOOKMARK_PRODUCT ,
        POR_COMPETITION_SUBMIT ,
        POR_GIFTCODE_SUBMIT ,
        POR_USE_EXAM_OR_CLASS ,
        POR_COMPLETE_PROFILE ,
    }

    public static void  requestUser(Context context, ApiCallback callback, View view) {
        new ApiRequest(context, new HashMap<>(), 0, callback, view)
                .execute("ProfileUtils", false, 0);
    }

    /**
     * The keys and their casing, such as "educationID", must match those written by saveUser. With
     * nothing saved, id stays "0", so the result reads as logged out.
     */
    public static UserInfo loadUser(@NonNull Context context) {
        UserInfo user = new UserInfo();
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        user.id = prefs.getString("id", "0");
        prefs.getString("_token", "");
        user.name = prefs.getString("name", "");
        user.email = prefs.getString("email", "");
        user.mobile = prefs.getString("mobile", "");
        user.roleId = prefs.getInt("roleId", 0);
        user.roleName = prefs.getString("roleName", "");
        user.credit = prefs.getInt("credit", 0);
        user.gender = prefs.getInt("gender", 0);
        user.birthday = prefs.getString("birthday", "1380-01-01");
        user.educationId = prefs.getInt("educationID", 0);
        user.jobId = prefs.getInt("jobId", 0);
        user.profileComplete = prefs.getBoolean("complete", false);

        try {
            // With no stored profile the empty default fails to parse, and the catch then falls
            // back to an empty ProfileDetails.
            user.profile = new ProfileDetails(new JSONObject(prefs.getString("profile", "")));
        } catch (JSONException e) {
            e.printStackTrace();
            user.profile = new ProfileDetails();
        }

        return user;
    }

    public static void requestLogout(Context context, ApiCallback callback) {
        new ApiRequest(context, null, 12,
                Request.Method.POST, callback, null, false)
                .execute("ProfileUtils", false, 0);
    }

    /**
     * Save current user in preferences
     * @param context Context
     * @param data user data
     */
    public static void saveUser(@NonNull Context context, @NonNull JSONObject data, boolean sendHeader) {
        // The token and the user fields are updated independently, so a response with only a token
        // keeps the stored user, and one without a token keeps the old token.
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();

        // Save Token
        if (data.has("token"))
            prefEditor.putString("_token", data.optString("token"));

        JSONObject user = data.optJSONObject("user");
        if (user != null) {

            UserInfo userInfo = new UserInfo(user);
            prefEditor.putString("id", userInfo.id);
            prefEditor.putString("name", userInfo.name);
            prefEditor.putInt("roleId", userInfo.roleId);
            prefEditor.putString("roleName", userInfo.roleName);
            prefEditor.putInt("credit", userInfo.credit);
            prefEditor.putString("email", userInfo.email);
            prefEditor.putString("mobile", userInfo.mobile);
            prefEditor.putInt("gender", userInfo.gender);
            prefEditor.putString("birthday", userInfo.birthday);
            prefEditor.putInt("educationID", userInfo.educationId);
            prefEditor.putInt("jobId", userInfo.jobId);
            prefEditor.putBoolean("complete", userInfo.profileComplete);

            // The profile key is removed when the response has no profile, so loadUser does not
            // rebuild an old one.
            JSONObject profile = user.optJSONObject("profile");
            if (profile != null) {
                prefEditor.putString("profile", profile.toString());
            }
            else {
                prefEditor.remove("profile");
            }

            // Send install id
            if(sendHeader)
                Installer.sendInstallation(context, userInfo.id);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadUser right after sees the new values.
        prefEditor.apply();
    }

    /**
     * Adds the keys to the caller's map and returns that same map; a null map is replaced by a new
     * one. Missing values are sent as "0".
     */
    public static Map<String, String> addAuthParams(Context context, Map<String, String> params) {

        // Init params map
        if(params == null) {
            params = new HashMap<>();
        }

        // Add token and user ID to pass in API Calls
        SharedPreferences prefs = context.getSharedPreferences("user",Context.MODE_PRIVATE);
        params.put("token", prefs.getString("_token", "0"));
        params.put("user", prefs.getString("id", "0"));

        return params;
    }

    public static String getUserId(@NonNull Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", "0");
    }

    public static boolean isLoggedIn(@NonNull Context context) {
        String userID = getUserId(context);
        // The "0" value is the same default used when no id has been saved.
        return (!userID.equals("0"));
    }

    public static void launchProfile(Activity context, LoginReason loginReason) {
        startProfileActivity(context, loginReason, null, 0);
    }

    /**
     * The signature fits a dialog button callback; only context and requestCode are used, to open
     * the edit page.
     */
    public static void openCompleteProfile(BetterActivity context, int requestCode, DialogInterface dialogInterface, int i) {
        startProfileActivity(context, LoginReason.POR_COMPLETE_PROFILE, null, requestCode);
    }

    /**
     * Returns true only for a logged-in user with a complete profile. Otherwise a logged-out user
     * is sent to login, an incomplete profile gets a dialog leading to the edit page, and the call
     * returns false.
     */
    public static boolean checkProfileComplete(BetterActivity context, LoginReason loginReason, int requestCode) {
        UserInfo userInfo = loadUser(context);

        if (!userInfo.id.equals("0")) {
            // User is logged in and should complete his profile to continue
            if (!userInfo.profileComplete) {
                BetterActivity.showDialog(context, R.string.item_needs_completed_profile_title, R.string.item_needs_completed_profile_message, R.string.item_needs_completed_profile_button,
                        0, 0, (d, v) -> openCompleteProfile(context, requestCode, d, v), null, null, true);
                return false;
            }
        }
        else {
            // User is not logged in yet
            startProfileActivity(context, loginReason, null, requestCode);
            return false;
        }

        return true;
    }

    public static void startProfileActivity(Activity context, LoginReason loginReason, String nextUri, int requestCode) {
        Intent i = new Intent(context, ProfileActivity.class);
        // Login is the default start page; the switch replaces it by putting the same key again
        // for the profile and complete-profile reasons.
        i.putExtra("initialProfilePage", ProfilePage.PAGE_LOGIN);
        i.putExtra("loginNextUri", nextUri);
        switch (loginReason) {
            case POR_NONE:
                break;
            case POR_SHOW_PROFILE:
                i.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
                break;
            case POR_SHOW_LOGIN:
                break;
            case POR_WATCH_PRODUCT:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_watch_product);
                break;
            case POR_WRITE_REVIEW:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_review);
                break;
            case POR_LIKE_PERSON:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_like_person);
                break;
            case POR_BOOKMARK_PRODUCT:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_fav_product);
                break;
            case POR_COMPETITION_SUBMIT:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_competition_submit);
                break;
            case POR_GIFTCODE_SUBMIT:
                i.putExtra("loginReasonResId", R.string.profile_login_reason_giftcode_submit);
                break;
            case POR_USE_EXAM_OR_CLASS:
                break;
            case POR_COMPLETE_PROFILE:
                i.putExtra("initialProfilePage", ProfilePage.PAGE_EDIT);
                break;
        }
        // The enum is passed as a Serializable extra, so the profile screen gets the reason
        // itself.
        i.putExtra("loginReason", loginReason);

        // A requestCode of 0 starts the screen without waiting for a result. Any other value uses
        // startActivityForResult.
        if (requestCode == 0)
            context.startActivity(i);
        else
            context.startActivityForResult(i, requestCode);
    }

    public static boolean isStaff(@NonNull Context context) {
        // Roles with id 4 or lower count as staff; for example 3 passes and 5 fails. With no
        // stored roleId, the MAX_VALUE default makes the result false.
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("roleId", Integer.MAX_VALUE) <= 4;
    }
}
