/*
 * Shows online class sessions in a paged, filterable list built on FilterableListFragment.
 * fetchPage builds the request parameters from the current filters, the page number and the page
 * size, and sends them through OnlineClassApi. parseItems appends the sessions in the response's
 * "onlineClasses" array to the shared items list, which the adapter also displays. Tapping an item
 * opens OnlineClassActivity with that session's id.
 */
package app.onlineclass;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.models.FilterableListParams;
import com.welmenex.onlineclass.ui.OnlineClassActivity;

import app.list.FilterableListFragment;
import app.list.ListContract;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.StreamingClassSession;
import app.network.ApiRequestHandler;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineClassListFragment extends FilterableListFragment implements ListContract {
	@Override
	public void onItemClicked(Object object) {
		// Items come from parseItems as StreamingClassSession objects, so the cast holds for this
		// list.
		StreamingClassSession classSession = (StreamingClassSession) object;
		Intent classroomIntent = new Intent(getContext(), OnlineClassActivity.class);
		classroomIntent.putExtra("classId", classSession.id);
		startActivity(classroomIntent);
	}

	@Override
	public void fetchPage(int pageNum, boolean warnOnNullResponse) {
		showRefreshing();
		// A new FilterableListParams is used when no filters have been set.
		if (listParams == null) {
			listParams = new FilterableListParams();
		}
		HashMap<String, String> paramsMap = new HashMap<>();
		listParams.fillMap(paramsMap);
		// page and perpage are put after fillMap, so they replace any same-named keys the filters
		// wrote.
		paramsMap.put("page", String.valueOf(pageNum));
		paramsMap.put("perpage", String.valueOf(pageSize));
		ApiRequestHandler apiRequest = new OnlineClassApi(getActivity(), paramsMap, 0, this, null);
		// throw null raises a NullPointerException when the fragment has no BetterActivity, so the
		// request is never executed.
		if (getBetterActivity() == null) {
			throw null;
		}
		apiRequest.execute(BetterActivity.requestTag, warnOnNullResponse, 5);
	}

	@Override
	public int parseItems(JSONObject result) {
		try {
			// getJSONArray throws when "onlineClasses" is missing or not an array; the catch then
			// returns 0 and adds nothing.
			JSONArray itemsJson = result.getJSONArray("onlineClasses");
			List<StreamingClassSession> itemsList = items;
			ArrayList<StreamingClassSession> moreItems = new ArrayList<>();
			if (itemsJson != null) {
				for (int i = 0; i < itemsJson.length(); i++) {
					StreamingClassSession item = new StreamingClassSession();
					JSONObject itemJsonObject = itemsJson.optJSONObject(i);
					if (itemJsonObject != null) {
						item.parseJson(itemJsonObject);
						moreItems.add(item);
					}
				}
			}
			itemsList.addAll(moreItems);
			// Returns the array length, which counts skipped non-object elements: [{...}, null]
			// adds one item but returns 2.
			return itemsJson.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter() {
		// The adapter is given the same items list that parseItems appends to.
		return new ClassListAdapter<>(getActivity(), items, this);
	}

	@Override
	public String getProviderType() {
		return "onlineclassprovider";
	}

	@Override
	public String getTagType() {
		return "4";
	}
}
