package exam.question.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Question;

import f.m.a.p_2;

import app.main.exam.api.ExamApiRequest;
import app.util.AppUtils;

import app.main.util.ui.EmptyInfoType;

import app.main.net.NetRequest;
import app.main.net.NetRequest.ApiCallback;
import app.main.net.NetRequest.ApiResponse;
import app.main.net.ResponseListener;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one exam part either as a full list (view type 1) or one question at a time with next and
 * previous buttons.
 */
public class ExamQuestionPagerFragment extends ExamBaseFragment
        implements ApiCallback, View.OnClickListener, ResponseListener {

    public int examId;
    public int examPartId;
    public String examPartName;
    public int examPartType;
    public int examViewType;
    public boolean hasNextPart;
    public ArrayList<Question> questions;

    public int currentIndex;
    public boolean noQuestionsShown;

    public Button nextPartButton;
    public Button returnButton;
    public Button finishExamButton;
    public Button nextButton;
    public Button previousButton;

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
        Bundle args = this.g_4;
        if (args != null) {
            this.examId = args.getInt("examId");
            this.examPartId = args.getInt("examPartId");
            this.examPartName = args.getString("examPartName");
            // Part type and view type default to 1 when missing; 1 view type means the whole list.
            this.examPartType = args.getInt("examPartType", 1);
            this.examViewType = args.getInt("examViewType", 1);
            this.hasNextPart = args.getBoolean("examHasNextPart");
        }
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_questions, container, false);
        AppUtils.setTextViewById(v, R.id.questions_part_title, this.examPartName);
        return v;
    }

    @Override
    public void onClick(View v) {
        int newIndex;
        switch (v.getId()) {
            case R.id.questions_next_part_btn:
                this.attendListener.goToNextPart();
                return;

            case R.id.questions_finish_exam_btn:
                BetterActivity.n0(a1(), R.string.exam_finish_confirm_title, R.string.exam_finish_confirm_message, 0, R.string.exam_finish_confirm_yes, R.string.exam_finish_confirm_no, null, this::onFinishConfirmed, null, true);
                return;

            case R.id.questions_return_btn:
                this.attendListener.returnToParts();
                return;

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
        g.e.a.c.b.n.e_2.e0(this.s);
        loadQuestions();
    }

    @Override
    public boolean onConnectionError(int reqId) {
        hideProgress();
        g.e.a.c.b.n.e_2.a(this.s, this, R.id.list_container, true);
        return true;
    }

    @Override
    public void reload() {
        loadQuestions();
    }

    @Override
    public void C0(View view, Bundle savedInstanceState) {
        loadQuestions();
    }

    @Override
    public boolean onError(int reqId, ApiResponse response) {
        hideProgress();
        if (response == ApiResponse.ERROR_SERVER) {
            g.e.a.c.b.n.e_2.a(this.s, this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(int reqId, JSONObject result) {
        hideProgress();
        // A reply that comes in after this fragment has gone is dropped.
        if (A) return;
        if(reqId==2) {
            // Parse questions
            try {
                JSONArray questionsJson = result.optJSONArray("questions");
                // If parsing fails, the list from loadQuestions stays in place, empty, so the size
                // check below does not hit null.
                questions = Question.parseList(u(), questionsJson, this.examPartType);
            } catch (Exception e) { e.printStackTrace();}

            // Show the "No Questions" view only if the list is really empty.
            if (questions.size() == 0 && this.H != null) {
                g.e.a.c.b.n.e_2.k0(this.H, R.id.list_empty_info, EmptyInfoType.GENERAL);
                noQuestionsShown = true;
            }

            // The footer buttons are set up here and not in i0, so showQuestion must not run
            // before the first reply.
            View footer = this.H.findViewById(R.id.questions_footer);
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
        if (examViewType != 1) {
            ArrayList<Question> currentQuestions = new ArrayList<>();
            // Callers must keep startIndex between 0 and size - 1; on an empty list no question is
            // added but the index is still stored.
            this.currentIndex = startIndex;
            if (!this.questions.isEmpty()) {
                currentQuestions.add(this.questions.get(this.currentIndex));
            }
            frag = ExamQuestionsListFragment.newInstance(this.examId, this.examPartType, currentQuestions);
        } else {
            frag = ExamQuestionsListFragment.newInstance(this.examId, this.examPartType, this.questions);
        }

        f.m.a.i_2 fm = (f.m.a.i_2)this.L0();
        p_2 ft = new f.m.a.a(fm);
        // The list fragment is replaced on every step, so each question gets a new list built from
        // the shared Question objects.
        ft.i(R.id.questions_container, frag, y);
        ft.d();

        boolean isAtLast = isAtPartEnd();
        nextPartButton.setVisibility(hasNextPart && isAtLast ? View.VISIBLE : View.GONE);
        finishExamButton.setVisibility(!hasNextPart && isAtLast ? View.VISIBLE : View.GONE);
        returnButton.setVisibility((examViewType == 1) ? View.VISIBLE : View.GONE);
        // Next shows for every view type other than 1, but previous only for type 2; for example,
        // with 5 questions at index 4, next is hidden and the part-end button shows.
        nextButton.setVisibility((examViewType != 1 && currentIndex < questions.size() - 1) ? View.VISIBLE : View.GONE);
        previousButton.setVisibility((examViewType == 2 && currentIndex > 0) ? View.VISIBLE : View.GONE);
    }

    public final boolean isAtPartEnd() {
        // With an empty list in single view, index 0 is not equal to -1, so the part-end buttons
        // stay hidden.
        return examViewType == 1 || currentIndex == questions.size() - 1;
    }

    public final void loadQuestions() {
        // Ensure the list is not null to be able to load it:
        if (questions == null)
            questions = new ArrayList<>();

        // Once the server has said the part is empty, retries and reloads do not send another
        // request.
        if (noQuestionsShown) {
            if (this.H != null) {
                // Questions list is empty. Already know it from the previous API call.
                g.e.a.c.b.n.e_2.k0(this.H, R.id.list_empty_info, EmptyInfoType.GENERAL);
                noQuestionsShown = true;
            }
            return;
        }

        showProgress();

        // Else, start loading stuff.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(this.examPartId));
        NetRequest req = new ExamApiRequest(o(), params,
                2, this, this.H.findViewById(R.id.progress_view));
        req.execute(BetterActivity.s, false, 1);
    }

    public void onFinishConfirmed(DialogInterface dialog, int which) {
        this.attendListener.finishExam();
    }
}
