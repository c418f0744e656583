/*
 * Shows a list of exam questions and sends the user's answers, flags and attachments to the
 * server. It takes its exam id, part type and questions from the arguments built by newInstance,
 * feeds them to a QuestionAnswerAdapter and passes itself as the adapter's click and answer
 * listener. A chosen option or a submit tap calls submitAnswer (request 5), and a picked file or
 * cropped image comes back through onActivityResult to uploadAttachment (request 29). Replies
 * update the Question and Answer objects in place and refreshList redraws them, while failures
 * clear in-progress marks through resetSubmittedAnswers.
 */
package exam.question.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Answer;
import com.welmenex.exam.models.Question;
import com.theartofdev.edmodo.cropper.CropImage;
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

import exam.remote.ExamRequest;
import app.util.AppUtils;
import app.base.BaseFragment;
import app.ui.common.state.view.helper.ViewHelper;

import app.core.vod.api.ApiRequest;
import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.ResponseListener;
import app.network.MultipartRequest.FilePart;

import ir.yrajabi.BetterActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamQuestionsListFragment extends BaseFragment
        implements OnCheckChildClickListener, ApiCallback,
        ResponseListener, QuestionAnswerAdapter.AnswerListener {

    public int examId;
    public int examPartType;
    public List<Question> questions;
    public RecyclerView questionsList;
    /**
     * Maps each activity request code issued by the adapter's attach buttons to the question it
     * was for; onActivityResult reads entries and nothing here removes them, so codes grow with
     * each pick.
     */
    public HashMap<Integer, Question> pendingQuestions;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.examId = args.getInt("examId");
            this.examPartType = args.getInt("examPartType", 1);
            this.questions = args.getParcelableArrayList("examQuestions");
        }
        pendingQuestions = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_questions_list, container, false);
        this.questionsList = v.findViewById(R.id.base_list);
        this.questionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The null is the group click listener, which the adapter does not keep; this fragment is
        // both the child click listener and the answer listener.
        QuestionAnswerAdapter adapter = new QuestionAnswerAdapter(questions, examPartType, this, null, this);
        this.questionsList.setAdapter(adapter);
        // A single question is opened right away.
        if (this.questions.size() == 1) {
            Question question = this.questions.get(0);
            // The question's position among the adapter's groups is needed to expand it.
            int position = adapter.getGroups().indexOf(question);
            if (!adapter.isGroupExpanded(position)) {
                adapter.notifyItemChanged(position);
                adapter.toggleGroup(position);
            }
        }
    }

    @Override
    public boolean hasCachedResponse(int reqId) {
        // Answer (5) and upload (29) requests only lose their in-progress marks and return false;
        // any other request gets a retry view in list_container with the true flag and returns
        // true.
        if (reqId == 5 || reqId == 29) {
            resetSubmittedAnswers();
            return false;
        }
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);

        return true;
    }

    @Override
    public boolean handleError(int reqId, ApiResponse response) {
        // Answer and upload failures clear the in-progress marks and return false whatever the
        // error; for other requests only server errors get a retry view.
        if (reqId == 5 || reqId == 29)
            resetSubmittedAnswers();
        else if (response == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public void onRetry() {
        // Retry only hides the retry view; nothing is requested again here.
        ViewHelper.hideRetryView(getChildFragmentManager());
    }

    @Override
    public void onSuccess(int reqId, JSONObject result) {
        if (isDetached()) return;
        switch (reqId) {
            case 5: {
                // The reply names the question and the answer the server recorded; the matching
                // question is marked sent (status 1) with that answer id.
                JSONObject userAnswer = result.optJSONObject("user_answer");
                int questionId = userAnswer.optInt("question_id");
                int answerId = userAnswer.optInt("answer_id");
                if(isAdded()){
                    for (int i = 0; i < this.questions.size(); i++) {
                        Question question = this.questions.get(i);
                        if (question.id == questionId) {
                            question.userAnswerId = answerId;
                            question.status = 1;
                            List<Answer> answers = question.answers;

                            for (int j = 0; j < answers.size(); j++) {
                                Answer answer = answers.get(j);
                                // Only the recorded answer stays chosen and every answer of the
                                // question stops showing progress; answers 11, 12 and 13 with
                                // answer_id 12 leave only 12 checked.
                                answer.chosen = answer.id == answerId;
                                answer.submitting = false;
                            }
                            refreshList();
                            break;
                        }
                    }
                }
                break;
            }
            case 29: {
                // The question id comes back in payload, as uploadAttachment sent it, together
                // with the stored file's address.
                int questionId = result.optInt("payload");
                String fileUrl = result.optString("file_address");
                if(isAdded()){
                    for (int i = 0; i < this.questions.size(); i++) {
                        Question question = this.questions.get(i);
                        if (question.id == questionId) {
                            question.userAnswerFile = fileUrl;
                            question.status = 2;
                            // The file address is kept on the question and on its last answer,
                            // which submitAnswer reads for questions_file; status 2 leaves the
                            // answer still to be submitted.
                            question.answers.get(question.answers.size() - 1).userAnswerFile = fileUrl;
                            refreshList();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    // This method is called whenever the user selects a file for uploading.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled picks do nothing.
        if (resultCode != Activity.RESULT_OK) return;
        // Image-crop codes start at 2000 and file codes at 1000, so the higher range is checked
        // first.
        if (requestCode >= 2000) {
            Question question = pendingQuestions.get(requestCode);
            CropImage.ActivityResult cropResult = null;
            if (result != null) {
                cropResult = result.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
            }
            try {
                // A missing crop result throws inside the try and is told to the user; the image is
                // sent as JPEG at quality 80.
                uploadAttachment(question, AppUtils.bitmapToJpegBytes(
                        MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), cropResult.getUri())
                        , 80));
            } catch (Exception e) {
                e.printStackTrace();
                BetterActivity.showToast(getContext(), R.string.exam_answer_attach_failed, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_WARNING);
            }
        }
        else if(requestCode >= 1000){
            // The picked document's bytes are read whole and uploaded unchanged.
            if (result == null || result.getData() == null) return;
            Question question = pendingQuestions.get(requestCode);
            Uri fileUri = result.getData();
            try {
                uploadAttachment(question, AppUtils.readAllBytes(
                        requireActivity().getContentResolver().openInputStream(fileUri)));
            } catch (IOException e) {
                e.printStackTrace();
                BetterActivity.showToast(getContext(), R.string.exam_answer_attach_failed, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_WARNING);
            }
        }
    }

    public void flagQuestion(Question question, MenuItem flagItem) {
        HashMap<String, String> params = new HashMap<>();
        // Flag type 1 is sent with the question id as reference and the menu item's order as the
        // flag id.
        params.put("flag_type", String.valueOf(1));
        params.put("reference", String.valueOf(question.id));
        params.put("flag_id", String.valueOf(flagItem.getOrder()));
        ApiRequestHandler req = new ApiRequest(getActivity(), params, 16, Request.Method.POST,
                this, null, false);
        req.execute(BetterActivity.requestTag, false, 0);

        int reasonId = flagItem.getOrder();
        // The same order is stored under flag type 1 without waiting for the reply; the adapter
        // uses it as an index into QuestionViewHolder.QUESTION_ICONS.
        question.userFlags.put(1, reasonId);
        this.refreshList();
    }

    public void uploadAttachment(Question question, byte[] data) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, FilePart> fileStream = new HashMap<>();
        // The bytes go under form field file with part name data, and the question id goes in
        // payload so the reply can be matched back.
        fileStream.put("file", new FilePart("data", data));
        params.put("payload", String.valueOf(question.id));
        final ApiRequest req = new ApiRequest(requireContext(), params, fileStream,
                29, Request.Method.POST, this, null, false);
        req.execute(getTag(), false, 0);
        // Status 3 marks the question as uploading until onSuccess sets 2 or resetSubmittedAnswers
        // moves it back to 2.
        question.status = 3;
        this.refreshList();
    }

    public final void submitAnswer(Answer answer){
        HashMap<String, String> params = new HashMap<>();
        params.put("exam_id", String.valueOf(this.examId));
        String answerValue = String.valueOf(answer.id);
        // Typed text takes the place of the answer id, behind a :TEXT: prefix; answer 42 of
        // question 7 sends questions[7]=42, while text abc sends questions[7]=:TEXT:abc.
        answerValue = answer.userAnswerText!=null ? ":TEXT:"+answer.userAnswerText : answerValue;
        params.put("questions[" + answer.questionId + "]", answerValue);
        // The attachment address is sent under questions_file[questionId] only when the answer
        // holds one.
        if(answer.userAnswerFile!=null)
            params.put("questions_file[" + answer.questionId + "]", answer.userAnswerFile);
        final ApiRequestHandler req = new ExamRequest(getActivity(), params, 5, Request.Method.POST,
                this, null, false);
        req.execute(BetterActivity.requestTag, false, 0);
    }

    /**
     * A tap on a choice sends it as the question's answer; it shows as chosen once the server
     * confirms it.
     */
    @Override
    public void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex) {
        // Unchecking does nothing; only a newly checked choice is sent.
        if (!checked) return;
        Answer answer = (Answer) group.getItems().get(childIndex);
        answer.submitting = true;
        submitAnswer(answer);
        refreshList();
    }

    public final void refreshList() {
        // The redraw is skipped while no adapter is set.
        if (this.questionsList.getAdapter() != null) {
            this.questionsList.getAdapter().notifyDataSetChanged();
        }
    }

    public final void resetSubmittedAnswers() {
        // Runs when an answer or upload request fails or is answered from cache, and clears marks
        // across all questions because those callbacks do not name one.
        for (int i = 0; i < this.questions.size(); i++) {
            Question question = this.questions.get(i);
            // An upload that failed leaves its question changed and not sent, no longer uploading.
            if (question.status == 3) question.status = 2;

            for (int j = 0; j < question.answers.size(); j++) {
                Answer answer = question.answers.get(j);
                answer.submitting = false;
            }
        }
        this.refreshList();
    }

    /**
     * Packs the arguments that onCreate reads back, so the keys here must match those in onCreate.
     */
    public static ExamQuestionsListFragment newInstance(
            int examId, int examPartType, ArrayList<Question> questions
    ) {
        Bundle bundle = new Bundle();
        bundle.putInt("examId", examId);
        bundle.putInt("examPartType", examPartType);
        bundle.putParcelableArrayList("examQuestions", questions);
        ExamQuestionsListFragment frag = new ExamQuestionsListFragment();
        frag.setArguments(bundle);
        return frag;
    }
}
