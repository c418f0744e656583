/*
 * Drives the exam list from the main activity's navigation drawer against the stub server and
 * checks it step by step. It covers the page size sent, the first row's price label, and a tap
 * made during an adapter refresh. It then covers a provider dialog that survives activity
 * recreation, a tag filter, a tag reply that arrives after its dialog is dismissed, the
 * empty-state text and opening an exam. The steps must run in this order because each filter
 * narrows the list the next step reads: the provider leaves two exams and the English tag leaves
 * one.
 */
package exam.question.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.exam.ExamActivity;
import com.welmenex.exam.ExamTest;
import com.welmenex.vod.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.attendance.filter.TagFilterFragment;
import app.attendance.filter.UserFilterFragment;
import app.network.RequestQueueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamListFragmentTest extends ExamTest {

    /**
     * Joins the text of view nameId from each laid-out child of list, in child order, with commas
     * between them. Only attached children count, not adapter items, and an empty list gives "".
     * For children "A" and "B" the result is "A,B".
     */
    private static String names(RecyclerView list, int nameId) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(names.length() > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(nameId)).getText());
        return names.toString();
    }

    @Test
    public void examsArePagedFilteredAndOpened() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.main_navigation)).getMenu()
                .performIdentifierAction(R.id.drawer_exams, 0);
        RecyclerView exams = rows(main.get(), R.id.base_list, 4);
        assertEquals("Algebra basics,Physics final,English placement,Geometry quiz", names(exams, R.id.exam_name));
        assertEquals("Free", ((TextView) exams.getChildAt(0).findViewById(R.id.exam_price)).getText().toString());
        // The first page request must ask for 24 items.
        assertTrue(server.log.toString().contains("perpage=24"));
        // a tap while the list is being refreshed opens nothing
        exams.getAdapter().notifyDataSetChanged();
        // The click comes right after notifyDataSetChanged, before any new layout pass, so no
        // started activity is expected.
        exams.getChildAt(0).performClick();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // the exam providers, in a dialog that is restored after a rotation
        tap(main.get(), R.id.provider_filter_btn);
        dialogOf(main.get(), UserFilterFragment.class);
        // recreate rebuilds the activity, so the dialog looked up on the new instance below must
        // be one restored from saved state; main.get() from before is not used again.
        MainActivity activity = main.recreate().get();
        UserFilterFragment providers = dialogOf(activity, UserFilterFragment.class);
        assertEquals("All providers,Alborz Academy,Karaj Tutors", names(rows(providers.list, 3), R.id.item_name));
        // In the row order asserted above, child 2 is "Karaj Tutors" and child 0 is "All
        // providers".
        providers.list.getChildAt(2).performClick();
        // The filtered list is checked through waitFor with a condition instead of a direct
        // assert; two of the four exams belong to this provider.
        waitFor("Karaj's exams", () -> names(rows(activity, R.id.base_list, 2), R.id.exam_name)
                .equals("English placement,Geometry quiz"));
        assertEquals("Karaj Tutors", text(activity, R.id.provider_filter_btn));

        // the provider's tags
        tap(activity, R.id.tag_filter_btn);
        TagFilterFragment tags = dialogOf(activity, TagFilterFragment.class);
        assertEquals("All tags,English", names(rows(tags.list, 2), R.id.item_name));
        // Child 1 is "English", the provider's only tag.
        tags.list.getChildAt(1).performClick();
        waitFor("English exams", () -> names(rows(activity, R.id.base_list, 1), R.id.exam_name).equals("English placement"));
        // tags that come after their dialog was closed tell no error
        tap(activity, R.id.tag_filter_btn);
        // Runs the dialog's pending transaction now so getFragments below already holds it when
        // the dismiss is made.
        activity.getSupportFragmentManager().executePendingTransactions();
        // A one-element array lets the listener lambda append to it, since a lambda can only
        // capture an effectively final local.
        String[] finished = {""};
        // Records the URL of every finished request, so the wait below knows when the tags request
        // ended after the dismissal.
        RequestQueueManager.queue.addRequestFinishedListener(request -> finished[0] += request.getUrl());
        // Toast count taken before the dismissal; an equal count afterwards means the late reply
        // showed no error.
        int toasts = ShadowToast.shownToastCount();
        activity.getSupportFragmentManager().getFragments().stream().filter(TagFilterFragment.class::isInstance)
                .forEach(dialog -> ((TagFilterFragment) dialog).dismiss());
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor("the closed dialog's tags", () -> finished[0].contains("tags"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a search that finds nothing shows the empty text
        ((TextView) activity.findViewById(R.id.search_filter_edit)).setText("Geo");
        waitFor("nothing", () -> activity.findViewById(R.id.list_empty_info).getVisibility() == View.VISIBLE);
        ((TextView) activity.findViewById(R.id.search_filter_edit)).setText("Eng");
        rows(activity, R.id.base_list, 1).getChildAt(0).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty_info).getVisibility());
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        // The exam's id reaches ExamActivity as the int extra "examId"; 0 is only the default for
        // a missing extra.
        assertEquals(3, exam.getIntExtra("examId", 0));
    }
}
