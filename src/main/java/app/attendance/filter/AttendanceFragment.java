package app.attendance.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import androidx.fragment.app.DialogFragment;
import com.android.volley.Request;
import br.com.simplepass.loadingbutton.presentation.State;

import com.welmenex.amoozaa.R;

import app.network.ApiRequestHandler;
import app.core.vod.api.ApiRequest;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Locale;


import org.json.JSONObject;

/**
 * Dialog for submitting the attendance enter and exit times.
 */
public class AttendanceFragment extends DialogFragment implements View.OnClickListener, ApiRequestHandler.ApiCallback {
    /**
     * This path is treated as having no connection. Both buttons are re-enabled, a warning toast
     * is shown, and true marks it handled.
     */
    @Override
    public boolean hasCachedResponse(int type) {
        // No internet
        resetButtons(enterButton, exitButton);
        BetterActivity.showToast(getContext(), R.string.toast_no_internet, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_WARNING);
        return true;    // handled
    }

    /**
     * Both buttons go back to a usable state before false is returned.
     */
    @Override
    public boolean handleError(int type, ApiRequestHandler.ApiResponse error) {
        // Error occurred
        resetButtons(enterButton, exitButton);
        return false;
    }

    @Override
    public void onSuccess(int type, JSONObject response) {

        // Only a button that has left IDLE and not reached DONE is finished here. In practice that
        // is the one submitTime set loading, and the other is left as it is.
        for (CircularProgressButton btn : new CircularProgressButton[] {enterButton, exitButton}){
            if (btn.getState() != State.IDLE && btn.getState() != State.DONE) {
                Bitmap icDone = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check);
                // Show the check icon and move the button to its done state.

                if (icDone == null) {
                    // Throwing null raises a NullPointerException when the check icon cannot be
                    // decoded.
                    throw null;
                } else {
                    btn.doneLoadingAnimation(0, icDone);

                }
            }
        }

        // The 500 ms delay runs RefreshTask only after the done state has been set on the buttons.
        new Handler().postDelayed(new RefreshTask(this), 500);
    }

    public CircularProgressButton enterButton;
    public CircularProgressButton exitButton;
    public TimePicker timePicker;

    /**
     * Every button passed in is re-enabled. revertAnimation() is called only for buttons that are
     * neither IDLE nor DONE.
     */
    public final void resetButtons(CircularProgressButton... buttons) {
        for (CircularProgressButton btn : buttons){
            btn.setEnabled(true);
            if (btn.getState() != State.IDLE && btn.getState() != State.DONE) {
                btn.revertAnimation();
            }
        }
    }

    public final void submitTime(String enterTime, String exitTime) {
        // If the fragment is not added, nothing is sent and neither button changes.
        if (!isAdded()) return;

        HashMap<String, String> params = new HashMap<>();

        // onClick passes exactly one time. The pressed button starts its loading animation and the
        // other is disabled until a callback resets them. If both times are null, a request with no time parameters
        // is still sent.
        if (enterTime != null) {
            params.put("start_time", enterTime);
            enterButton.startAnimation();
            exitButton.setEnabled(false);
        }


        if (exitTime != null) {
            params.put("end_time", exitTime);
            exitButton.startAnimation();
            enterButton.setEnabled(false);
        }

        ApiRequest request = new ApiRequest(getContext(), params, 31, Request.Method.POST, this, null, false);
        request.execute(getTag(), false, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_attendance, container, false);

        enterButton = layout.findViewById(R.id.dialog_attendance_enter_submit);
        enterButton.setOnClickListener(this);

        exitButton = layout.findViewById(R.id.dialog_attendance_exit_submit);
        exitButton.setOnClickListener(this);
        timePicker = layout.findViewById(R.id.dialog_attendance_time);
        return layout;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id)
        {
            case R.id.dialog_attendance_enter_submit:
                int enterHour = timePicker.getCurrentHour();
                int enterMinute = timePicker.getCurrentMinute();

                // Locale.US keeps the digits ASCII on every device locale. For example, hour 9 and
                // minute 5 give "09:05".
                String enterTime = String.format(Locale.US, "%02d:%02d", enterHour, enterMinute);
                submitTime(enterTime, null);
                break;

            case R.id.dialog_attendance_exit_submit:
                int exitHour = timePicker.getCurrentHour();
                int exitMinute = timePicker.getCurrentMinute();

                String exitTime = String.format(Locale.US, "%02d:%02d", exitHour, exitMinute);
                submitTime(null, exitTime);
                break;

        }

    }

}
