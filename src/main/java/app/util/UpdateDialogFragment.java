/*
 * Builds the app-update alert from the update info held by the App instance. When the
 * forced-update version is at or above the installed version code, the dialog cannot be cancelled
 * and both buttons end the process, the positive one after opening the update link. Otherwise the
 * user may update now or postpone, which stores today's day of year under "LastUpdateDay".
 */
package app.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;

import app.update.model.UpdateInfo;

public class UpdateDialogFragment extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        UpdateInfo update = App.getApplication().updateInfo;
        // Example: a forced-update version of 40 with version code 38 or 40 forces the update;
        // with version code 41 only a notice is shown.
        boolean forceUpdateOnStartup = App.getApplication().updateInfo.forceUpdateVersion >= App.getVersionCode();

        View updateNoticeView = requireActivity().getLayoutInflater().inflate(R.layout.update_app_dialog, null);
        final Button updateDetailsBtn = (AppCompatButton) updateNoticeView.findViewById(R.id.update_details_btn);
        final TextView updateDetailsView = (TextView) updateNoticeView.findViewById(R.id.update_details);
        // The change log stays hidden until the details button is pressed, after which the button
        // disappears for good and the log stays visible.
        updateDetailsBtn.setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            updateDetailsView.setVisibility(View.VISIBLE);
        });
        updateDetailsView.setText(update.latestChanges);


        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
        builder.setView(updateNoticeView);
        builder.setTitle(R.string.dialog_update_title);

        DialogInterface.OnClickListener positiveButtonAction, negativeButtonAction;
        int negativeButtonText;
        if (forceUpdateOnStartup) {
            builder.setMessage(R.string.dialog_update_force);
            positiveButtonAction = (dialog, which) ->
                    onForceUpdateConfirmed(update, dialog, which);
            negativeButtonAction = this::onExitClicked;
            negativeButtonText = R.string.dialog_update_exit;

        } else {
            builder.setMessage(R.string.dialog_update_notify);
            positiveButtonAction = (dialog, which) ->
                    onUpdateNowClicked(update, dialog, which);
            negativeButtonAction = (dialog, which) -> {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                // Postponing writes the current day of year with apply, which saves to disk in the
                // background.
                prefs.edit().putInt("LastUpdateDay", AppUtils.getDayOfYear()).apply();
            };
            negativeButtonText = R.string.dialog_update_later;
        }

        builder.setPositiveButton(R.string.dialog_update_now, positiveButtonAction);
        builder.setNegativeButton(negativeButtonText, negativeButtonAction);

        // a forced update must not be dismissable; an already created dialog gets the flag too
        boolean cancelable = !forceUpdateOnStartup;
        setCancelable(cancelable);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return builder.create();
    }

    public void onForceUpdateConfirmed(UpdateInfo update, DialogInterface dialog, int which) {
        // The link is opened before the process is killed, so the update page is requested while
        // the app still runs.
        AppUtils.openLink(requireActivity(), update.updateLink, null);
        exitApp();
    }

    public void onExitClicked(DialogInterface dialog, int which) {
        // Ends the app's own process at once, without finishing its activities.
        Process.killProcess(Process.myPid());
    }

    public void onUpdateNowClicked(UpdateInfo update, DialogInterface dialog, int which) {
        AppUtils.openLink(requireActivity(), update.updateLink, null);
    }

    /**
     * Same effect as onExitClicked, used after opening the update link.
     */
    public final void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
