/*
 * Takes exam 1 through ExamActivity against the stub server. It covers opening parts, the list and
 * one-question-at-a-time views, choice and written answers, flags, image zoom, file and
 * cropped-image uploads, a reply that arrives after its part was left, a failed upload, and
 * questions restored after the process ends. Most tests log in as user 7 and start the exam
 * through startAndOpenPart. Results are read back from the server's stored data, through answer
 * and server.data("exam"), as well as from the views. Each test reads question and option rows by
 * child index, so the expected child counts passed to rows fix which row each index means.
 */
package exam.question.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.welmenex.amoozaa.R;
import com.welmenex.exam.ExamActivity;
import com.welmenex.exam.ExamTest;
import com.welmenex.vod.market.ImageGalleryActivity;

import app.network.RequestQueueManager;
import stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamQuestionsTest extends ExamTest {

    /** Starts exam 1 and opens its part of the given index. */
    private ExamActivity startAndOpenPart(int index) throws Exception {
        // Logging in is needed before the exam can be started; the start button moves from the
        // exam page to its parts list.
        login(7);
        ExamActivity activity = openExam(1);
        tap(activity, R.id.exam_start_btn);
        // the file row, then the two parts
        RecyclerView parts = rows(activity, R.id.base_list, 3);
        // Child 0 is the file row, so index + 1 picks a part: index 0 opens child 1 and index 1
        // opens child 2.
        parts.getChildAt(index + 1).performClick();
        // The footer is checked for null first because it exists only once the part's questions
        // are shown.
        waitFor("the questions", () -> activity.findViewById(R.id.questions_footer) != null
                && activity.findViewById(R.id.questions_footer).isShown());
        return activity;
    }

    /**
     * position counts laid-out children of list, not adapter positions.
     */
    private static String rowText(RecyclerView list, int position, int viewId) {
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    /**
     * Looks up questionId, as a string key, in the "answers" of exam 1's user record;
     * optJSONObject gives null while no answer is stored, which the await conditions rely on.
     */
    private JSONObject answer(int questionId) throws Exception {
        return userExam(1).getJSONObject("answers").optJSONObject(String.valueOf(questionId));
    }

    @Test
    public void partsOpenTheirQuestionsInTheViewTypeAndMoveOn() throws Exception {
        ExamActivity activity = startAndOpenPart(0);
        assertEquals("Choices", text(activity, R.id.questions_part_title));
        RecyclerView questions = rows(activity, R.id.base_list, 3);
        assertEquals("2 + 3 = ?", rowText(questions, 0, R.id.question_body));
        assertTrue(shown(activity, R.id.questions_return_btn).isShown());
        // The finish button is hidden in the first part and shows only in the last part, which is
        // checked after moving on.
        assertEquals(View.GONE, activity.findViewById(R.id.questions_finish_exam_btn).getVisibility());
        tap(activity, R.id.questions_next_part_btn);
        waitFor("part 2", () -> text(activity, R.id.questions_part_title).equals("Written"));
        shown(activity, R.id.questions_finish_exam_btn);
        tap(activity, R.id.questions_return_btn);
        // the parts list counts what was answered
        RecyclerView parts = rows(activity, R.id.base_list, 3);
        // Row 1 is the first part, because row 0 is the file row; nothing has been answered yet,
        // so its count contains "0".
        assertTrue(rowText(parts, 1, R.id.exampart_answered_count).contains("0"));

        // one question at a time, with previous and next
        exam(1).put("questions_view_type", 2);
        ExamActivity single = openExam(1);
        tap(single, R.id.exam_resume_btn);
        // Child 1 is the first part again.
        rows(single, R.id.base_list, 3).getChildAt(1).performClick();
        waitFor("question 1", () -> single.findViewById(R.id.question_body) != null
                && text(single, R.id.question_body).equals("2 + 3 = ?"));
        // There is no previous button on the first question; on the third and last question the
        // next button hides and the next-part button takes its place.
        assertEquals(View.GONE, single.findViewById(R.id.questions_previous_btn).getVisibility());
        tap(single, R.id.questions_next_btn);
        waitFor("question 2", () -> text(single, R.id.question_body).startsWith("x + 1 = 3"));
        shown(single, R.id.questions_previous_btn);
        tap(single, R.id.questions_next_btn);
        waitFor("question 3", () -> text(single, R.id.question_body).equals("3 x 3 = ?"));
        assertEquals(View.GONE, single.findViewById(R.id.questions_next_btn).getVisibility());
        shown(single, R.id.questions_next_part_btn);
    }

    @Test
    public void answersAreSentFlaggedAndImagesZoomed() throws Exception {
        ExamActivity activity = startAndOpenPart(0);
        RecyclerView list = rows(activity, R.id.base_list, 3);
        // open the first question and choose "5"
        list.getChildAt(0).performClick();
        list = rows(activity, R.id.base_list, 6);
        list.getChildAt(2).performClick();
        await("the answer", () -> answer(111) != null);
        assertEquals(1112, answer(111).getInt("answer_id"));
        RecyclerView shownList = list;
        waitFor("chosen", () -> ((CheckedTextView) rows(activity, R.id.base_list, 6).getChildAt(2)
                .findViewById(R.id.answer_check)).isChecked());
        // The neighbouring option stays unchecked.
        assertFalse(((CheckedTextView) shownList.getChildAt(1).findViewById(R.id.answer_check)).isChecked());

        // flag the question as wrong
        list.getChildAt(0).findViewById(R.id.question_options).performClick();
        ListView reasons = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicking item 1 makes the server store one flag whose reference is question 111 and
        // whose flag_id is 1.
        reasons.performItemClick(null, 1, 0);
        await("the flag", () -> server.data("exam").getJSONArray("flags").length() == 1);
        assertEquals(111, server.data("exam").getJSONArray("flags").getJSONObject(0).getInt("reference"));
        assertEquals(1, server.data("exam").getJSONArray("flags").getJSONObject(0).getInt("flag_id"));

        // the second question has an image: the zoom opens the gallery on it
        View zoom = rows(activity, R.id.base_list, 6).getChildAt(4).findViewById(R.id.question_images_zoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        zoom.performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The image URL is searched for in the string form of the extras bundle, so no extra key
        // is assumed.
        assertTrue(String.valueOf(gallery.getExtras()).contains("http://learnapp.example/img/line.png"));

        // the written part: its one question is open, with the text form
        tap(activity, R.id.questions_next_part_btn);
        waitFor("the written part", () -> text(activity, R.id.questions_part_title).equals("Written"));
        EditText edit = shown(activity, R.id.answer_text_edit);
        edit.requestFocus();
        edit.setText("1 + 2 = 3 and 3 + 3 = 6");
        tap(activity, R.id.answer_attach_file_btn);
        // The attach button starts a chooser for a result; the test answers it below with a file
        // Uri as if a file had been picked.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The file holds the five bytes "proof", which is the size the server records for the
        // upload.
        File file = new File(context().getCacheDir(), "proof.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("proof".getBytes());
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await("the upload", () -> server.data("exam").getJSONArray("uploads").length() == 1);
        JSONObject upload = server.data("exam").getJSONArray("uploads").getJSONObject(0);
        // The upload's payload is the written question's id, 121.
        assertEquals("121", upload.getString("payload"));
        assertEquals(5, upload.getInt("size"));
        shown(activity, R.id.answer_view_attachment_btn);
        tap(activity, R.id.answer_submit_btn);
        await("the written answer", () -> answer(121) != null);
        assertEquals("1 + 2 = 3 and 3 + 3 = 6", answer(121).getString("text"));
        // The submitted answer points to the same file_address the upload got, which ties the
        // answer to the uploaded file.
        assertEquals(upload.getString("file_address"), answer(121).getString("file"));
    }

    @Test
    public void lateRepliesFailedUploadsAndRestoredQuestions() throws Exception {
        login(7);
        // The activity is built through a controller, not openExam, so the same controller can
        // later be paused, stopped and asked to save state.
        ActivityController<ExamActivity> exam = Robolectric.buildActivity(ExamActivity.class,
                new Intent(context(), ExamActivity.class).putExtra("examId", 1)).setup();
        ExamActivity activity = exam.get();
        tap(activity, R.id.exam_start_btn);
        // the written part is left before its questions come: no error is told
        rows(activity, R.id.base_list, 3).getChildAt(2).performClick();
        // The transaction is committed first so onBackPressed pops the questions view rather than
        // acting on a pending state.
        activity.getSupportFragmentManager().executePendingTransactions();
        String[] finished = {""};
        RequestQueueManager.queue.addRequestFinishedListener(request -> finished[0] += request.getUrl());
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Waits until the exampart request has finished after the part was closed; an unchanged
        // toast count means its late reply showed no error.
        waitFor("the late questions", () -> finished[0].contains("exampart"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Opening the part again shows the text form, so leaving it early did not break it.
        rows(activity, R.id.base_list, 3).getChildAt(2).performClick();
        shown(activity, R.id.answer_text_edit);

        // an upload the server fails is no longer shown as uploading
        server.route(StubServer.MAIN, "POST", "v1/uploadfile", request -> {
            throw new StubServer.HttpError(500, "down");
        });
        tap(activity, R.id.answer_attach_file_btn);
        File file = new File(context().getCacheDir(), "proof.txt");
        // An empty file is enough, since this upload only has to fail.
        new FileOutputStream(file).close();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the failed upload", () -> finished[0].contains("uploadfile"));
        // Row 1 of the two children holds the upload progress, which must be hidden once the
        // failed request has finished.
        assertEquals(View.GONE, rows(activity, R.id.base_list, 2).getChildAt(1)
                .findViewById(R.id.answer_file_upload_progress).getVisibility());

        // the question comes back after the app's process was ended
        Bundle saved = new Bundle();
        // The activity is paused and stopped before its state is saved, in the lifecycle order
        // Android follows.
        exam.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back forces every saved value through
        // parceling, as when the process is ended. The data position is reset to 0 before reading.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, the app's own Parcelable classes in the state could not
        // be unmarshalled.
        state.setClassLoader(ExamActivity.class.getClassLoader());
        ExamActivity restored = Robolectric.buildActivity(ExamActivity.class, activity.getIntent()).setup(state).get();
        // The restored activity shows the written part's questions again, with no tap needed.
        RecyclerView questions = rows(dialogOf(restored, ExamQuestionsListFragment.class).questionsList, 2);
        assertEquals("Show that 1 + 2 + 3 = 6.", rowText(questions, 0, R.id.question_body));
    }

    @Test
    public void writtenAnswerAndAttachmentEncoding() throws Exception {
        // a written question that has options too: the file goes with the user's own answer
        JSONObject written = exam(1).getJSONArray("examparts").getJSONObject(1).getJSONArray("questions").getJSONObject(0);
        written.put("answers", new org.json.JSONArray().put(new JSONObject().put("id", 1211).put("answer", "A")));
        ExamActivity activity = startAndOpenPart(1);
        RecyclerView list = rows(activity, R.id.base_list, 3);
        // Child 2 holds the text form of the written question.
        EditText edit = list.getChildAt(2).findViewById(R.id.answer_text_edit);
        edit.requestFocus();
        edit.setText("");
        // a cropped photo is uploaded as a JPEG
        list.getChildAt(2).findViewById(R.id.answer_attach_image_btn).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop result points to this file: an 8x8 bitmap stored with PNG compression under the
        // name "121_attach.jpg" in the files directory.
        File photo = new File(context().getFilesDir(), "121_attach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result is delivered as a CropImage.ActivityResult under
        // CROP_IMAGE_EXTRA_RESULT, carrying the photo's Uri.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(
                CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, Uri.fromFile(photo))));
        await("the upload", () -> server.data("exam").getJSONArray("uploads").length() == 1);
        String address = server.data("exam").getJSONArray("uploads").getJSONObject(0).getString("file_address");
        rows(activity, R.id.base_list, 3).getChildAt(2).findViewById(R.id.answer_submit_btn).performClick();
        await("the written answer", () -> answer(121) != null);
        // an empty text is still a written answer, never the option
        String sent = server.log.stream().filter(line -> line.contains("/exam/v1/exam/answer")).findFirst().get();
        // The value for question 121 is ":TEXT:" with nothing after it, followed by a comma, or by
        // a closing brace when it is the last entry in the logged map.
        assertTrue(sent, sent.contains("questions[121]=:TEXT:,") || sent.contains("questions[121]=:TEXT:}"));
        assertTrue(sent, sent.contains("questions_file[121]=" + address));
        // optInt gives 0 when there is no answer_id, so option 1211 was not stored as the answer.
        assertEquals(0, answer(121).optInt("answer_id"));
    }
}
