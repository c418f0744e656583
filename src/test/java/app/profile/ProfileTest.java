/*
 * Runs ProfileActivity's login, profile, edit, avatar and logout flows end to end against the test
 * server, mostly by clicking real views and polling with waitFor. Login codes are never fixed
 * values: requestCode submits a username, waits for the code page and reads the code that the
 * server logged as sent. logged() searches the server's request log to check what the app sent.
 * main() builds one main screen per test, startProfileActivity starts from it, and ProfileActivity
 * is built from the intent it recorded. A shadow takes the place of the process restart, so logout
 * can be checked without ending the test JVM.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.android.volley.RequestQueue;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.SplashActivity;
import com.welmenex.vod.profile.ProfileActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.market.productlist.ProductListFragment;
import app.network.RequestQueueManager;
import app.profile.NetworkUtils.LoginReason;
import app.profile.NetworkUtils.ProfilePage;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow is installed, and the ProcessPhoenix package is listed for instrumentation, which
 * Robolectric needs before a shadow can replace a class outside Android.
 */
@Config(shadows = ProfileTest.ShadowProcessPhoenix.class, instrumentedPackages = "com.jakewharton.processphoenix")
public class ProfileTest extends ServerTest {

    /** ProcessPhoenix up to its process exit, which would end the tests' JVM. */
    @Implements(ProcessPhoenix.class)
    public static class ShadowProcessPhoenix {
        /**
         * These are the intents of the last restart request. The field is static, so reset()
         * clears it before each test.
         */
        static Intent[] restartIntents;

        @Implementation
        protected static void triggerRebirth(Context context, Intent... nextIntents) {
            // The intents are recorded and the calling activity is finished instead of restarting.
            // The logout test later builds the splash screen from them by hand.
            restartIntents = nextIntents;
            ((Activity) context).finish();
        }
    }

    /**
     * This stays null until main() builds it. Later calls such as shadowOf(main) rely on it being
     * that same screen.
     */
    MainActivity main;

    @Before
    public void reset() {
        ShadowProcessPhoenix.restartIntents = null;
    }

