/*
 * Drives the resend button on the code page. Each tick shows the remaining whole seconds (45900 ms
 * shows as 45) and cancels itself once the fragment is detached or has no activity. On finishing
 * it restores the resend text and enables the button.
 */
package app.profile;

import android.os.CountDownTimer;

import com.welmenex.amoozaa.R;

public class PincodeCountdownTimer extends CountDownTimer {

    public final LoginOtpFragment fragment;

    public PincodeCountdownTimer(LoginOtpFragment fragment, long startTime, long interval) {
        super(startTime, interval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (!fragment.isDetached() && fragment.getActivity() != null) {
            long countTime = millisUntilFinished / 1000;
            fragment.resendButton.setText(fragment.getString(R.string.profile_login_pincode_resend_countdown, 0, countTime));
        } else {
            cancel();
        }
    }

    @Override
    public void onFinish() {
        fragment.resendButton.setText(R.string.profile_login_pincode_resend);
        fragment.resendButton.setEnabled(true);
    }
}
