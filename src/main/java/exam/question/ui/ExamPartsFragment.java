/*
 * Loads one exam by id and lists its parts through ExamPartsAdapter, adding a question-file row
 * when the exam data names a question file. loadParts sends the request, and onSuccess parses the
 * exam and installs a new adapter. Server errors, unreadable replies and cached replies show a
 * retry view; onRetry hides it and loads again. Once a reply has had no parts, emptyShown makes
 * later loads show the empty info again without asking the server. Part and file clicks go to the
 * hosting activity's ExamActionListener.
 */
package exam.question.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import exam.model.Exam;
import exam.model.ExamPart;

import app.ui.common.state.view.helper.ViewHelper;

import app.list.EmptyInfoType;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;

import exam.remote.ExamRequest;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamPartsFragment extends ExamBaseFragment implements ExamPartsAdapter.PartListener, ApiRequestHandler.ApiCallback, ResponseListener {

    public List<ExamPart> parts;
    public int examId;
    public RecyclerView recyclerView;
    public boolean emptyShown;

    public ExamPartsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        recyclerView = view.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setupSwipeRefresh(view, R.id.swipe_refresh_layout);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each new view starts a load, unless the empty state was already shown.
        loadParts();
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
        loadParts();
    }

    @Override
    public boolean hasCachedResponse(int type) {
        hideRefreshing();
        // A cached reply is not shown. The spinner stops, the retry view appears, and true is
        // returned.
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public void onSuccess(int type, JSONObject response) {
        hideRefreshing();
        // A reply that comes in after this fragment's view has gone is dropped.
        if (isDetached() || getView() == null) return;
        Exam exam = new Exam();
        try {
            exam.fillFrom(getContext(), response.optJSONObject("exam"));
            parts = exam.parts;
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that cannot be read offers a retry, not an empty exam.
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return;
        }
        // An empty part list shows the empty info and sets emptyShown. The adapter is still
        // installed below.
        if (parts.size() == 0) {
            if (getView() != null) {
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                emptyShown = true;
            }
        }
        // The file row appears only when exam.data has a non-empty question_file. A null data
        // object counts as no file.
        boolean hasQuestionFile = !(exam.data == null ? "" : exam.data.optString("question_file")).isEmpty();
        // Each reply builds a new adapter over the parts list just parsed.
        recyclerView.setAdapter(new ExamPartsAdapter(getActivity(), parts, this, false, hasQuestionFile));
    }

    @Override
    public boolean handleError(int type, ApiRequestHandler.ApiResponse error) {
        hideRefreshing();
        // Only server errors are handled, with a retry view; any other error returns false.
        if (error == ApiRequestHandler.ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    public final void loadParts() {
        // After this, parts is never null, even before the first reply.
        if (parts == null) {
            parts = new ArrayList<>();
        }
        if (emptyShown) {
            if (getView() != null) {
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                emptyShown = true;
            }
            return;
        }
        showRefreshing();
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(examId));
        new ExamRequest(getActivity(), params, 1, this, null).execute(BetterActivity.requestTag, false, 1);
    }

    @Override
    public void onPartClick(int position) {
        // The adapter's holder has already removed the file-row offset from this index.
        listener.onPartSelected(position);
    }

    @Override
    public void onFileClick() {
        listener.openFile();
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        loadParts();
    }
}
