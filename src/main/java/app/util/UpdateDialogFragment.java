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

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatButton;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;

import f.b.a.j_2;

import app.update.model.UpdateInfo;

public class UpdateDialogFragment extends f.m.a.b {


    @Override
    public Dialog c1(Bundle savedInstanceState) {

        UpdateInfo update = App.getApplication().appComponent;
        // Forced mode applies when the installed version code is at or below forceUpdateVersion.
        // For example, with forceUpdateVersion 40, an installed 40 is forced and 41 is not.
        boolean forceUpdateOnStartup = App.getApplication().appComponent.forceUpdateVersion >= App.getVersionCode();

        // The view is inflated with a null parent because it goes into the dialog builder, not
        // into an existing layout.
        View updateNoticeView = o().getLayoutInflater().inflate(R.layout.update_app_dialog, null);
        final Button updateDetailsBtn = (AppCompatButton) updateNoticeView.findViewById(R.id.update_details_btn);
        final TextView updateDetailsView = (TextView) updateNoticeView.findViewById(R.id.update_details);
        // Showing the details is one-way: the button hides itself and nothing here brings it back.
        updateDetailsBtn.setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            updateDetailsView.setVisibility(View.VISIBLE);
        });
        updateDetailsView.setText(update.latestChanges);


        j_2.a builder = new j_2.a(o(), R.style.DialogTheme);
        AlertController.b params = builder.a;
        params.v = updateNoticeView;
        params.u = 0;
        params.w = false;
        builder.e(R.string.dialog_update_title);

        DialogInterface.OnClickListener positiveButtonAction, negativeButtonAction;
        int negativeButtonText;
        // In forced mode both buttons end the process. Update first opens the link; exit does not.
        if (forceUpdateOnStartup) {
            builder.b(R.string.dialog_update_force);
            positiveButtonAction = (dialog1, which) ->
                    onForceUpdateConfirmed(update, dialog1, which);
            negativeButtonAction = this::onExitClicked;
            negativeButtonText = R.string.dialog_update_exit;

        } else {
            builder.b(R.string.dialog_update_notify);
            positiveButtonAction = (dialog1, which) ->
                    onUpdateNowClicked(update, dialog1, which);
            // Later stores the current day of year under LastUpdateDay.
            negativeButtonAction = (dialog1, i) -> {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(o());
                prefs.edit().putInt("LastUpdateDay", AppUtils.getDayOfYear()).apply();
            };
            negativeButtonText = R.string.dialog_update_later;
        }

        params.i = params.a.getText(R.string.dialog_update_now);
        params.j = positiveButtonAction;
        params.k = params.a.getText(negativeButtonText);
        params.l = negativeButtonAction;

        // a forced update must not be dismissable; an already created dialog gets the flag too
        boolean cancelable = !forceUpdateOnStartup;
        b0 = cancelable;
        Dialog dialog = this.e0;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return builder.a();
    }

    /**
     * The link is opened before the process is killed, so the store or browser starts while the
     * app goes away.
     */
    public void onForceUpdateConfirmed(UpdateInfo update, DialogInterface d, int w) {
        AppUtils.openUrl(o(), update.updateLink);
        exitApp();
    }

    public void onExitClicked(DialogInterface d, int w) {
        // This kills the process at once, without finishing activities normally.
        Process.killProcess(Process.myPid());
    }

    public void onUpdateNowClicked(UpdateInfo update, DialogInterface d, int w) {
        AppUtils.openUrl(o(), update.updateLink);
    }

    public final void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
