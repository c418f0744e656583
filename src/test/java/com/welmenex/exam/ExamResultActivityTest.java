/*
 * Drives the exam report screen against exam 4 in the server's seed and checks the score, the pass
 * status, the per-part counts and the exported PDF. openReport starts ExamResultActivity straight
 * from an examId extra. The first test reaches the same screen through the exam screen's results
 * button, so it also covers the report-time gate. Each test logs in user 7 and edits exam 4's JSON
 * on the server before opening a screen. Every screen is built fresh, so it reads the values as
 * edited.
 */
package com.welmenex.exam;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamResultActivityTest extends ExamTest {

    /**
     * Returns only once the status view is shown, which is the point from which the tests read the
     * report's texts.
     */
    private ExamResultActivity openReport(int examId) {
        Intent intent = new Intent(context(), ExamResultActivity.class).putExtra("examId", examId);
        ExamResultActivity activity = Robolectric.buildActivity(ExamResultActivity.class, intent).setup().get();
        shown(activity, R.id.exam_user_status);
        return activity;
    }

    /**
     * Reads a text view from the list's first child, so callers first pass the list through rows,
     * which lays it out and makes child 0 exist.
     */
    private static String row(RecyclerView list, int viewId) {
        return ((TextView) list.getChildAt(0).findViewById(viewId)).getText().toString();
    }

    @Test
    public void resultsShowAfterTheReportTimeAndDownload() throws Exception {
        login(7);
        // not ready before the report time
        exam(4).put("report_in_minutes", 60);
        ExamActivity early = openExam(4);
        tap(early, R.id.exam_results_btn);
        // Before the report time, the tap only shows the not-ready dialog, and no activity is
        // started.
        assertEquals(early.getString(R.string.exam_report_not_ready_dialog_title),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(null, shadowOf(early).getNextStartedActivity());

        // With report_in_minutes at 0 the same tap starts ExamResultActivity, and its intent is
        // then built into a real report screen.
        exam(4).put("report_in_minutes", 0);
        ExamActivity activity = openExam(4);
        tap(activity, R.id.exam_results_btn);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamResultActivity.class.getName(), results.getComponent().getClassName());
        ExamResultActivity report = Robolectric.buildActivity(ExamResultActivity.class, results).setup().get();
        // 3 for the right answer, a third of 3 taken off for the wrong one
        assertTrue(text(report, R.id.exam_user_score).endsWith("2.00"));
        assertTrue(text(report, R.id.exam_user_status).contains("Passed"));
        assertTrue(text(report, R.id.exam_result_name).contains("Geometry quiz"));
        assertTrue(text(report, R.id.exam_result_user_name).contains("Sara Ahmadi"));
        // One selective part row is expected, with one correct, one incorrect and one unanswered
        // answer, which gives the same 3 - 1 = 2.00 as the total.
        RecyclerView selective = rows(report, R.id.exam_selective_parts_list, 1);
        assertTrue(row(selective, R.id.exampart_correct_count).contains("1"));
        assertTrue(row(selective, R.id.exampart_incorrect_count).contains("1"));
        assertTrue(row(selective, R.id.exampart_unanswered_count).contains("1"));
        // The shown score doubles as the assertion message, so a failure prints what the row
        // displayed.
        assertTrue(row(selective, R.id.exampart_score), row(selective, R.id.exampart_score).endsWith("2.00"));
        assertEquals("The written parts are not graded yet.", text(report, R.id.exam_parts_descriptive_message));

        // the report PDF is exported into the cache and shown
        tap(report, R.id.exam_result_scalar_btn);
        // A one-slot array lets the lambda hand back the started intent, since a lambda can only
        // capture effectively final locals; the viewer start is polled for rather than expected
        // right after the tap.
        Intent[] viewer = new Intent[1];
        waitFor("the PDF viewer", () -> (viewer[0] = shadowOf(report).getNextStartedActivity()) != null);
        // The viewer gets the path in its file extra, and a non-zero length shows the export wrote
        // content.
        File pdf = new File(report.getCacheDir(), "exported/report4/reportfile.pdf");
        assertEquals(pdf.getPath(), viewer[0].getStringExtra("file"));
        assertTrue(pdf.length() > 0);
    }

    @Test
    public void scoreAgainstThePassScore() throws Exception {
        login(7);
        // without negative marking the wrong answer costs nothing
        exam(4).put("negative_score", 0);
        ExamResultActivity report = openReport(4);
        assertTrue(text(report, R.id.exam_user_score).endsWith("3.00"));
        assertTrue(text(report, R.id.exam_user_status).contains("Passed"));
        // reaching the pass score exactly passes, below it does not
        exam(4).put("pass_score_number", 3);
        // Each openReport builds a new activity, so every pass score change is read afresh: a 3.00
        // score passes against 3 and fails against 3.5.
        assertTrue(text(openReport(4), R.id.exam_user_status).contains("Passed"));
        exam(4).put("pass_score_number", 3.5);
        ExamResultActivity failed = openReport(4);
        assertTrue(text(failed, R.id.exam_user_status).contains("Not passed"));
        // a written part shows how many were answered
        RecyclerView descriptive = rows(failed, R.id.exam_descriptive_parts_list, 1);
        // For a written part, the correct-count view carries an Answered label rather than a
        // number.
        assertTrue(row(descriptive, R.id.exampart_correct_count).contains("Answered"));
    }
}
