/*
 * Pages through the exam list from the server and shows it with ExamCardAdapter. fetchPage builds
 * the request from the filter params plus page and perpage. parseItems appends the parsed exams to
 * the items list that the adapter reads. Tapping a card opens ExamActivity for that exam.
 */
package exam.question.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.exam.ExamActivity;
import com.welmenex.models.FilterableListParams;

import exam.model.Exam;
import exam.remote.ExamRequest;

import app.list.FilterableListFragment;
import app.list.ListContract;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamListFragment extends FilterableListFragment<Exam> implements ApiRequestHandler.ApiCallback, ResponseListener, EndlessRecyclerView.Pager, View.OnClickListener, ListContract<Exam> {

    @Override
    public String getProviderType() {
        return "examprovider";
    }

    @Override
    public String getTagType() {
        return "2";
    }

    @Override
    public void fetchPage(int page, boolean shouldScrollToTop) {
        showRefreshing();
        // If no filter has been set, a new FilterableListParams is used, so the first page can
        // still load.
        if (listParams == null) {
            listParams = new FilterableListParams();
        }
        HashMap<String, String> params = new HashMap<>();
        listParams.fillMap(params);
        params.put("page", String.valueOf(page));
        params.put("perpage", String.valueOf(pageSize));
        // Uses request type 0 and passes shouldScrollToTop through to execute.
        new ExamRequest(getActivity(), params, 0, this, null).execute(BetterActivity.requestTag, shouldScrollToTop, 5);
    }

    @Override
    public int parseItems(JSONObject response) {
        try {
            JSONArray exams = response.getJSONArray("exams");
            Context context = getContext();
            List<Exam> parsedExams = new ArrayList<Exam>();
            // Entries that are not JSON objects are skipped.
            for (int i = 0; exams != null && i < exams.length(); i++) {
                Exam exam = new Exam();
                JSONObject obj = exams.optJSONObject(i);
                if (obj != null) {
                    exam.fillFrom(context, obj);
                    parsedExams.add(exam);
                }
            }
            items.addAll(parsedExams);
            // Returns the raw array length, not the number added. For example, 10 entries with one
            // non-object add 9 exams but return 10. A missing exams array or any other failure
            // prints the error and returns 0.
            return exams.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new ExamCardAdapter(getActivity(), items, this);
    }

    @Override
    public void onItemClicked(Exam exam) {
        Intent intent = new Intent(getContext(), ExamActivity.class);
        // Only the exam's id and title are passed as extras.
        intent.putExtra("examId", exam.id);
        intent.putExtra("examName", exam.title);
        startActivity(intent);
    }
}
