/*
 * Runs an exam screen with three tabs (exam info, parts list and question pager), swapping one
 * fragment at a time into a single container. The ExamActionListener methods implemented here
 * start, register for and finish the exam, select parts, open results and start a purchase. Start,
 * register and finish post ExamRequest calls with request types 4, 8 and 6, and onSuccess routes
 * the response by that type. Start and register responses carry the user exam's remaining time,
 * which restarts the countdown; when the countdown ends, a dialog finishes the exam. setExam must
 * run before anything that reads exam, such as part navigation, results, purchase or sharing.
 */
package com.welmenex.exam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.android.material.appbar.AppBarLayout;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.PurchaseActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import exam.question.ui.ExamActionListener;
import exam.question.ui.ExamInfoFragment;
import exam.question.ui.ExamPartsFragment;
import exam.question.ui.ExamQuestionPagerFragment;

import exam.model.Exam;
import exam.model.ExamPart;
import exam.model.UserExam;
import exam.remote.ExamRequest;

import app.exam.timer.ExamCountdown;
import app.network.ApiRequestHandler;
import app.util.AppUtils;
import app.util.UrlUtils;

import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ExamActivity extends BetterActivity implements ExamActionListener, ApiRequestHandler.ApiCallback, View.OnClickListener {

    /**
     * Taken first from the "examId" extra, then replaced by the URI's second path segment when one
     * exists. Every fragment argument bundle and request "id" parameter uses it.
     */
    public int examId;
    /**
     * Index into exam.parts of the part last opened in the question pager. It starts at 0; the
     * questions tab reopens it, and hasNextPart compares it with the part count.
     */
    public int partIndex;
    /**
     * Null until setExam is called. The options menu is only inflated once it is set.
     */
    public Exam exam;

    public Button homeButton;
    public Button examPartsButton;
    public Button questionsButton;

    /**
     * Null until startTimer is called with a nonzero duration.
     */
    public ExamCountdown timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            setTitle(bundle.getString("examName"));
            examId = bundle.getInt("examId");
        }

        homeButton = (Button) findViewById(R.id.exam_button_home);
        examPartsButton = (Button) findViewById(R.id.exam_button_examparts);
        questionsButton = (Button) findViewById(R.id.exam_button_questions);
        homeButton.setOnClickListener(this);
        examPartsButton.setOnClickListener(this);
        questionsButton.setOnClickListener(this);

        // For a path such as /exam/42 the segments are "exam" and "42", so examId becomes 42. A
        // non-numeric segment gives 0, and a single segment leaves the extra's value.
        Uri uri = getIntentUri();
        if (uri != null && uri.getPathSegments().size() > 1) {
            String s = uri.getPathSegments().get(1);
            try {
                examId = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                examId = 0;
            }
        }

        showHome();
    }

    @Override
    public void onDestroy() {
        // timer is still null if no countdown was ever started. The exception is caught so
        // super.onDestroy still runs.
        try {
            timer.stopwatch.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // Tells the user that the exam time is over and finishes the exam on confirmation
    public static void showTimeOverDialog(ExamActivity activity) {
        // Confirming calls finishExam. Its type 6 response then returns to the home tab and hides
        // the timer.
        BetterActivity.showDialog(activity, R.string.exam_time_over_title, R.string.exam_time_over_message, R.string.dialog_ok,
                0, 0, (dialog, which) -> activity.finishExam(), null, null, false);
    }

    /**
     * duration is in seconds. Any running countdown is stopped first so two never drive the same
     * view, and 0 just hides the view and leaves no countdown running.
     */
    public final void startTimer(int duration) {
        TextView timerView = findViewById(R.id.exam_timer);
        timerView.setVisibility(View.VISIBLE);
        if (timer != null) {
            timer.stop();
        }
        if (duration == 0) {
            timerView.setVisibility(View.GONE);
            return;
        }
        // Seconds are converted to milliseconds, e.g. 3600 becomes 3,600,000.
        timer = new ExamCountdown(duration * 1000);
        timer.bindTextView(timerView);
        timer.start();
        // Only onFinish is acted on; onTick is left empty.
        timer.setListener(new ExamCountdown.FinishListener() {
            @Override
            public void onFinish() {
                showTimeOverDialog(ExamActivity.this);
            }

            @Override
            public void onTick(String text) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests carrying the shared tag that every request in this activity
        // uses.
        ApiRequestHandler.cancelAll(this, BetterActivity.requestTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED, including RESULT_OK, for request 101 or 102
        // reloads the home tab. A cancelled 102 closes the activity, and a cancelled 101 changes
        // nothing.
        switch (resultCode) {
            default:
                switch (requestCode) {
                    case 101: // purchase
                    case 102:
                        showHome();

                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    case 102:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * replace leaves only one fragment in exam_content. No back stack is used, so onBackPressed
     * handles back navigation by tab.
     */
    public final void showFragment(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.exam_content, fragment, null);
        transaction.commit();
    }

    @Override
    public void showNextPart() {
        // On the last part nothing happens.
        if (hasNextPart()) {
            onPartSelected(partIndex + 1);
        }
    }

    @Override
    public boolean hasCachedResponse(int requestType) {
        return false;
    }

    @Override
    public boolean handleError(int requestType, ApiRequestHandler.ApiResponse response) {
        return false;
    }

    @Override
    public void onSuccess(int requestType, JSONObject json) {
        switch (requestType) {
            // startTimer(0) stops the countdown and hides the timer view.
            case 6: // finish user exam
                showHome();
                startTimer(0);
                break;

            case 4: // start a user exam
            case 8: // register a user in exam
                // Both start and register answer with a "user_exam" object. If it is missing, no
                // navigation happens. A parse failure only skips the timer; navigation still
                // follows.
                JSONObject userExamJson = json.optJSONObject("user_exam");
                if (userExamJson != null) {
                    try {
                        UserExam userExam = new UserExam();
                        userExam.parseJson(userExamJson);
                        startTimer(userExam.remainingTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A started exam goes straight to the parts list, while a registration returns
                    // to the info tab.
                    if (requestType == 4) {
                        showParts();
                    } else {
                        showHome();
                    }
                }
                break;

        }
    }

    //region ExamActionListener
    @Override
    public void showParts() {
        Bundle bundle = new Bundle();
        bundle.putInt("examId", examId);
        showFragment(new ExamPartsFragment(), bundle);
        selectTab(examPartsButton, false);
    }

    public void showHome() {
        Bundle bundle = new Bundle();
        bundle.putInt("examId", examId);
        showFragment(new ExamInfoFragment(), bundle);
        selectTab(homeButton, false);
    }

    @Override
    public void onPartSelected(int index) {
        partIndex = index; // keep track of current part
        ExamPart part = exam.parts.get(index);
        Bundle bundle = new Bundle();
        bundle.putInt("examId", examId);
        bundle.putInt("examPartId", part.id);
        bundle.putInt("examPartType", part.type);
        bundle.putInt("examViewType", exam.questionsViewType);
        bundle.putString("examPartName", part.title);
        // hasNextPart runs after partIndex is updated, so it describes the part just selected.
        bundle.putBoolean("examHasNextPart", hasNextPart());
        showFragment(new ExamQuestionPagerFragment(), bundle);
        selectTab(questionsButton, false);
    }

    /**
     * With 3 parts, partIndex 1 gives 2 < 3, which is true; partIndex 2 gives false.
     */
    public final boolean hasNextPart() {
        return (partIndex + 1) < exam.parts.size();
    }

    @Override
    public void openFile() {
        // Null exam data falls back to an empty string. AppUtils.isLongString then decides whether
        // anything is opened.
        String file = (exam.data == null) ? "" : exam.data.optString("question_file");
        if (AppUtils.isLongString(file)) {
            AppUtils.openUrlExternal(this, file);
        }
    }

    @Override
    public void setExam(Exam exam) {
        this.exam = exam;
        setTitle(exam.title);
        AppUtils.setTextOrHide((TextView)findViewById(R.id.exam_title), exam.title);
        // Makes onCreateOptionsMenu run again; now that exam is set, the share menu is inflated.
        invalidateOptionsMenu();
    }

    @Override
    public void startExam() {
        // Passing true disables the parts and questions tabs. The parts tab is re-enabled by
        // showParts after a successful start, and the questions tab by onPartSelected.
        selectTab(homeButton, true);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(examId));
        new ExamRequest(this, params, 4, Request.Method.POST, this, findViewById(R.id.progress_view), false).execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void register() {
        selectTab(homeButton, true);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(examId));
        new ExamRequest(this, params, 8, Request.Method.POST, this, findViewById(R.id.progress_view), false).execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void finishExam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(examId));
        new ExamRequest(this, params, 6, Request.Method.POST, this, findViewById(R.id.progress_view), false).execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void openResults() {
        // Both times come from the exam data rather than the device clock, so the check follows
        // the server's notion of now.
        Date reportTime = Exam.parseDate(exam.reportTime);
        Date currentTime = Exam.parseDate(exam.currentTime);
        if (reportTime.after(currentTime)) {
            showDialog(getString(R.string.exam_report_not_ready_dialog_title),
                    getString(R.string.exam_report_not_ready_dialog_text, AppUtils.formatPersianDate(this, reportTime)), null, true);
        } else {
            Intent intent = new Intent(this, ExamResultActivity.class);
            intent.putExtra("examId", examId);
            intent.putExtra("examPartReport", true);
            startActivity(intent);
        }
    }

    @Override
    public void purchase() {
        int id = exam.id;
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("purchaseType", "exam");
        intent.putExtra("purchaseItemId", id);
        // The purchase screen's result arrives in onActivityResult as request 101, which reloads
        // the home tab.
        intent.putExtra("purchaseCallback", UrlUtils.buildUrlWithId(true, "/exam/", id));
        startActivityForResult(intent, 101);
    }
    //endregion

    public final void selectTab(Button button, boolean disable) {
        if (disable) {
            examPartsButton.setEnabled(false);
            questionsButton.setEnabled(false);
        }
        button.setEnabled(true);
        homeButton.setSelected(homeButton == button);
        examPartsButton.setSelected(examPartsButton == button);
        questionsButton.setSelected(questionsButton == button);
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exam_button_home:
                showHome();
                break;
            case R.id.exam_button_examparts:
                showParts();
                break;
            case R.id.exam_button_questions:
                onPartSelected(partIndex);
                break;
        }
        selectTab((Button)v, false);
    }

    @Override
    public void onBackPressed() {
        // The selected tab serves as the navigation stack: questions goes back to parts, parts
        // goes back to home, and home falls through to the default back behaviour.
        if (questionsButton.isSelected()) {
            showParts();
        } else if (examPartsButton.isSelected()) {
            showHome();
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before an exam is set the menu stays empty but still counts as shown.
        if (exam == null) {
            return true;
        }
        getMenuInflater().inflate(R.menu.exam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // The share text is the formatted message, then the exam's URL, a blank line and the
            // description with HTML converted by Html.fromHtml. An analytics event is logged after
            // sharing.
            String msg = getString(R.string.exam_share_text, exam.title, exam.owner.name);
            StringBuilder text = new StringBuilder(msg)
                    .append(UrlUtils.buildUrlWithId(false, "/exam/", exam.id))
                    .append("\n\n")
                    .append(Html.fromHtml(exam.description));
            AppUtils.shareText(this, text.toString());
            ViewHelper.logEvent(firebaseAnalytics, "EXAM", exam.title, "exam/" + exam.id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
