package app.attendance.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.welmenex.amoozaa.R;
import com.welmenex.models.FilterableListParams;

import app.network.ApiRequestHandler;
import app.core.vod.api.ApiRequest;
import app.list.FilterableListFragment;
import app.list.ListContract;
import app.profile.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a list view of all Teacher/Providers to filter by.
 */
public class UserFilterFragment extends BottomSheetDialogFragment implements ApiRequestHandler.ApiCallback, UserFilterAdapter.FilterSelectListener {

    public String type;
    public List<UserInfo> users;
    public RecyclerView list;
    public ListContract callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_simple_loading, container, false);

        list = view.findViewById(R.id.base_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A restored dialog gets its list back from the target.
        if (callback == null) callback = (ListContract) getTargetFragment();

        // Get possible arguments
        Bundle args = getArguments();
        // With no arguments, type stays null and the request is sent with a null "type" value.
        if (args != null) {
            type = args.getString("type");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // users is kept across view recreation. A non-empty list is shown again without a new
        // request.
        if (users == null) users = new ArrayList<>();

        // Try to use cache and load from server otherwise.
        if (users.size() > 0) {
            list.setAdapter(new UserFilterAdapter(users, this));
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", type);

            ApiRequest request = new ApiRequest(getActivity(), params, 22, this, getView().findViewById(R.id.progress_view));
            request.execute(getTag(), true, 120);
        }
    }

    @Override
    public boolean hasCachedResponse(int type) {
        return false;
    }

    @Override
    public boolean handleError(int type, ApiRequestHandler.ApiResponse error) {
        return false;
    }

    @Override
    public void onSuccess(int type, JSONObject response) {
        // A list that comes after the dialog was closed is dropped.
        if (getView() == null) return;
        // The old list object is cleared and then replaced. Entries that are not JSON objects are
        // skipped. A missing "users" array leaves only the "all" entry.
        users.clear();

        JSONArray arr = response.optJSONArray("users");
        List<UserInfo> list = new ArrayList<>();

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                UserInfo user = new UserInfo();
                JSONObject obj = arr.optJSONObject(i);

                if (obj != null) {
                    user.loadFrom(obj);
                    list.add(user);
                }
            }
        }
        users = list;

        // Insert the all string at the beginning.
        UserInfo userAll = new UserInfo();
        // The "all" entry is always at position 0 with id "0". After it is chosen,
        // TagFilterFragment sends no user_id for that id.
        userAll.id = "0";
        userAll.name = getString(R.string.list_filter_provider_all);
        users.add(0, userAll);

        this.list.setAdapter(new UserFilterAdapter(users, this));
    }

    /**
     * callback must be a FilterableListFragment. Choosing a provider resets the tag to "0" and its
     * "all" label, empties the search, reloads the list, then closes the dialog.
     */
    public void selectUser(int position) {
        // Apply the selected provider to the list and reset the tag and search filters.
        FilterableListFragment listFragment = (FilterableListFragment) callback;
        UserInfo user = users.get(position);
        listFragment.providerFilterBtn.setText(user.name);
        if (listFragment.listParams == null)
            listFragment.listParams = new FilterableListParams();
        FilterableListParams params = listFragment.listParams;
        params.iUser = user.id;
        params.iTags = String.valueOf(0);
        listFragment.tagFilterBtn.setText(R.string.list_filter_tag_all);
        if (listFragment.listParams != null) {
            listFragment.listParams.search = null;
        }
        // Emptying the search box reloads the list (through its text watcher), once.
        listFragment.searchEdit.setText("");
        dismiss();
    }

    public UserFilterFragment(ListContract callback) {
        super();
        this.callback = callback;
        // The list is kept as the target too, so that a dialog restored after rotation finds it.
        setTargetFragment((Fragment) callback, 0);
    }

    /** The framework's constructor, for a dialog restored after rotation or a process restart. */
    public UserFilterFragment() {
    }
}
