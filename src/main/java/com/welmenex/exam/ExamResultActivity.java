/*
 * Shows one user's result for an exam. onCreate requests the report (type 7) for the exam id from
 * the extras, and onSuccess fills in the exam and user details, the scores and the pass or reject
 * status. It then shows selective and descriptive part lists in separate RecyclerViews and, when
 * scalar data exists, a button that exports the report as a PDF. Clicks on parts and files in
 * those lists are received but ignore.
 */
package com.welmenex.exam;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

import exam.model.ExamPart;
import exam.model.ExamReport;
import exam.question.ui.ExamPartsAdapter;
import exam.remote.ExamRequest;
import app.download.ExportController;
import app.network.ApiRequestHandler;
import app.profile.UserInfo;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamResultActivity extends BetterActivity implements ApiRequestHandler.ApiCallback, ExamPartsAdapter.PartListener {

    /**
     * Read from the "examId" extra; it stays 0 when no extras are present.
     */
    public int examId;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_exam_result);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            examId = extras.getInt("examId");
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(examId));
        // The only request sent here. Its response arrives in onSuccess, which does not check the
        // request type.
        new ExamRequest(this, params, 7, this, findViewById(R.id.progress_view)).execute(BetterActivity.requestTag, false, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests carrying the shared tag so no response is delivered after the
        // activity stops.
        ApiRequestHandler.cancelAll(this, BetterActivity.requestTag);
    }

    @Override
    public boolean hasCachedResponse(int requestType) {
        return false;
    }

    @Override
    public boolean handleError(int requestType, ApiRequestHandler.ApiResponse apiResponse) {
        return false;
    }

    @Override
    public void onSuccess(int requestType, JSONObject json) {
        // The report comes from the "report" object and the user details from the "user" object of
        // the same response.
        ExamReport exam = new ExamReport(this, json.optJSONObject("report"));
        UserInfo user = new UserInfo(json.optJSONObject("user"));
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_result_name), getString(R.string.exam_result_name, exam.title), false);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_result_provider), getString(R.string.exam_provider, exam.user.name), false);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_result_user_name), getString(R.string.exam_result_user_name, user.name), false);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_result_user_mobile), getString(R.string.exam_result_user_mobile, user.mobile), false);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_result_user_email), getString(R.string.exam_result_user_email, user.email), false);

        // A score equal to the pass mark counts as accepted: score 12 with pass mark 12 is
        // accepted, while 11 is rejected.
        boolean accepted = (exam.userExam.score >= exam.passScoreNumber);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_total_score), getString(R.string.exam_total_score, exam.totalScore), true);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_pass_score), getString(R.string.exam_pass_score, exam.passScoreNumber), true);
        AppUtils.setSpannedText((SpannableTextView)findViewById(R.id.exam_user_score), getString(R.string.exam_result_user_score, exam.userExam.score), true);
        SpannableTextView userStatus = findViewById(R.id.exam_user_status);
        AppUtils.setSpannedText(userStatus, getString(accepted ? R.string.exam_result_status_accepted : R.string.exam_result_status_rejected), true);
        userStatus.setVisibility(View.VISIBLE);

        // The selective header and list appear only when test parts exist; otherwise they keep
        // their layout visibility.
        if (exam.testParts.size() > 0) {
            findViewById(R.id.exam_parts_title_selective).setVisibility(View.VISIBLE);
            setupPartsList((RecyclerView) findViewById(R.id.exam_selective_parts_list), exam.testParts);
        }

        // The descriptive header depends on hasTextParts alone. It can therefore show with only
        // the "not ready" message and no list when textParts is empty.
        if (exam.hasTextParts) {
            findViewById(R.id.exam_parts_title_descriptive).setVisibility(View.VISIBLE);
            if (!exam.textReportReady) {
                AppUtils.setTextOrHide((TextView) findViewById(R.id.exam_parts_descriptive_message), exam.textReportReadyMessage);
            }
            if (exam.textParts.size() > 0) {
                setupPartsList((RecyclerView) findViewById(R.id.exam_descriptive_parts_list), exam.textParts);
            }
        }

        View scalarLayout = findViewById(R.id.exam_result_scalar_layout);
        // The download section appears only when scalarData is non-empty.
        if (!exam.scalarData.isEmpty()) {
            scalarLayout.setVisibility(View.VISIBLE);
            View view = scalarLayout.findViewById(R.id.exam_result_scalar_btn);
            view.setOnClickListener(v -> downloadReport(exam, v));
        }
    }

    /**
     * The export key is "report" plus the report id, e.g. id 15 gives "report15". scalarData is
     * parsed as the URI to export, with the exam title as name and ".pdf" as extension.
     */
    public void downloadReport(ExamReport exam, View view) {
        ExportController exportController = new ExportController(this);
        String key = "report" + exam.id;
        Uri reportFile = Uri.parse(exam.scalarData);
        exportController.runExport(key, reportFile, null, exam.title, ".pdf");
    }

    /**
     * Both part lists share this vertical setup. The adapter gets this activity as its
     * PartListener.
     */
    public final void setupPartsList(RecyclerView partsList, List<ExamPart> parts) {
        partsList.setHasFixedSize(true);
        partsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        partsList.setAdapter(new ExamPartsAdapter(this, parts, null, true, false));
    }

    /**
     * Part clicks in the result lists trigger no action.
     */
    @Override
    public void onPartClick(int index) {

    }

    @Override
    public void onFileClick() {

    }
}
