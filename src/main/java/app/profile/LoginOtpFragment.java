/*
 * Runs a one-time-code sign-in screen where the user enters a phone number or email. requestOtp
 * sends request 7 to ask for a code, and typing four characters into the code field sends request
 * 8 to verify it. A three-page ViewFlipper (phone, email, code) is changed only through
 * showLoginPage, which saves the page in the "loginOtp" preferences. Those preferences also carry
 * the mode, the identifier and the last request time into verification and the resend countdown.
 * onSuccess and handleError switch pages, log analytics events and, after verification, hand off
 * to the host ProfileActivity.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.profile.ProfileActivity;
import com.welmenex.vod.web.WebActivity;

import app.network.ApiRequestHandler;
import app.util.AppUtils;
import app.core.vod.api.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginOtpFragment extends BaseLoginFragment implements View.OnClickListener, ApiRequestHandler.ApiCallback {

    /**
     * Which identifier the code is tied to; in guest mode the resend button does nothing.
     */
    public enum LoginMode {
        LOGIN_MODE_PHONE, LOGIN_MODE_EMAIL, LOGIN_MODE_GUEST
    }
    /**
     * Ordinals are saved to preferences and read back with values(), so reordering or inserting
     * constants would reopen the screen on a different page.
     */
    public enum LoginPage {
        LOGIN_PAGE_PHONE, LOGIN_PAGE_EMAIL, LOGIN_PAGE_PINCODE,LOGIN_PAGE_GUEST
    }

    public CircularProgressButton submitPhoneButton, submitEmailButton;
    public ViewFlipper loginFlipper;
    public TextView loginByEmailText, loginByPhoneText;
    public EditText phoneEdit, emailEdit, pincodeEdit;
    public AppCompatButton resendButton;
    public ProgressWheel pincodeProgress;
    public LoginMode loginMode = LoginMode.LOGIN_MODE_PHONE;
    public LoginPage loginPage = LoginPage.LOGIN_PAGE_PHONE;
    /**
     * Start-up instruction from the arguments: "phone" or "email" opens that page, any other value
     * of four or more characters is treated as a code, and shorter values fall back to saved
     * state.
     */
    public String initialOtp;
    /**
     * Only one countdown is kept: showLoginPage cancels the old one before starting another, and
     * onDestroy cancels it so no tick reaches released views.
     */
    public CountDownTimer resendTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialOtp = "";
        // A missing argument leaves the empty string, which is under four characters and so takes
        // the saved-state path in onCreateView.
        if (getArguments() != null) initialOtp = getArguments().getString("initialOtp", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_otp, container, false);

        // Without this, onCreateOptionsMenu is not called and the help item never appears.
        setHasOptionsMenu(true);

        submitPhoneButton = view.findViewById(R.id.login_submit_phone_btn);
        submitEmailButton = view.findViewById(R.id.login_submit_email_btn);
        loginByEmailText = view.findViewById(R.id.login_by_email);
        loginByPhoneText = view.findViewById(R.id.login_by_phone);
        submitPhoneButton.setOnClickListener(this);
        submitEmailButton.setOnClickListener(this);
        loginByEmailText.setOnClickListener(this);
        loginByPhoneText.setOnClickListener(this);

        loginFlipper = view.findViewById(R.id.login_otp_layout_flipper);
        loginFlipper.setInAnimation(getContext(), R.anim.slide_from_left);
        loginFlipper.setOutAnimation(getContext(), R.anim.push_to_right);

        pincodeEdit = view.findViewById(R.id.login_pincode_edit);
        pincodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only when the field holds exactly four characters. Clearing the field in
                // showLoginPage gives length zero and sends nothing, and a longer paste is never
                // sent.
                if (s.length() == 4) {
                    // Check for validation on server
                    pincodeProgress.setVisibility(View.VISIBLE);
                    SharedPreferences pref = getContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);

                    // Forget the saved page
                    pref.edit()
                            .remove("loginPage")
                            .apply();

                    // Detect mode : email or phone
                    String username = "mobile";
                    // Mode and identifier come from what requestOtp stored, not from the edit
                    // fields, so the code is checked against the address it was sent to even if
                    // the fields were edited since. A missing mode counts as phone.
                    if (pref.getString("loginMode", username).equals(username)) {
                        loginMode = LoginMode.LOGIN_MODE_PHONE;
                    } else {
                        loginMode = LoginMode.LOGIN_MODE_EMAIL;
                        username = "email";
                    }
                    // Reads the value stored under "mobile" or "email", such as the
                    // eleven-character number that was submitted, or empty if nothing was stored.
                    username = pref.getString(username, "");

                    // Send request
                    Context mContext = getContext();
                    String code = LoginOtpFragment.this.pincodeEdit.getText().toString();
                    // The installation id goes as token_name, the same value requestOtp sends with
                    // request 7.
                    String uuid = AppUtils.getInstallationId(LoginOtpFragment.this.getContext());
                    HashMap<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("code", code);
                    params.put("token_name", uuid);
                    // Request id 8 is how onSuccess and handleError recognise a verification
                    // answer.
                    ApiRequest request = new ApiRequest(mContext, params, 8, Request.Method.POST, LoginOtpFragment.this, null, false);
                    request.execute("ProfileUtils", false, 0);
                }
            }
        });
        pincodeProgress = view.findViewById(R.id.login_pincode_progress);

        phoneEdit = view.findViewById(R.id.login_phonenumber_edit);
        emailEdit = view.findViewById(R.id.login_email_edit);

        // setLayoutDirection exists from API 17; forcing left-to-right keeps numbers and addresses
        // in order under right-to-left locales.
        if(Build.VERSION.SDK_INT >= 17) {
            phoneEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            emailEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        resendButton = view.findViewById(R.id.login_pincode_resend_countdown);
        resendButton.setOnClickListener(this);

        // "phone" and "email" are five characters long and also pass this check, so such an
        // argument picks the page directly and skips prefilling the fields.
        if (initialOtp.length() >= 4) {
            applyInitialPage();
        } else {
            // Fill in the last used email and phone, then restore the page
            SharedPreferences pref = getContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
            String email = pref.getString("email", "");
            String phone = pref.getString("mobile", "");
            UserInfo userInfo = NetworkUtils.loadUser(getContext());
            // The email from the last request takes priority over the stored user's email; either
            // one needs more than four characters.
            if (email.length() > 4)
                emailEdit.setText(email);
            else if (userInfo.email.length() > 4)
                emailEdit.setText(userInfo.email);
            // A phone number is taken only when it is exactly eleven characters; otherwise the
            // field starts with the prefix that onClick requires.
            if (phone.length() == 11)
                phoneEdit.setText(phone);
            else if (userInfo.mobile.length() == 11)
                phoneEdit.setText(userInfo.mobile);
            else
                phoneEdit.setText("09");
            // Moves the cursor to the end so typing continues after the prefix or number.
            phoneEdit.setSelection(phoneEdit.length());
            // Restores the saved ordinal; for example, 2 reopens the code page with its countdown
            // resumed from the stored request time.
            if (pref.contains("loginPage")) {
                // Init Login Page to last value
                showLoginPage(LoginPage.values()[pref.getInt("loginPage", 0)]);
            } else {
                // No saved page: pick one by country
                initialOtp = AppUtils.getCountryCode(getContext(), "US").equals("IR") ? "phone" : "email";
                // Reuses initialOtp as the page instruction, so the country check decides between
                // the phone and email pages.
                applyInitialPage();
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_login_help) {
            WebActivity.open(getContext(), "http://app.example/account_faq.html", false, false);
            return true;
        }
        // Other items return false, so they are left to the default handling.
        return false;
    }

    /**
     * Sets loginPage, and sets loginMode for the phone and email pages. It prepares the code page,
     * then saves the page ordinal. GUEST matches no case, so the flipper stays as it is, but its
     * ordinal is still saved.
     */
    public final void showLoginPage(LoginPage page) {
        loginPage = page;
        switch (loginPage) {
            case LOGIN_PAGE_PINCODE:
                loginFlipper.setDisplayedChild(2);
                pincodeProgress.setVisibility(View.INVISIBLE);
                resendButton.setEnabled(false);
                // Clearing the field first means a code set afterwards, as in applyInitialPage,
                // reaches the watcher as a fresh four-character entry.
                pincodeEdit.setText("");
                SharedPreferences pref = getContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
                // With no stored time the default is now, which gives the full wait.
                long lastOtpRequest = pref.getLong("lastRequestTime", System.currentTimeMillis());
                // Resend unlocks one minute after the last request. A request sent 15 s ago gives
                // 60000 - 15000 = 45000 ms left. A request older than a minute gives a negative
                // value, which is clamped to 0, so the timer finishes at once and enables the
                // button.
                long remainingTime = 60000L - (System.currentTimeMillis() - lastOtpRequest);
                if (remainingTime < 0) remainingTime = 0;
                if (resendTimer != null) resendTimer.cancel();
                resendTimer = new PincodeCountdownTimer(LoginOtpFragment.this, remainingTime, 1000);
                resendTimer.start();
                pincodeEdit.requestFocus();
                // getSystemService can return null, hence the check before showing the keyboard.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(pincodeEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case LOGIN_PAGE_PHONE:
                loginMode = LoginMode.LOGIN_MODE_PHONE;
                loginFlipper.setDisplayedChild(0);
                break;
            case LOGIN_PAGE_EMAIL:
                loginFlipper.setDisplayedChild(1);
                loginMode = LoginMode.LOGIN_MODE_EMAIL;
                break;
        }
        // Saved on every call, including the re-shows from hasCachedResponse and handleError.
        SharedPreferences pref = getContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
        pref.edit()
                .putInt("loginPage", loginPage.ordinal())
                .apply();
    }

    /**
     * loginType is the preference key ("mobile" or "email") and loginTypeString is its value. The
     * pincode watcher finds that key again through "loginMode". Callers pass an empty string for
     * whichever of phone and email is unused.
     */
    public final void requestOtp(String loginType, String loginTypeString, String phone, String email) {
        SharedPreferences preferences = getContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each apply commits what is pending on the shared editor; the new values are visible in
        // memory to later reads at once.
        editor.putString(loginType, loginTypeString)
                .apply();
        editor.putString("loginMode", loginType)
                .apply();
        Context mContext = getContext();
        String installationId = AppUtils.getInstallationId(getContext());

        HashMap<String, String> params = new HashMap<>();
        // A non-empty phone wins; the email button passes "" for phone, so the email is sent
        // instead.
        params.put("username", phone.isEmpty() ? email : phone);
        params.put("token_name", installationId);
        ApiRequest request = new ApiRequest(mContext, params, 7, Request.Method.POST, this, null, false);

        request.execute("ProfileUtils", false, 0);
        // Stored after the request is sent; showLoginPage measures the resend wait from this time.
        editor.putLong("lastRequestTime", System.currentTimeMillis())
                .apply();
    }

    public final void applyInitialPage() {
        if (initialOtp.equals("phone")) {
            showLoginPage(LoginPage.LOGIN_PAGE_PHONE);
        } else if (initialOtp.equals("email")) {
            showLoginPage(LoginPage.LOGIN_PAGE_EMAIL);
        } else {
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);
            // Entered after the page switch, so a four-character code is sent straight to the
            // watcher for verification.
            pincodeEdit.setText(initialOtp);
        }
    }

    /**
     * Only the phone or email button can be spinning, and on the code page neither is reverted.
     * Callers must therefore call this before leaving the submit page.
     */
    public final void stopSubmitLoading() {
        if (loginPage == LoginPage.LOGIN_PAGE_EMAIL) {
            submitEmailButton.revertAnimation();
        } else if (loginPage == LoginPage.LOGIN_PAGE_PHONE) {
            submitPhoneButton.revertAnimation();
        }
    }


    @Override
    public void onClick(View view) {
        LoginPage page;
        String phone = phoneEdit.getText().toString();
        switch (view.getId()) {
            case R.id.login_submit_phone_btn:
                // The phone must start with "09" and be exactly eleven characters; otherwise the
                // error is shown on the field.
                if ( phone.startsWith("09") && phone.length() == 11) {
                    submitPhoneButton.startAnimation();
                    requestOtp("mobile", phone, phone, "");
                } else {
                     phoneEdit.setError(getText(R.string.error_phone_not_valid));
                }
                break;
            case R.id.login_submit_email_btn:
                // Spaces are stripped and written back, so the user sees the exact address that is
                // validated and sent.
                emailEdit.setText(emailEdit.getText().toString().replace(" ", ""));
                String email = emailEdit.getText().toString();
                if (AppUtils.isValidEmail(email)) {
                    submitEmailButton.startAnimation();
                    requestOtp("email", email, "", email);
                } else {
                    emailEdit.setError(getString(R.string.error_email_address_not_valid));
                }
                break;
            case R.id.login_by_phone:
                page = LoginPage.LOGIN_PAGE_PHONE;
                showLoginPage(page);
                break;
            case R.id.login_by_email:
                page = LoginPage.LOGIN_PAGE_EMAIL;
                showLoginPage(page);
                break;
            // Resend returns to the submit page of the current mode so the user sends a new
            // request. The button is enabled only after the countdown finishes.
            case R.id.login_pincode_resend_countdown:
                if (loginMode == LoginMode.LOGIN_MODE_PHONE) {
                    page = LoginPage.LOGIN_PAGE_PHONE;
                } else if (loginMode == LoginMode.LOGIN_MODE_EMAIL) {
                    page = LoginPage.LOGIN_PAGE_EMAIL;
                } else {
                    return;
                }
                showLoginPage(page);
                break;
        }
    }

    @Override
    public void onSuccess(int reqId, JSONObject response) {
        // An answer that comes after the screen has gone finds no context or host.
        if (getActivity() == null || !isAdded()) return;
        // Request 7 succeeded, meaning a code was sent.
        if (reqId == 7) {
            // Must run before showLoginPage: stopSubmitLoading picks the button from loginPage,
            // which becomes the code page on the next line.
            stopSubmitLoading();
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);
            Bundle bundle = new Bundle();
            bundle.putString("method", loginMode.name());
            bundle.putBoolean("success", true);
            getAnalytics().logEvent("RequestOtp", bundle);
        } else if (reqId == 8) {
            // Stops the countdown so it stops updating the button while the screen closes.
            resendTimer.cancel();
            NetworkUtils.saveUser(getContext(), response, false);
            Bundle bundle = new Bundle();
            bundle.putString("method", loginMode.name());
            bundle.putBoolean("success", true);
            getAnalytics().logEvent("LoginOtp", bundle);
            // Casts the host to ProfileActivity. The base onDestroy clears host, and the isAdded
            // check above runs before this point.
            ProfileActivity activity = (ProfileActivity) host;

            if (activity.initialPage == NetworkUtils.ProfilePage.PAGE_PROFILE) {
                activity.showProfilePage(false);
            } else {
                // Without a next link the caller receives a result. With a link, the link opens
                // instead and no result is set before finishing.
                if (activity.next == null || activity.next.isEmpty()) {
                    // The result code is the reason ordinal plus one, so ordinal 0 gives 1 and no
                    // reason maps to 0, which is Activity.RESULT_CANCELED.
                    activity.setResult(activity.initialLoginReason.ordinal() + 1);
                } else
                    AppUtils.openLink(activity, activity.next, null);
                activity.finish();
            }
        }
    }

    @Override
    public boolean hasCachedResponse(int reqId) {
        if (getActivity() == null || !isAdded()) return false;
        // Re-shows the current page; on the code page this clears the input and restarts the
        // countdown from the stored time.
        showLoginPage(loginPage);
        return false;
    }

    @Override
    public boolean handleError(int reqId, ApiRequestHandler.ApiResponse response) {
        if (getActivity() == null || !isAdded()) return false;
        // The code request failed, so the spinner reverts and the same page stays up for a retry.
        if (reqId == 7) {
            stopSubmitLoading();
            showLoginPage(loginPage);
            Bundle bundle = new Bundle();
            bundle.putString("method", loginMode.name());
            bundle.putBoolean("success", false);
            getAnalytics().logEvent("RequestOtp", bundle);
            return false;
        } else if (reqId == 8) {
            // Verification failed, so the code page is rebuilt, which clears the wrong code and
            // resumes the countdown. This branch returns true, while the request-7 branch returns
            // false.
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);
            Bundle bundle = new Bundle();
            bundle.putString("method", loginMode.name());
            bundle.putBoolean("success", false);
            getAnalytics().logEvent("LoginOtp", bundle);
            return true;
        }
        return false;
    }
}
