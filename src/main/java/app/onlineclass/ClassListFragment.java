/*
 * Lists classes in a paged, filterable list and opens a classroom screen for the tapped one.
 * fetchPage builds the request from the current filter parameters plus page number and page size.
 * parseItems appends the response's classRooms array to the shared items list, which the adapter
 * from createAdapter also shows.
 */
package app.onlineclass;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.models.FilterableListParams;
import com.welmenex.onlineclass.ui.ClassRoomActivity;

import app.list.FilterableListFragment;
import app.list.ListContract;
import app.network.ApiRequestHandler;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.ClassroomSession;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassListFragment extends FilterableListFragment implements ListContract {

    @Override
    public String getProviderType() {
        return "onlineclassprovider";
    }

    @Override
    public String getTagType() {
        return "5";
    }

    @Override
    public void onItemClicked(Object item) {
        ClassroomSession classInfo = (ClassroomSession) item;

        // Only the class id travels to the classroom screen, under the classId extra.
        Intent i = new Intent(getContext(), ClassRoomActivity.class);
        i.putExtra("classId", classInfo.id);
        startActivity(i);
    }

    @Override
    public void fetchPage(final int page, boolean silent) {
        showRefreshing();

        // With no filters set, an empty parameter object is used so fillMap still has something to
        // fill from.
        if (listParams == null) {
            listParams = new FilterableListParams();
        }
        HashMap<String, String> params = new HashMap<>();
        listParams.fillMap(params);

        // These are put after fillMap, so they override any filter keys with the same names.
        params.put("page", String.valueOf(page));
        params.put("perpage", String.valueOf(pageSize));

        ApiRequestHandler request = new OnlineClassApi(getActivity(), params, 7, this, null);

        request.execute(BetterActivity.requestTag, silent, 5);
    }

    @Override
    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter() {
        return new ClassListAdapter<>(getActivity(), items, this);
    }

    @Override
    public int parseItems(JSONObject response) {
        try {
            JSONArray classRoomsJson = response.getJSONArray("classRooms");
            items.addAll(ClassroomSession.parseList(classRoomsJson));
            // Returns the number of rows in this page, not the list total; 0 is returned when
            // classRooms is missing or parsing fails.
            return classRoomsJson.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
