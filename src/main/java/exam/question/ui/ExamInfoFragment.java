/*
 * Loads one exam by id, shows its details, and decides which actions the user gets. onCreate reads
 * the id from the examId argument. onViewCreated sends the request only if the profile check
 * passes. onSuccess builds the Exam, gives it to the hosting activity through setExam and then
 * binds it. bindExam uses the user's status and, for type-two exams, the start and current times
 * to show resume and finish, results, one of start, register or purchase, or a status message
 * instead. Button clicks go to the ExamActionListener, and finishing first asks for confirmation.
 */
package exam.question.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

import exam.model.Exam;
import exam.remote.ExamRequest;

import app.network.ApiRequestHandler;
import app.profile.NetworkUtils;
import app.ui.html.HtmlImageGetter;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ExamInfoFragment extends ExamBaseFragment implements ApiRequestHandler.ApiCallback, View.OnClickListener {

    /**
     * Null until a reply has been parsed.
     */
    public Exam exam;
    /**
     * Read from the arguments; it stays 0 if no arguments were given.
     */
    public int examId;

    public ExamInfoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exam_info, container, false);
        view.findViewById(R.id.exam_start_btn).setOnClickListener(this);
        view.findViewById(R.id.exam_purchase_btn).setOnClickListener(this);
        view.findViewById(R.id.exam_register_btn).setOnClickListener(this);
        view.findViewById(R.id.exam_finish_btn).setOnClickListener(this);
        view.findViewById(R.id.exam_resume_btn).setOnClickListener(this);
        view.findViewById(R.id.exam_results_btn).setOnClickListener(this);
        setupSwipeRefresh(view, R.id.swipe_refresh_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Nothing is requested when the profile check fails. The request uses type 1 and sends the
        // exam id as its only parameter.
        if (NetworkUtils.checkProfileComplete(getBetterActivity(), NetworkUtils.LoginReason.POR_USE_EXAM_OR_CLASS, 102)) {
            showRefreshing();
            HashMap<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(examId));
            new ExamRequest(getActivity(), params, 1, this, null).execute(BetterActivity.requestTag, false, 1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            examId = getArguments().getInt("examId");
        }
    }

    @Override
    public void resetAndLoad() {
        // Reload the fragment by detaching and re-attaching it
        requireFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public boolean hasCachedResponse(int type) {
        // Only stops the spinner and reports false.
        hideRefreshing();
        return false;
    }

    @Override
    public void onSuccess(int type, JSONObject response) {
        hideRefreshing();
        // A reply that arrives after the fragment was detached is dropped before it reaches the
        // view or the listener.
        if (isDetached()) return;
        try {
            JSONObject examJson = response.optJSONObject("exam");
            this.exam = new Exam();
            this.exam.fillFrom(getContext(), examJson);
            // unusedFlag comes from possession.status, which sits outside the exam object in the
            // reply. bindExam uses it to choose between purchase and start or register.
            this.exam.unusedFlag = response.optJSONObject("possession").optBoolean("status");
            // The activity gets the exam before the view is bound, so both work on the same
            // instance.
            listener.setExam(this.exam);
            bindExam();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleError(int type, ApiRequestHandler.ApiResponse error) {
        hideRefreshing();
        // Only a not-found error is handled, by writing the not-valid text into the status line.
        // It returns false if the view is already gone.
        if (error == ApiRequestHandler.ApiResponse.ERROR_NOT_FOUND) {
            try {
                AppUtils.setTextViewById(requireView(), R.id.exam_status_info, getString(R.string.exam_not_valid));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Fills the detail views from exam and then chooses the buttons. It returns at once if there
     * is no view. The exam field must already be set.
     */
    public final void bindExam() {
        View view = getView();
        if (view == null) return;
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_provider_name), getString(R.string.exam_provider, exam.owner.name), false);
        // The support contact is the owner's email, or the phone when the email is empty.
        String supportContact = exam.owner.email.isEmpty() ? exam.owner.phone : exam.owner.email;
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_support_contact), getString(R.string.exam_support_contact, supportContact), false);
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_duration), getString(R.string.exam_duration_full, exam.durationMinutes), true);
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_total_score), getString(R.string.exam_total_score, exam.totalScore), true);
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_pass_score), getString(R.string.exam_pass_score, exam.passScoreNumber), true);
        AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_negative_score), getString(exam.negativeScore ? R.string.exam_negative_score_has : R.string.exam_negative_score_no), true);
        HtmlTextView description = view.findViewById(R.id.exam_description);
        // The description HTML is rendered with an image getter whose load callback does nothing.
        description.setHtml(exam.description, new HtmlImageGetter(description, true, false, src -> {
        }));
        boolean finished = false;
        // Type-two exams also show their start time, formatted as a Persian date.
        if (exam.isTypeTwo()) {
            AppUtils.setSpannedText((SpannableTextView) view.findViewById(R.id.exam_time_info), getString(R.string.exam_time_info, AppUtils.formatPersianDate(requireContext(), Exam.parseDate(exam.startTime))), true);
        }
        // Statuses 0 and 4 go on to the time and button checks. Status 1 shows resume and finish,
        // 2 and 3 show results, and any other value shows nothing more. All of these other
        // statuses return right after the switch.
        switch (exam.userStatus) {
            case 0:
            case 4:
                finished = false;
                break;
            case 1:
                view.findViewById(R.id.exam_resume_btn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.exam_finish_btn).setVisibility(View.VISIBLE);
                finished = true;
                break;
            case 2:
            case 3:
                view.findViewById(R.id.exam_results_btn).setVisibility(View.VISIBLE);
                finished = true;
                break;
            default:
                finished = true;
                break;
        }
        if (finished) return;
        // For type-two exams with canStartExamTime set, only status 4 goes on; other statuses get
        // the registration-expired text. Without that flag, the exam goes on only while the
        // current time is before the start and the status is not 4. Status 4 before the start gets
        // the not-started text, and a current time at or after the start gets the start-expired
        // text.
        if (exam.isTypeTwo()) {
            if (exam.canStartExamTime) {
                if (exam.userStatus != 4) {
                    AppUtils.setTextOrHide((TextView) requireView().findViewById(R.id.exam_status_info), getString(R.string.exam_register_time_expired));
                    finished = true;
                }
            } else {
                Date currentTime = Exam.parseDate(exam.currentTime);
                Date startTime = Exam.parseDate(exam.startTime);
                if (currentTime.before(startTime)) {
                    if (exam.userStatus == 4) {
                        AppUtils.setTextOrHide((TextView) requireView().findViewById(R.id.exam_status_info), getString(R.string.exam_time_not_started));
                        finished = true;
                    }
                } else {
                    AppUtils.setTextOrHide((TextView) requireView().findViewById(R.id.exam_status_info), getString(R.string.exam_start_time_expired));
                    finished = true;
                }
            }
        }
        if (finished) return;
        // Example: unusedFlag true, type two and status 0 gives register. unusedFlag true with
        // status 4, or with an exam that is not type two, gives start. unusedFlag false gives
        // purchase.
        int targetId = exam.unusedFlag ? exam.isTypeTwo() && exam.userStatus != 4 ? R.id.exam_register_btn : R.id.exam_start_btn : R.id.exam_purchase_btn;
        view.findViewById(targetId).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Start and resume both call startExam.
        switch (view.getId()) {
            case R.id.exam_start_btn:
            case R.id.exam_resume_btn:
                listener.startExam();
                break;
            case R.id.exam_purchase_btn:
                listener.purchase();
                break;
            case R.id.exam_register_btn:
                listener.register();
                break;
            case R.id.exam_results_btn:
                listener.openResults();
                break;
            case R.id.exam_finish_btn:
                // Finishing is not passed on directly; the dialog calls onFinishConfirmed.
                BetterActivity.showDialog(getBetterActivity(), R.string.exam_finish_confirm_title, R.string.exam_finish_confirm_message, 0, R.string.exam_finish_confirm_yes, R.string.exam_finish_confirm_no, null, this::onFinishConfirmed, null, true);
                break;
        }
    }

    /**
     * Calls finishExam without checking which button was pressed.
     */
    public void onFinishConfirmed(DialogInterface dialog, int which) {
        listener.finishExam();
    }
}
