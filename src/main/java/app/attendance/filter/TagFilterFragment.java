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
import com.welmenex.models.Tag;

import app.network.ApiRequestHandler;
import app.core.vod.api.ApiRequest;
import app.list.FilterableListFragment;
import app.list.ListContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Prepare a list view of all tags available for a provider depending on the activity
 * Selecting a tag will set the listParams appropriately and reload the data.
 */
public class TagFilterFragment extends BottomSheetDialogFragment implements ApiRequestHandler.ApiCallback, TagFilterAdapter.TagSelectListener {

    public List<Tag> tags;

    public RecyclerView list;
    public ListContract callback;

    public String tagType;
    public String providerId;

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
        // The keys "providerID" and "tagType" must match what the opener puts in the arguments.
        // Missing keys leave both fields null.
        if (args != null)
        {
            providerId = args.getString("providerID");
            tagType = args.getString("tagType");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Tags already loaded are reused when the view is rebuilt. Only an empty list triggers a
        // request.
        if (tags == null) tags = new ArrayList<>();

        // Try to use cache and load from server otherwise.
        if (tags.size() > 0)
        {
            list.setAdapter(new TagFilterAdapter(tags, this));
        }
        else
        {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", tagType);

            // A null provider or the "all" provider id "0" sends no user_id.
            if (providerId != null && !providerId.equals("0"))
                params.put("user_id", providerId);

            ApiRequest request = new ApiRequest(getActivity(), params, 3, this, getView().findViewById(R.id.progress_view));
            request.execute(getTag(), true, 30);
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
        // The old list is cleared before the parsed one replaces it. That parsed list must be
        // mutable, because the "all" entry is inserted into it.
        tags.clear();
        tags = Tag.parseList(response.optJSONArray("tags"));

        // Insert the all string at the beginning.
        Tag allTag = new Tag();
        // The "all" tag is always at position 0 with id 0. Choosing it sets tagId to "0", the same
        // value a provider change resets it to.
        allTag.id = 0;
        allTag.name = getString(R.string.list_filter_tag_all);
        tags.add(0, allTag);

        list.setAdapter(new TagFilterAdapter(tags, this));
    }

    /**
     * callback must be a FilterableListFragment. Only the tag and search change here, and the
     * provider filter is kept before the list reloads and the dialog closes.
     */
    public void selectTag(int position) {
        // Apply the selected tag to the list and reset the search filter.
        FilterableListFragment listFragment = (FilterableListFragment) callback;
        Tag tag = tags.get(position);
        listFragment.tagFilterBtn.setText(tag.name);
        if (listFragment.listParams == null)
            listFragment.listParams = new FilterableListParams();
        listFragment.listParams.iTags = String.valueOf(tag.id);
        if (listFragment.listParams != null) {
            listFragment.listParams.search = null;
        }
        // Emptying the search box reloads the list (through its text watcher), once.
        listFragment.searchEdit.setText("");
        dismiss();
    }

    public TagFilterFragment(ListContract callback) {
        super();
        this.callback = callback;
        // The list is kept as the target too, so that a dialog restored after rotation finds it.
        setTargetFragment((Fragment) callback, 0);
    }

    /** The framework's constructor, for a dialog restored after rotation or a process restart. */
    public TagFilterFragment() {
    }
}