    /** The main screen, once it has refreshed a saved user. */
    MainActivity main() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A non-empty name is taken as the sign that the refresh has finished. A guest has
            // nothing to refresh, so there is no wait.
            if (NetworkUtils.isLoggedIn(context()))
                waitFor("the main screen's user", () -> !NetworkUtils.loadUser(context()).name.isEmpty());
        }
        return main;
    }

    /** ProfileActivity as NetworkUtils opens it from the main screen. */
    ProfileActivity open(LoginReason reason, String next, int requestCode) {
        NetworkUtils.startProfileActivity(main(), reason, next, requestCode);
        // startProfileActivity only records the intent on the main screen's shadow, and the
        // activity is then built from that intent.
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * This loops over a copy of the log, so lines the server adds meanwhile do not disturb it. It
     * returns true for the first line that has the given start and contains every part.
     */
    boolean logged(String start, String... parts) {
        for (String line : new ArrayList<>(server.log))
            if (line.startsWith(start) && java.util.Arrays.stream(parts).allMatch(line::contains))
                return true;
        return false;
    }

    /** The last code the server sent to the username. */
    String smsCode(String username) {
        // The last matching line wins, so a resent code replaces the first. Its final four
        // characters are taken, and the result is null if no code was sent.
        String code = null;
        for (String line : new ArrayList<>(server.log))
            if (line.startsWith("SMS to " + username + ": "))
                code = line.substring(line.length() - 4);
        return code;
    }

    /** Types the username on the entry page, submits it and returns the code sent. */
    String requestCode(Activity activity, int editId, int submitId, String username) {
        ((EditText) activity.findViewById(editId)).setText(username);
        activity.findViewById(submitId).performClick();
        ViewFlipper flipper = activity.findViewById(R.id.login_otp_layout_flipper);
        // Child 2 of the flipper is the code-entry page, and reaching it means the code request
        // was answered.
        waitFor("the code page", () -> flipper.getDisplayedChild() == 2);
        return smsCode(username);
    }

    JSONObject serverUser(int id) {
        // This reads the server's stored record, not the app's copy, so tests can check what a
        // save changed there.
        return StubServer.findById(server.data("core").optJSONArray("users"), id);
    }

    /** Sara's profile page. */
    ProfileActivity profilePage() {
        loginAs(7, "token-of-sara");
        ProfileActivity activity = open(LoginReason.POR_SHOW_PROFILE, null, 0);
        // The name appears only after the profile has loaded from the server.
        waitFor("the user's name", () -> "Sara Ahmadi".contentEquals(((TextView) activity.findViewById(R.id.profile_name)).getText()));
        return activity;
    }

    @Test
    public void phoneLoginFromTheDrawer() {
        ((NavigationView) main().findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.drawer_profile_page, 0);
        // The drawer item starts ProfileActivity through the main screen, which records the intent
        // instead of launching it.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.login_by_phone).performClick();

        EditText phone = activity.findViewById(R.id.login_phonenumber_edit);
        phone.setText("9123456789");
        activity.findViewById(R.id.login_submit_phone_btn).performClick();
        // A number without the leading zero is rejected locally, with an error set on the field.
        assertEquals(activity.getString(R.string.error_phone_not_valid), phone.getError().toString());

        String code = requestCode(activity, R.id.login_phonenumber_edit, R.id.login_submit_phone_btn, "09351112233");
        // The login request carried the number as the username, plus a token_name field.
        assertTrue(logged("POST /main/v1/login", "username=09351112233", "token_name="));
        TextView resend = activity.findViewById(R.id.login_pincode_resend_countdown);
        assertFalse(resend.isEnabled());
        // Right after sending, the resend link is disabled and shows the countdown string
        // formatted with 0 and 59.
        assertEquals(activity.getString(R.string.profile_login_pincode_resend_countdown, 0, 59), resend.getText().toString());

        EditText pincode = activity.findViewById(R.id.login_pincode_edit);
        // This picks a code that cannot be the real one: 1111, or 0000 if the real code is 1111.
        pincode.setText(code.equals("0000") ? "1111" : "0000");
        // A wrong code empties the field and leaves the app logged out, so the next setText counts
        // as a fresh entry.
        waitFor("the wrong code cleared", () -> pincode.length() == 0);
        assertFalse(NetworkUtils.isLoggedIn(activity));

        pincode.setText(code);
        // A complete code is checked without a submit click. The profile fragment appearing marks
        // the login as done.
        waitFor("the profile page", () -> activity.getSupportFragmentManager().findFragmentByTag("profile") != null);
        // The server record is looked up by the id the app saved, which ties the saved token to
        // that server user.
        JSONObject user = serverUser(Integer.parseInt(NetworkUtils.getUserId(activity)));
        assertEquals("09351112233", user.optString("mobile"));
        assertEquals(user.optString("token"), activity.getSharedPreferences("user", 0).getString("_token", ""));
        assertEquals("09351112233", ((TextView) activity.findViewById(R.id.profile_contact)).getText().toString());
    }

    @Test
    public void emailLoginReturnsTheReason() {
        // With a reason and request code 5, the screen finishes with a result instead of showing
        // the profile.
        ProfileActivity activity = open(LoginReason.POR_WRITE_REVIEW, null, 5);
        activity.findViewById(R.id.login_by_email).performClick();

        EditText email = activity.findViewById(R.id.login_email_edit);
        // A space in place of the at sign fails the email check before any request is sent.
        email.setText("nima at example.com");
        activity.findViewById(R.id.login_submit_email_btn).performClick();
        assertEquals(activity.getString(R.string.error_email_address_not_valid), email.getError().toString());

        String code = requestCode(activity, R.id.login_email_edit, R.id.login_submit_email_btn, "nima@example.com");
        ((EditText) activity.findViewById(R.id.login_pincode_edit)).setText(code);
        waitFor("the screen closed", activity::isFinishing);
        // The result code is the reason's ordinal plus one, so it is always 1 or more. That keeps
        // it clear of RESULT_CANCELED (0) and RESULT_OK (-1).
        assertEquals(LoginReason.POR_WRITE_REVIEW.ordinal() + 1, shadowOf(activity).getResultCode());
        assertEquals("nima@example.com", NetworkUtils.loadUser(activity).email);
    }

    @Test
    public void profilePageShowsTheUser() throws Exception {
        // An owned product for user 7 is added to the server's purchase data before the page
        // loads, so the purchases tab gets one item.
        server.data("purchase").getJSONArray("owned").put(StubServer.obj("user_id", 7, "type", "product", "item_id", 3));
        ProfileActivity activity = profilePage();
        assertEquals("09121234567", ((TextView) activity.findViewById(R.id.profile_contact)).getText().toString());
        // Credit is shown with grouping commas inside the drawer_credit string.
        assertEquals(activity.getString(R.string.drawer_credit, "150,000"),
                ((TextView) activity.findViewById(R.id.profile_credit)).getText().toString());

        // favorites: the bookmarked product; purchases: the bought one
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Algebra in ten days", "French conversation"};
        // Page 1 is favorites and page 2 is purchases. instantiateItem is used to reach each
        // page's fragment so its products can be polled.
        for (int page = 1; page <= 2; page++) {
            pager.setCurrentItem(page);
            ProductListFragment list = (ProductListFragment) pager.getAdapter().instantiateItem(pager, page);
            String title = titles[page - 1];
            waitFor(title, () -> list.products != null && list.products.size() == 1 && list.products.get(0).title.equals(title));
        }
        // Favorites are fetched from the products list with bookmark=1.
        assertTrue(logged("GET /main/v2/products", "bookmark=1"));

        // the add-credit link opens the purchase of credit, whose result the screen takes
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("learnapp://profile/addcredit"));
        // The addcredit link builds a new profile screen, which at once starts the credit purchase
        // for a result with request code 100.
        ProfileActivity credit = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        ShadowActivity.IntentForResult purchase = shadowOf(credit).getNextStartedActivityForResult();
        assertEquals(100, purchase.requestCode);
        assertEquals("credit", purchase.intent.getStringExtra("purchaseType"));
    }

    @Test
    public void editSavesAndTheProfileShowsIt() {
        loginAs(8, "token-of-reza");
        ProfileActivity activity = open(LoginReason.POR_COMPLETE_PROFILE, null, 0);
        Spinner city = activity.findViewById(R.id.profile_edit_city);
        // The city spinner must have its two entries before a province is chosen, or the change
        // below could be lost.
        waitFor("the lists", () -> city.getAdapter() != null && city.getAdapter().getCount() == 2);
        ((Spinner) activity.findViewById(R.id.profile_edit_province)).setSelection(1);
        // Choosing province 1 reloads the cities, and the change in the first city marks the new
        // list.
        waitFor("the province's cities", () -> "Karaj".equals(city.getAdapter().getItem(0)));
        // City 1 of that province is stored on the server as city_id 13.
        city.setSelection(1);
        ((EditText) activity.findViewById(R.id.profile_edit_name)).setText("Reza Karimi-Rad");
        ((EditText) activity.findViewById(R.id.profile_edit_birthday)).setText("1370-02-03");
        ((EditText) activity.findViewById(R.id.profile_edit_national_code)).setText("0098765432");
        ((RadioButton) activity.findViewById(R.id.profile_edit_gender_male)).setChecked(true);
        activity.findViewById(R.id.profile_edit_save).performClick();

        // The profile page's views exist only once the save has left the edit page, hence the null
        // check before reading the name.
        waitFor("the profile page", () -> activity.findViewById(R.id.profile_name) != null
                && "Reza Karimi-Rad".contentEquals(((TextView) activity.findViewById(R.id.profile_name)).getText()));
        JSONObject user = serverUser(8);
        assertEquals(13, user.optJSONObject("profile").optInt("city_id"));
        assertEquals("0098765432", user.optJSONObject("profile").optString("national_code"));
        // After the save, the saved user is marked as having a complete profile.
        assertTrue(NetworkUtils.loadUser(activity).profileComplete);
    }

    @Test
    public void avatarIsUploadedAndRemoved() throws Exception {
        ProfileActivity activity = profilePage();
        // The avatar button starts the crop screen for a result rather than picking an image
        // itself.
        activity.findViewById(R.id.profile_avatar_btn).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();

        // The crop screen picks an image and returns the cropped one.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 40x30 PNG is written, so the cropper has an image it can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop screen starts its own picker for a result. Feeding the picked file back lets it
        // finish with the cropped image.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(cropper.isFinishing());
        // Robolectric does not pass results between activities it built separately, so the crop
        // result is handed to the profile screen by hand.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload is done once the server's stored avatar is no longer empty. It goes out as a
        // POST form carrying _method=PUT.
        waitFor("the avatar saved", () -> !serverUser(7).optJSONObject("profile").optString("avatar").isEmpty());
        assertTrue(logged("POST /main/v1/user", "_method=PUT"));
        // After the upload the app reloads the user, and the saved avatar is filled in.
        waitFor("the profile reloaded", () -> !NetworkUtils.loadUser(activity).profile.avatar.isEmpty());

        activity.findViewById(R.id.profile_avatar_remove_btn).performClick();
        waitFor("the avatar removed", () -> NetworkUtils.loadUser(activity).profile.avatar.isEmpty());
        // Removal is sent on the same update request with _method=PUT, as a profile[avatar] form
        // field rather than a file.
        assertTrue(logged("POST /main/v1/user", "profile[avatar]=a", "_method=PUT"));
    }

    @Test
    public void logoutClearsTheCacheAndRestartsAsGuest() {
        ProfileActivity activity = profilePage();
        // A placeholder entry in the Volley cache lets the later null check show that logout
        // empties the cache.
        com.android.volley.Cache.Entry entry = new com.android.volley.Cache.Entry();
        entry.data = new byte[1];
        RequestQueueManager.queue.getCache().put("cached", entry);
        activity.findViewById(R.id.profile_logout_btn).performClick();

        // Logout ends by asking for a restart, which the shadow records in place of ending the
        // process.
        waitFor("the restart", () -> ShadowProcessPhoenix.restartIntents != null);
        assertTrue(logged("POST /main/v1/logout"));
        assertNull(RequestQueueManager.queue.getCache().get("cached"));
        assertTrue(activity.isFinishing());
        // The first restart intent opens the splash screen.
        Intent restart = ShadowProcessPhoenix.restartIntents[0];
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        // Idling a second lets the splash screen's startup run. After that, no user may be saved.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor("a guest", () -> !NetworkUtils.isLoggedIn(context()));
    }

    @Test
    public void gateSendsToLoginOrEditOrLetsThrough() {
        // an incomplete profile is sent to the edit page through the dialog
        loginAs(8, "token-of-reza");
        // User 8's profile is incomplete, so the gate returns false and shows a dialog. The
        // request code 7 given to the gate goes to the edit screen started from that dialog.
        assertFalse(NetworkUtils.checkProfileComplete(main(), LoginReason.POR_USE_EXAM_OR_CLASS, 7));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, edit.requestCode);
        assertEquals(ProfilePage.PAGE_EDIT, edit.intent.getSerializableExtra("initialProfilePage"));

        // a complete one goes on
        context().getSharedPreferences("user", 0).edit().putBoolean("complete", true).commit();
        // The saved complete flag alone lets the gate pass, and no screen is started.
        assertTrue(NetworkUtils.checkProfileComplete(main, LoginReason.POR_USE_EXAM_OR_CLASS, 7));
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        // a guest logs in first
        context().getSharedPreferences("user", 0).edit().clear().commit();
        // With the preferences cleared the user is a guest, so the gate starts the login page and
        // passes the reason along.
        assertFalse(NetworkUtils.checkProfileComplete(main, LoginReason.POR_USE_EXAM_OR_CLASS, 7));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfilePage.PAGE_LOGIN, login.intent.getSerializableExtra("initialProfilePage"));
        assertEquals(LoginReason.POR_USE_EXAM_OR_CLASS, login.intent.getSerializableExtra("loginReason"));
    }

    @Test
    public void otpLinkVerifiesItsCode() {
        ProfileActivity login = open(LoginReason.POR_SHOW_LOGIN, null, 0);
        login.findViewById(R.id.login_by_phone).performClick();
        String code = requestCode(login, R.id.login_phonenumber_edit, R.id.login_submit_phone_btn, "09350000000");

        // The code the server sent goes in the link path. The new screen posts it and finishes
        // once logged in, with nothing typed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("learnapp://otp/" + code));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        waitFor("the login", activity::isFinishing);
        assertTrue(logged("POST /main/v1/login", "code=" + code));
        assertTrue(NetworkUtils.isLoggedIn(activity));
    }

    @Test
    public void anAnswerAfterTheLoginScreenClosedIsDropped() {
        NetworkUtils.startProfileActivity(main(), LoginReason.POR_SHOW_LOGIN, null, 0);
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        boolean[] answered = {false};
        // This listener notes when the login request finishes, so the test can wait for the answer
        // after the screen is gone.
        RequestQueueManager.queue.addRequestEventListener((request, event) -> answered[0] |=
                event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("v1/login"));
        screen.get().findViewById(R.id.login_by_phone).performClick();
        ((EditText) screen.get().findViewById(R.id.login_phonenumber_edit)).setText("09351112233");
        screen.get().findViewById(R.id.login_submit_phone_btn).performClick();
        // The toast count is taken before the screen closes. An unchanged count after the answer
        // shows the reply raised no toast.
        int toasts = ShadowToast.shownToastCount();
        // The screen is closed while the code request is still in flight.
        screen.pause().stop().destroy();
        waitFor("the code request answered", () -> answered[0]);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void extrasWithoutThePageOrReasonKeepTheDefaults() {
        // such as a browser's own extras on a link
        loginAs(7, "token-of-sara");
        // The intent carries a foreign extra but no page or reason, and it still opens the profile
        // for a logged-in user.
        Intent plain = new Intent(context(), ProfileActivity.class).putExtra("com.android.browser.application_id", "browser");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, plain).setup().get();
        waitFor("the profile page", () -> profile.getSupportFragmentManager().findFragmentByTag("profile") != null);

        context().getSharedPreferences("user", 0).edit().clear().commit();
        // The same foreign extras now go on a login link for a guest. The finished result is the
        // default reason's ordinal plus one.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("learnapp://login")).putExtras(plain);
        ProfileActivity login = Robolectric.buildActivity(ProfileActivity.class, link).setup().get();
        login.findViewById(R.id.login_by_phone).performClick();
        String code = requestCode(login, R.id.login_phonenumber_edit, R.id.login_submit_phone_btn, "09120000001");
        ((EditText) login.findViewById(R.id.login_pincode_edit)).setText(code);
        waitFor("the screen closed", login::isFinishing);
        assertEquals(LoginReason.POR_SHOW_LOGIN.ordinal() + 1, shadowOf(login).getResultCode());
    }

    @Test
    public void phoneAndEmailChecks() {
        ProfileActivity activity = open(LoginReason.POR_SHOW_LOGIN, null, 0);
        EditText phone = activity.findViewById(R.id.login_phonenumber_edit);
        // This covers ten digits, a prefix of 08, twelve digits and an empty field. The error is
        // cleared before each submit, so each case must set it again.
        for (String bad : new String[]{"0912345678", "08123456789", "091234567890", ""}) {
            phone.setText(bad);
            phone.setError(null);
            activity.findViewById(R.id.login_submit_phone_btn).performClick();
            assertNotNull(bad, phone.getError());
        }
        EditText email = activity.findViewById(R.id.login_email_edit);
        // These cases have no dot after the at sign, no at sign, and nothing before the at sign.
        for (String bad : new String[]{"sara@example", "sara.example.com", "@example.com"}) {
            email.setText(bad);
            email.setError(null);
            activity.findViewById(R.id.login_submit_email_btn).performClick();
            assertNotNull(bad, email.getError());
        }
        // None of the rejected inputs reached the server.
        assertFalse(logged("POST /main/v1/login"));

        // spaces are dropped from the address that is sent
        requestCode(activity, R.id.login_email_edit, R.id.login_submit_email_btn, " sara @example.com ");
        // Both the field and the address the code was sent to come out with no spaces.
        assertEquals("sara@example.com", email.getText().toString());
        assertNotNull(smsCode("sara@example.com"));
    }

    @Test
    public void loginReasonsAndTheNextLink() throws Exception {
        // Each row gives a reason, the page it opens on, and the string resource shown as the
        // reason. The resource is 0 where none is expected, which is also what getIntExtra returns
        // for a missing extra.
        Object[][] reasons = {
                {LoginReason.POR_SHOW_PROFILE, ProfilePage.PAGE_PROFILE, 0},
                {LoginReason.POR_COMPLETE_PROFILE, ProfilePage.PAGE_EDIT, 0},
                {LoginReason.POR_WATCH_PRODUCT, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_watch_product},
                {LoginReason.POR_WRITE_REVIEW, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_review},
                {LoginReason.POR_LIKE_PERSON, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_like_person},
                {LoginReason.POR_BOOKMARK_PRODUCT, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_fav_product},
                {LoginReason.POR_COMPETITION_SUBMIT, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_competition_submit},
                {LoginReason.POR_GIFTCODE_SUBMIT, ProfilePage.PAGE_LOGIN, R.string.profile_login_reason_giftcode_submit},
                {LoginReason.POR_USE_EXAM_OR_CLASS, ProfilePage.PAGE_LOGIN, 0}};
        for (Object[] reason : reasons) {
            NetworkUtils.startProfileActivity(main(), (LoginReason) reason[0], null, 3);
            // A request code of 3 makes startProfileActivity start the screen for a result.
            Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(reason[1], intent.getSerializableExtra("initialProfilePage"));
            assertEquals(reason[2], intent.getIntExtra("loginReasonResId", 0));
        }

        // with a next link the login opens it instead of returning a result
        ProfileActivity activity = open(LoginReason.POR_NONE, "learnapp://product/3", 0);
        activity.findViewById(R.id.login_by_phone).performClick();
        String code = requestCode(activity, R.id.login_phonenumber_edit, R.id.login_submit_phone_btn, "09120000000");
        ((EditText) activity.findViewById(R.id.login_pincode_edit)).setText(code);
        waitFor("the next link", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("learnapp://product/3", next.getDataString());
        // With a next link the login opens that link and finishes with RESULT_CANCELED instead of
        // a reason code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void userKeysSavedAndLoaded() throws Exception {
        // The reply uses org.json's lenient syntax, with unquoted keys and single-quoted strings.
        JSONObject reply = new JSONObject("{token: 't-1', user: {id: 9, name: 'Mina', email: 'mina@example.com', "
                + "mobile: '09121110000', gender: 2, birthday: '1377-01-02', total_credit: 1234567, education_id: 2, "
                + "job_id: 3, complete_profile: true, role: {id: 4, name: 'teacher'}, "
                + "profile: {national_code: '123', avatar: 'a.jpg', city_id: 11, city: {province_id: 2}}}}");
        NetworkUtils.saveUser(context(), reply, false);
        android.content.SharedPreferences prefs = context().getSharedPreferences("user", 0);
        // Each field is saved under its own preference key. For example, user.id is stored as the
        // string "9", total_credit as "credit", and complete_profile as "complete".
        assertEquals("t-1", prefs.getString("_token", null));
        assertEquals("9", prefs.getString("id", null));
        assertEquals(4, prefs.getInt("roleId", 0));
        assertEquals(1234567, prefs.getInt("credit", 0));
        assertEquals(2, prefs.getInt("educationID", 0));
        assertEquals(3, prefs.getInt("jobId", 0));
        assertTrue(prefs.getBoolean("complete", false));

        // loadUser rebuilds the user: the role name comes from role and the province id from
        // profile.city.province_id.
        UserInfo user = NetworkUtils.loadUser(context());
        assertEquals("Mina", user.name);
        assertEquals("teacher", user.roleName);
        // Credit 1234567 is formatted with grouping commas.
        assertEquals("1,234,567", user.formatCredit());
        assertEquals(2, user.profile.provinceId);
        assertEquals("a.jpg", user.profile.avatar);
        // Role id 4 counts as staff here, while role 5 below does not.
        assertTrue(NetworkUtils.isStaff(context()));
        // Given null, addAuthParams still returns a map, and that map holds the saved token.
        assertEquals("t-1", NetworkUtils.addAuthParams(context(), null).get("token"));

        // a user without a profile drops the saved one; a token alone keeps the user
        NetworkUtils.saveUser(context(), new JSONObject("{user: {id: 9, role: {id: 5}}}"), false);
        // A reply with a user but no profile removes the saved profile.
        assertNull(prefs.getString("profile", null));
        assertFalse(NetworkUtils.isStaff(context()));
        NetworkUtils.saveUser(context(), new JSONObject("{token: 't-2'}"), false);
        // A reply with only a token keeps the saved user id.
        assertEquals("9", NetworkUtils.getUserId(context()));

        // nobody saved: the guest's defaults
        prefs.edit().clear().commit();
        // With nothing saved, loadUser returns guest defaults, and addAuthParams sends user "0".
        user = NetworkUtils.loadUser(context());
        assertEquals("0", user.id);
        assertEquals("1380-01-01", user.birthday);
        assertNull(user.profile.avatar);
        assertFalse(NetworkUtils.isLoggedIn(context()));
        assertEquals("0", NetworkUtils.addAuthParams(context(), null).get("user"));
    }
}
