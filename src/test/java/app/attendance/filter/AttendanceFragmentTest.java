/*
 * Drives the attendance dialog that the main navigation drawer opens for a logged-in user. A time
 * picked on the dialog and a tap on its enter button must reach the server as the arrival time
 * alone. Once the button shows done, the dialog must take itself off the screen.
 */
package app.attendance.filter;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.exam.ExamTest;
import com.welmenex.vod.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import br.com.simplepass.loadingbutton.presentation.State;
import ir.yrajabi.BetterActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AttendanceFragmentTest extends ExamTest {

    @Test
    public void pickedTimeIsSentAsArrivalAndDone() throws Exception {
        login(7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.main_navigation)).getMenu()
                .performIdentifierAction(R.id.drawer_attendance, 0);
        // The menu action adds the dialog later, so the test waits until a fragment appears under
        // BetterActivity.requestTag instead of reading it at once.
        waitFor("the dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(BetterActivity.requestTag) != null);
        AttendanceFragment dialog = (AttendanceFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BetterActivity.requestTag);
        dialog.timePicker.setHour(9);
        dialog.timePicker.setMinute(5);
        dialog.enterButton.performClick();
        // Right after the enter tap, before the server has answered, the exit button is already
        // disabled.
        assertFalse(dialog.exitButton.isEnabled());
        await("the arrival", () -> server.data("exam").getJSONArray("attendances").length() == 1);
        JSONObject attendance = server.data("exam").getJSONArray("attendances").getJSONObject(0);
        // Hour 9 and minute 5 are sent zero-padded as "09:05", and the missing end_time key shows
        // that only the arrival went out.
        assertEquals("09:05", attendance.getString("start_time"));
        assertFalse(attendance.has("end_time"));
        waitFor("done", () -> dialog.enterButton.getState() == State.DONE);
        // Half a second of main-looper time lets the delayed close run, so the dialog is no longer
        // added afterwards.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog.isAdded());
    }
}
