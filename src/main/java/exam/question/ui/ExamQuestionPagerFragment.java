/*
 * Shows one part of an exam. It fetches the part's questions, then puts an
 * ExamQuestionsListFragment in questions_container and sets the footer buttons to match. That
 * child holds either the whole list (view type 1) or only the question at currentIndex.
 * onViewCreated calls loadQuestions, whose request 2 returns to onSuccess; onSuccess parses the
 * questions, wires the footer and calls showQuestion(0). Next and previous clicks move
 * currentIndex and build a new child fragment each time, while the footer at the part's end hands
 * off to the inherited listener.
 */
package exam.question.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Question;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import exam.remote.ExamRequest;
import app.util.AppUtils;

import app.list.EmptyInfoType;

import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.ResponseListener;
import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamQuestionPagerFragment extends ExamBaseFragment
        implements ApiCallback, View.OnClickListener, ResponseListener {

    public int examId;
    public int examPartId;
    public String examPartName;
    public int examPartType;
    /**
     * 1 shows every question of the part in one list; any other value shows one question at a
     * time, and only 2 also offers a previous button.
     */
    public int examViewType;
    public boolean hasNextPart;
    /**
     * Null until loadQuestions runs, then replaced by each parsed reply to request 2.
     */
    public ArrayList<Question> questions;

    /**
     * Position in questions of the question shown in single-question mode; showQuestion sets it
     * and the next and previous clicks step it by one.
     */
    public int currentIndex;
    /**
     * Set once a reply held no questions; from then on loadQuestions shows the empty view again
     * without sending another request.
     */
    public boolean noQuestionsShown;

    public Button nextPartButton;
    public Button returnButton;
    public Button finishExamButton;
    public Button nextButton;
    public Button previousButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.examId = args.getInt("examId");
            this.examPartId = args.getInt("examPartId");
            this.examPartName = args.getString("examPartName");
            // Part and view types fall back to 1 when the arguments lack them.
            this.examPartType = args.getInt("examPartType", 1);
            this.examViewType = args.getInt("examViewType", 1);
            // Decides whether the end of the part offers the next part or finishing the exam.
            this.hasNextPart = args.getBoolean("examHasNextPart");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_questions, container, false);
        AppUtils.setTextViewById(v, R.id.questions_part_title, this.examPartName);
        return v;
    }

    @Override
    public void onClick(View v) {
        int newIndex;
        switch (v.getId()) {
            case R.id.questions_next_part_btn:
                this.listener.showNextPart();
                return;

            case R.id.questions_finish_exam_btn:
                // Finishing asks first; only the dialog's confirm button, which calls
                // onFinishConfirmed, goes on to finish.
                BetterActivity.showDialog(requireActivity(), R.string.exam_finish_confirm_title, R.string.exam_finish_confirm_message, 0, R.string.exam_finish_confirm_yes, R.string.exam_finish_confirm_no, null, this::onFinishConfirmed, null, true);
                return;

            case R.id.questions_return_btn:
                this.listener.showParts();
                return;

            // The next and previous buttons are only visible while a neighbor exists, so newIndex
            // stays inside the list; with 3 questions, next shows at indexes 0 and 1 only.
            case R.id.questions_next_btn:
                newIndex = this.currentIndex + 1;
                break;

            case R.id.questions_previous_btn:
                newIndex = this.currentIndex - 1;
                break;

            default:
                return;
        }
        showQuestion(newIndex);
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        loadQuestions();
    }

    @Override
    public boolean hasCachedResponse(int reqId) {
        // Whatever the request, this stops the refresh indicator, puts a retry view in
        // list_container with the true flag, and returns true.
        hideRefreshing();
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public void resetAndLoad() {
        loadQuestions();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts as soon as the view exists, since loadQuestions needs requireView for its
        // progress view.
        loadQuestions();
    }

    @Override
    public boolean handleError(int reqId, ApiResponse response) {
        hideRefreshing();
        // Only server errors get a retry view and return true; any other error returns false.
        if (response == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(int reqId, JSONObject result) {
        hideRefreshing();
        // A reply that comes in after this fragment or its view has gone is dropped.
        if (isDetached() || getView() == null) return;
        // Only request id 2, the question list sent by loadQuestions, is handled here.
        if(reqId==2) {
            // Parse questions
            try {
                JSONArray questionsJson = result.optJSONArray("questions");
                questions = Question.fromJsonArray(getContext(), questionsJson, this.examPartType);
            } catch (Exception e) {
                // A reply that cannot be read offers a retry, not the empty part.
                e.printStackTrace();
                ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
                return;
            }

            // Show the "No Questions" view only if the list is really empty.
            if (questions.size() == 0 && getView() != null) {
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                noQuestionsShown = true;
            }

            // The footer buttons are set up here and not in onCreateView, so showQuestion must not run
            // before the first reply.
            View footer = requireView().findViewById(R.id.questions_footer);
            footer.setVisibility(View.VISIBLE);
            nextPartButton = footer.findViewById(R.id.questions_next_part_btn);
            nextPartButton.setOnClickListener(this);
            finishExamButton = footer.findViewById(R.id.questions_finish_exam_btn);
            finishExamButton.setOnClickListener(this);
            returnButton = footer.findViewById(R.id.questions_return_btn);
            returnButton.setOnClickListener(this);
            nextButton = footer.findViewById(R.id.questions_next_btn);
            nextButton.setOnClickListener(this);
            previousButton = footer.findViewById(R.id.questions_previous_btn);
            previousButton.setOnClickListener(this);

            showQuestion(0);
        }
    }

    /**
     Show the questions list fragment.
     @param startIndex Only used in the case of a "Single Question" view.
     */
    public final void showQuestion(int startIndex) {
        ExamQuestionsListFragment frag;
        // Single-question mode copies just the question at startIndex into a new list; an empty
        // part gives the child an empty list.
        if (examViewType != 1) {
            ArrayList<Question> currentQuestions = new ArrayList<>();
            this.currentIndex = startIndex;
            if (!this.questions.isEmpty()) {
                currentQuestions.add(this.questions.get(this.currentIndex));
            }
            frag = ExamQuestionsListFragment.newInstance(this.examId, this.examPartType, currentQuestions);
        } else {
            frag = ExamQuestionsListFragment.newInstance(this.examId, this.examPartType, this.questions);
        }

        FragmentManager fm = requireFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The new child replaces whatever was shown before and takes this fragment's own tag.
        ft.replace(R.id.questions_container, frag, getTag());
        ft.commit();

        // With 5 questions, view type 2 and startIndex 4, the child gets only the fifth question
        // and isAtLast is true, so next hides, previous shows, and next part or finish shows
        // depending on hasNextPart.
        boolean isAtLast = isAtPartEnd();
        nextPartButton.setVisibility(hasNextPart && isAtLast ? View.VISIBLE : View.GONE);
        finishExamButton.setVisibility(!hasNextPart && isAtLast ? View.VISIBLE : View.GONE);
        // Returning to the parts list is offered only in the whole-list view.
        returnButton.setVisibility((examViewType == 1) ? View.VISIBLE : View.GONE);
        nextButton.setVisibility((examViewType != 1 && currentIndex < questions.size() - 1) ? View.VISIBLE : View.GONE);
        previousButton.setVisibility((examViewType == 2 && currentIndex > 0) ? View.VISIBLE : View.GONE);
    }

    public final boolean isAtPartEnd() {
        // The whole-list view always counts as at the end; single-question mode is at the end on
        // the last index.
        return examViewType == 1 || currentIndex == questions.size() - 1;
    }

    public final void loadQuestions() {
        // Ensure the list is not null to be able to load it:
        if (questions == null)
            questions = new ArrayList<>();

        if (noQuestionsShown) {
            if (getView() != null) {
                // Questions list is empty. Already know it from the previous API call.
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                noQuestionsShown = true;
            }
            return;
        }

        // The refresh indicator started here is stopped in onSuccess, handleError and
        // hasCachedResponse.
        showRefreshing();

        // Else, start loading stuff.
        HashMap<String, String> params = new HashMap<>();
        // The part is requested by examPartId under request id 2, the id that onSuccess matches.
        params.put("id", String.valueOf(this.examPartId));
        ApiRequestHandler req = new ExamRequest(getActivity(), params,
                2, this, requireView().findViewById(R.id.progress_view));
        req.execute(BetterActivity.requestTag, false, 1);
    }

    /**
     * The dialog and button arguments are not used; confirming goes straight to the listener.
     */
    public void onFinishConfirmed(DialogInterface dialog, int which) {
        this.listener.finishExam();
    }
}
