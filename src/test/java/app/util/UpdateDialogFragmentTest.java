/*
 * Exercises the update dialog that the app's start-up update check shows on the main screen when
 * the server lists a newer version. Each test edits the test server's version data before startApp
 * lets the delayed check finish. It then finds the dialog by its tag and taps its buttons, idling
 * the main looper so each tap takes effect. The first test covers an optional update and the
 * second a forced one. Both look at whether the process was killed to tell an exit from a plain
 * dismissal.
 */
package app.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;
import com.welmenex.vod.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import app.install.Installer;
import app.ui.common.state.view.helper.ViewHelper;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateDialogFragmentTest extends ServerTest {

    private MainActivity main;

    private static final String STORE = "https://play.google.com/store/apps/details?id=com.welmenex.amoozaa";

    /** Lets the start's update check run (a second after launch) and opens the main screen. */
    private void startApp() throws Exception {
        // The store link goes into the second entry of the server's versions list before the check
        // runs, so the intent the update button starts must carry it.
        server.data("core").getJSONArray("versions").getJSONObject(1).put("update_link", STORE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling one second only starts the check. It completes asynchronously, and a versionCode
        // above zero in the shared update info marks that its result has arrived.
        waitFor("the update check", () -> App.getApplication().updateInfo.versionCode > 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Shows the dialog again, as the main screen does when it reads the kept result. */
    private void showAgain() {
        ViewHelper.showUpdateDialog(main, App.getApplication().updateInfo);
    }

    private DialogFragment dialog() {
        // Idling first lets any pending fragment transaction commit; findFragmentByTag gives null
        // when no dialog with this tag was added.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update");
    }

    private AlertDialog alert() {
        return (AlertDialog) dialog().getDialog();
    }

    /** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
    private void tap(int button) {
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsItsChangesUpdateOpensTheLinkAndLaterRecordsTheDay() throws Exception {
        startApp();
        AlertDialog alert = alert();
        assertTrue(dialog().isCancelable());
        alert.findViewById(R.id.update_details_btn).performClick();
        TextView details = alert.findViewById(R.id.update_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Downloads resume after a restart.\nA faster player.", details.getText().toString());

        tap(DialogInterface.BUTTON_POSITIVE);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(STORE, link.getDataString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        showAgain();
        tap(DialogInterface.BUTTON_NEGATIVE);
        // Later stores today's day of the year under LastUpdateDay in the default preferences; the
        // -1 default makes a missing write fail this comparison.
        assertEquals(AppUtils.getDayOfYear(),
                PreferenceManager.getDefaultSharedPreferences(main).getInt("LastUpdateDay", -1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void forcedUpdateExitsUnlessUpdatedUpToTheForceVersionAndNoDialogWithoutANewerOne() throws Exception {
        // A force version of 10305 makes this run a forced update: the dialog cannot be cancelled,
        // and both update and exit kill the process.
        server.data("core").getJSONArray("versions").getJSONObject(1).put("force_update_version", 10305);
        startApp();
        assertFalse(dialog().isCancelable());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Robolectric remembers killed pids until they are cleared, so each stage clears them
        // before checking wasKilled again.
        ShadowProcess.clearKilledProcesses();
        showAgain();
        assertEquals(main.getString(R.string.dialog_update_exit),
                alert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // a version above the force version is only told
        ShadowProcess.clearKilledProcesses();
        App.getApplication().updateInfo.forceUpdateVersion = 10304;
        showAgain();
        assertTrue(dialog().isCancelable());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // the server's newest version is this one: no dialog
        server.data("core").getJSONArray("versions").getJSONObject(1).put("version", 10305);
        // Resetting versionCode to zero lets the wait below tell the second check's result apart
        // from the first one's.
        App.getApplication().updateInfo.versionCode = 0;
        Installer.checkUpdate(context(), App.getApplication(), false);
        waitFor("the second check", () -> App.getApplication().updateInfo.versionCode > 0);
        // A new main screen is built after the check so that it reads the fresh result; dialog()
        // returning null shows that no update dialog was added.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(dialog());
    }
}
