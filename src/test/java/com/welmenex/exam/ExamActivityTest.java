/*
 * Tests the exam screen against the exam test server. It covers access behind login and a complete
 * profile, starting and finishing an exam, and registering for a scheduled one. It also checks
 * which home buttons show for each user status, purchase state and time window, plus the countdown
 * ending an exam and sharing. Tests change the server's exam and user-exam data, then refresh or
 * reopen the screen and compare the summary string built by home(). Server work runs
 * asynchronously, so waits poll for the expected state instead of asserting right away.
 */
package com.welmenex.exam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.profile.ProfileActivity;

import exam.question.ui.ExamInfoFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamActivityTest extends ExamTest {

    /**
     * This order fixes the order of names in home()'s result, which is why expected strings list
     * resume before finish.
     */
    private static final int[] BUTTONS = {R.id.exam_start_btn, R.id.exam_resume_btn, R.id.exam_register_btn,
            R.id.exam_purchase_btn, R.id.exam_finish_btn, R.id.exam_results_btn};

    /** The buttons the exam's home shows, by id name, and its status line. */
    private static String home(Activity activity) {
        // Joins, with commas, the resource entry names of the visible buttons, followed by the
        // status text when that line is visible. For example, a started exam gives
        // "exam_resume_btn,exam_finish_btn", and a scheduled exam that has not started gives only
        // its status text.
        List<String> shown = new ArrayList<>();
        for (int id : BUTTONS)
            if (activity.findViewById(id).getVisibility() == View.VISIBLE)
                shown.add(activity.getResources().getResourceEntryName(id));
        TextView info = activity.findViewById(R.id.exam_status_info);
        if (info.getVisibility() == View.VISIBLE)
            shown.add(info.getText().toString());
        return String.join(",", shown);
    }

    @Test
    public void detailIsBehindLoginAndCompleteProfile() throws Exception {
        // no user: the login opens for request 102, and cancelling it closes the exam
        ExamActivity guest = Robolectric.buildActivity(ExamActivity.class,
                new Intent(context(), ExamActivity.class).putExtra("examId", 1)).setup().get();
        // Without a user the screen asks for login before loading anything, so the first activity
        // started for a result is the profile screen. Receiving RESULT_CANCELED for it makes the
        // exam screen finish.
        ShadowActivity.IntentForResult login = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(102, login.requestCode);
        shadowOf(guest).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guest.isFinishing());

        // an incomplete profile is asked to be completed, and the exam is not loaded
        login(8);
        Robolectric.buildActivity(ExamActivity.class,
                new Intent(context(), ExamActivity.class).putExtra("examId", 1)).setup();
        assertTrue(dialog().isShowing());
        // The trailing space limits the match to a request whose path ends there, not to longer
        // paths that begin with it.
        assertFalse(server.log.toString().contains("/exam/v1/exam "));

        login(7);
        ExamActivity activity = openExam(1);
        assertEquals("Algebra basics", activity.getTitle().toString());
        assertTrue(text(activity, R.id.exam_provider_name).contains("Alborz Academy"));
        assertTrue(text(activity, R.id.exam_support_contact).contains("exams@alborz.example"));
        assertTrue(text(activity, R.id.exam_negative_score).contains("Yes"));
        assertEquals("Sums and simple equations.", text(activity, R.id.exam_description).trim());
        assertEquals("exam_start_btn", home(activity));
    }

    @Test
    public void startFinishAndRegister() throws Exception {
        login(7);
        ExamActivity activity = openExam(1);
        tap(activity, R.id.exam_start_btn);
        waitFor("the parts", () -> activity.examPartsButton.isSelected());
        // userExam reads the server's stored record for the exam: status 1 once started, 2 once
        // finished and, further down, 4 once registered.
        assertEquals(1, userExam(1).getInt("status"));
        // 10 minutes, counting down
        assertTrue(text(activity, R.id.exam_timer).startsWith("00:09:") || text(activity, R.id.exam_timer).equals("00:10:00"));

        tap(activity, R.id.exam_button_home);
        tap(activity, R.id.exam_finish_btn);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("finished", () -> activity.findViewById(R.id.exam_timer).getVisibility() == View.GONE);
        assertEquals(2, userExam(1).getInt("status"));
        shown(activity, R.id.exam_results_btn);
        assertEquals("exam_results_btn", home(activity));

        // a scheduled exam takes a registration before its start time
        ExamActivity scheduled = openExam(2);
        tap(scheduled, R.id.exam_register_btn);
        // Registration must reach both the server's record and the screen's exam, whose userStatus
        // becomes 4, before the status line is compared.
        await("registered", () -> userExam(2) != null && scheduled.exam.userStatus == 4);
        assertEquals(4, userExam(2).getInt("status"));
        assertEquals(activity.getString(R.string.exam_time_not_started), home(scheduled));
    }

    /** Pulls the exam's home to refresh and waits for the new exam. */
    private static String refresh(ExamActivity activity) {
        // The check compares by reference: a changed activity.exam object marks that the reload
        // has arrived.
        Object before = activity.exam;
        ((ExamInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.exam_content)).resetAndLoad();
        waitFor("the exam again", () -> activity.exam != before);
        return home(activity);
    }

    @Test
    public void buttonFollowsUserStatusPossessionAndTimeWindow() throws Exception {
        login(7);
        // not bought: buy, which hands the exam to the purchase screen
        ExamActivity paid = openExam(3);
        assertEquals("exam_purchase_btn", home(paid));
        tap(paid, R.id.exam_purchase_btn);
        Intent purchase = shadowOf(paid).getNextStartedActivityForResult().intent;
        assertEquals("exam", purchase.getStringExtra("purchaseType"));
        assertEquals(3, purchase.getIntExtra("purchaseItemId", 0));
        assertEquals("learnapp://exam/3", purchase.getStringExtra("purchaseCallback"));

        // a scheduled exam before its start: register, then wait for the start
        ExamActivity scheduled = openExam(2);
        assertEquals("exam_register_btn", home(scheduled));
        // setUserExam writes a user exam straight into the server data, taking the exam id, a
        // status and a start time; here status 4 with a zero start time stands for registered.
        setUserExam(2, 4, 0);
        assertEquals(paid.getString(R.string.exam_time_not_started), refresh(scheduled));
        // in its start window: only the registered start
        exam(2).put("start_in_minutes", -5);
        assertEquals("exam_start_btn", refresh(scheduled));
        server.data("exam").put("user_exams", new JSONArray());
        assertEquals(paid.getString(R.string.exam_register_time_expired), refresh(scheduled));
        // after its start window
        exam(2).put("start_in_minutes", -30);
        assertEquals(paid.getString(R.string.exam_start_time_expired), refresh(scheduled));

        // started, finished by the user, finished when the time ran out
        ExamActivity exam = openExam(1);
        setUserExam(1, 1, System.currentTimeMillis());
        assertEquals("exam_resume_btn,exam_finish_btn", refresh(exam));
        setUserExam(1, 2, System.currentTimeMillis());
        assertEquals("exam_results_btn", refresh(exam));
        // The exam started 11 minutes ago and lasts 10 minutes, so its time has run out. The home
        // therefore shows results even though the status is still 1.
        setUserExam(1, 1, System.currentTimeMillis() - 11 * 60_000);
        assertEquals("exam_results_btn", refresh(exam));
    }

    @Test
    public void countdownEndsTheExamWhenTheTimeIsOver() throws Exception {
        login(7);
        exam(1).put("duration", 1);
        setUserExam(1, 1, System.currentTimeMillis());
        ExamActivity activity = openExam(1);
        // 3 seconds left when it is resumed
        setUserExam(1, 1, System.currentTimeMillis() - 57_000);
        tap(activity, R.id.exam_resume_btn);
        waitFor("the clock", () -> text(activity, R.id.exam_timer).startsWith("00:00:0"));
        long deadline = System.currentTimeMillis() + 10_000;
        // The countdown runs on the main looper, so the loop advances it in 100 ms steps and
        // sleeps briefly in between. It gives up after 10 seconds of real time, and the assertions
        // below then fail if no time-over dialog appeared.
        while (!(dialog() instanceof AlertDialog && dialog().isShowing()) && System.currentTimeMillis() < deadline) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("00:00:00", text(activity, R.id.exam_timer));
        AlertDialog timeOver = (AlertDialog) dialog();
        assertEquals(activity.getString(R.string.exam_time_over_message),
                ((TextView) timeOver.findViewById(android.R.id.message)).getText().toString());
        // The neutral button of the time-over dialog finishes the exam, which hides the timer and
        // leaves the results button on the home.
        timeOver.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("finished", () -> activity.findViewById(R.id.exam_timer).getVisibility() == View.GONE);
        shown(activity, R.id.exam_results_btn);
    }

    @Test
    public void shareSendsTheExamTextAndLink() throws Exception {
        login(7);
        ExamActivity activity = openExam(1);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, so the text is read from the intent wrapped inside it.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Algebra basics, an exam by Alborz Academy\nhttp://learnapp.example/exam/1"));
        assertTrue(text, text.contains("Sums and simple equations."));
        // Sharing also logs an analytics event whose item id and content type identify the exam.
        FirebaseAnalytics.LoggedEvent event = lastEvent(activity.firebaseAnalytics);
        assertEquals("exam/1", event.params.getString(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals("EXAM", event.params.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
    }

    private static FirebaseAnalytics.LoggedEvent lastEvent(FirebaseAnalytics analytics) {
        return analytics.events.get(analytics.events.size() - 1);
    }
}
