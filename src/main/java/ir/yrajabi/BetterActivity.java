package ir.yrajabi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The activity every screen of the app extends: fonts through ViewPump, the tag of the screens'
 * requests, the analytics instance, the app's toasts and dialogs.
 */
public class BetterActivity extends AppCompatActivity {

    /**
     * Tag of the requests that the screens send (ApiRequestHandler.cancelAll matches it by
     * identity) and of the fragments they add.
     */
    public static final String requestTag = "BetterActivity";

    public enum ToastType {
        TOAST_NONE, TOAST_INFO, TOAST_WARNING
    }

    public FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context before super gives ViewPump's wrapper to every later layout
        // inflation, so all inflated text views get the app's fonts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only set in onCreate, so the field is null before it runs.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Shows text in the given toast layout; the type colours its background.
     */
    public static Toast showToast(Context context, int layoutRes, int textViewId, CharSequence text,
                                  int duration, ToastType type, int gravity) {
        // A null context shows nothing and returns null, so callers must allow a null toast.
        if (context == null)
            return null;
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        ((TextView) view.findViewById(textViewId)).setText(text);
        if (type == ToastType.TOAST_INFO)
            view.setBackgroundColor(context.getResources().getColor(R.color.theme_main));
        else if (type == ToastType.TOAST_WARNING)
            view.setBackgroundColor(context.getResources().getColor(R.color.toast_warning));
        // Built on the application context, so the toast holds no reference to the activity.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        // Zero keeps the system's default toast position.
        if (gravity != 0)
            toast.setGravity(gravity, 0, 0);
        toast.show();
        return toast;
    }

    public static void showToast(Context context, int stringRes, int duration, ToastType type) {
        // A null context is ignored; the shown toast is not returned.
        if (context != null)
            showToast(context, R.layout.toast, R.id.toast_text, context.getText(stringRes), duration, type, 0);
    }

    public void showToast(int stringRes, int duration, ToastType type) {
        showToast(this, stringRes, duration, type);
    }

    /**
     * A dialog of up to three buttons: neutral, positive and negative, each with its listener. A
     * zero text leaves a title, message or button out; a null listener only closes the dialog.
     */
    public static AlertDialog showDialog(Context context, int titleRes, int messageRes,
                                         int neutralRes, int positiveRes, int negativeRes,
                                         DialogInterface.OnClickListener neutralListener,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener,
                                         boolean cancelable) {
        // Every part whose resource is 0 is left out, so a call with all zeros gives a bare
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        if (titleRes != 0)
            builder.setTitle(titleRes);
        if (messageRes != 0)
            builder.setMessage(messageRes);
        if (neutralRes != 0)
            builder.setNeutralButton(neutralRes, neutralListener);
        if (positiveRes != 0)
            builder.setPositiveButton(positiveRes, positiveListener);
        if (negativeRes != 0)
            builder.setNegativeButton(negativeRes, negativeListener);
        builder.setCancelable(cancelable);
        return builder.show();
    }

    /**
     * A message dialog with an OK button.
     */
    public AlertDialog showDialog(CharSequence title, CharSequence message,
                                  DialogInterface.OnClickListener okListener, boolean cancelable) {
        return new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .setCancelable(cancelable)
                .show();
    }

    public Uri getIntentUri() {
        return getIntent().getData();
    }

    /**
     * Points once at target with a short text; the key remembers that it was shown.
     */
    public void showShowcase(View target, int textRes, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is stored as "showcase_" + key, so two targets with the same key share one
        // showing.
        if (target == null || prefs.getBoolean("showcase_" + key, false))
            return;
        // The flag is saved before the popup is posted; if the activity finishes first, this
        // showcase is never shown.
        prefs.edit().putBoolean("showcase_" + key, true).apply();
        TextView text = (TextView) getLayoutInflater().inflate(R.layout.toast, null)
                .findViewById(R.id.toast_text);
        ((ViewGroup) text.getParent()).removeView(text);
        text.setText(textRes);
        text.setBackgroundColor(getResources().getColor(R.color.theme_main));
        text.setTextColor(Color.WHITE);
        PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        text.setOnClickListener(v -> popup.dismiss());
        // Posting waits until the target is in its window; a finishing activity may have no window
        // left to show the popup in.
        target.post(() -> {
            if (!isFinishing())
                popup.showAsDropDown(target);
        });
    }

    /**
     * Keeps the tabs in left-to-right order in a right-to-left layout.
     */
    public void correctViewDirection(TabLayout tabLayout) {
        // Forced left to right whatever the app's layout direction.
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
}
