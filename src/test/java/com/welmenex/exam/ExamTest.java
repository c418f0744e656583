/*
 * Base for the exam screen tests: it finds seed users and exams in the server's JSON, starts exam
 * activities and waits for views before touching them. The helpers build on each other. tap and
 * text go through shown, which polls with waitFor until the view exists and is visible. rows
 * forces a measure and a layout on each poll until the RecyclerView has the expected number of
 * children. exam, userExam and setUserExam return or change the objects held in the server's data,
 * so a test changes the server state by editing them.
 */
package com.welmenex.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Callable;

import app.profile.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import support.ServerTest;

/**
 * Opens the exam screens as the seed's user Sara and reads the exam server's state.
 */
public abstract class ExamTest extends ServerTest {

    /** Saves the seed's user as the app does after GET v1/user. */
    protected void login(int id) throws Exception {
        // Each user in the core seed whose id matches is saved, with its token beside the full
        // user object; if no user has the id, nothing is saved.
        JSONArray users = server.data("core").getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("id") == id)
                NetworkUtils.saveUser(context(), new JSONObject().put("token", users.getJSONObject(i).getString("token"))
                        .put("user", users.getJSONObject(i)), false);
    }

    protected ExamActivity openExam(int id) {
        Intent intent = new Intent(context(), ExamActivity.class).putExtra("examId", id);
        ExamActivity activity = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
        // The wait checks the exam's id as well as that it is set, so the activity is returned
        // holding the exam that was asked for.
        waitFor("exam " + id, () -> activity.exam != null && activity.exam.id == id);
        return activity;
    }

    /** waitFor, for conditions that read the server's JSON. */
    protected static void await(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            try {
                // JSON reads throw checked exceptions, so a failure is rethrown as AssertionError
                // and fails the test from inside the poll.
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    protected static <T extends View> T shown(Activity activity, int id) {
        // The entry name makes a timeout say which view never appeared; isShown also needs every
        // ancestor visible, so a view inside a hidden container keeps the wait going.
        waitFor("view " + activity.getResources().getResourceEntryName(id), () -> {
            View view = activity.findViewById(id);
            return view != null && view.isShown();
        });
        // The view is looked up again after the wait, and the generic return lets callers assign
        // it to any View subtype without a cast.
        return activity.findViewById(id);
    }

    protected static void tap(Activity activity, int id) {
        shown(activity, id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) shown(activity, id)).getText().toString();
    }

    /** The list's rows, after it has laid them out. */
    protected static RecyclerView rows(Activity activity, int listId, int count) {
        return rows(shown(activity, listId), count);
    }

    protected static RecyclerView rows(RecyclerView list, int count) {
        waitFor(count + " rows", () -> {
            // Each poll measures the list at 1080 px wide and at most 8000 px tall, then lays it
            // out, so the adapter's rows become children; only rows that fit in that height are
            // counted.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.getChildCount() == count;
        });
        return list;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected JSONObject exam(int id) throws Exception {
        JSONArray exams = server.data("exam").getJSONArray("exams");
        for (int i = 0; i < exams.length(); i++)
            if (exams.getJSONObject(i).getInt("id") == id)
                return exams.getJSONObject(i);
        // Returns null when no exam has the id.
        return null;
    }

    /** Sara's exam on the server, or null. */
    protected JSONObject userExam(int examId) throws Exception {
        JSONArray userExams = server.data("exam").getJSONArray("user_exams");
        for (int i = 0; i < userExams.length(); i++)
            if (userExams.getJSONObject(i).getInt("user_id") == 7 && userExams.getJSONObject(i).getInt("exam_id") == examId)
                return userExams.getJSONObject(i);
        return null;
    }

    /** Gives Sara an exam in the given state; start is when it was started, in ms. */
    protected void setUserExam(int examId, int status, long start) throws Exception {
        JSONObject userExam = userExam(examId);
        // A missing entry is created with an empty answers object and appended; an existing one
        // keeps its answers and only gets the new status and start.
        if (userExam == null)
            server.data("exam").getJSONArray("user_exams").put(userExam = new JSONObject()
                    .put("user_id", 7).put("exam_id", examId).put("answers", new JSONObject()));
        userExam.put("status", status).put("start", start);
    }
}
