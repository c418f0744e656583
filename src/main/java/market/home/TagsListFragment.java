/*
 * Shows tags in a grid and opens a filtered product list when one is tapped. onCreateView sets up
 * the grid and swipe refresh, then calls showTags, which reuses tags already held or asks
 * requestTags for them. The request carries the tag "TagsListFragment" and this fragment as its
 * callback. onSuccess replaces tags and installs a new GenreAdapter; the error callbacks hide the
 * refresh indicator and show a retry view, and onRetry goes back through showTags. The tags field
 * backs both the adapter and onSelect, so the positions the adapter reports index into the same
 * list.
 */
package market.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiRequestHandler;
import app.network.ResponseListener;
import app.core.vod.api.ApiRequest;
import app.list.BaseListFragment;
import app.profile.NetworkUtils;
import app.ui.common.state.view.helper.ViewHelper;

import com.welmenex.amoozaa.R;
import com.welmenex.models.Tag;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.product.ProductsListActivity;

import config.build.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsListFragment extends BaseListFragment implements GenreAdapter.GenreListener,  ApiRequestHandler.ApiCallback, ResponseListener {

    public List<Tag> tags;
    public RecyclerView tagsList;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels pending requests under the same tag requestTags uses, so no response reaches a
        // destroyed fragment.
        ApiRequestHandler.cancelAll(getActivity(), "TagsListFragment");
    }

    // handle error and cache
    @Override
    public boolean hasCachedResponse(int apiMethod) {

        // show error
        hideRefreshing();
        ViewHelper.showRetryView(getChildFragmentManager(),this,R.id.list_container, true);
        // Shows the retry view with the flag true and returns true; handleError does the same with
        // false.
        return true;
    }

    @Override
    public boolean handleError(int apiMethod, ApiRequestHandler.ApiResponse apiResponse) {

        // show error
        hideRefreshing();
        ViewHelper.showRetryView(getChildFragmentManager(),this,R.id.list_container, false);
        return true;
    }


    // handle result
    // ResponseListener implementation
    @Override
    public void onSuccess(int apiMethod, JSONObject jsonResponse)  {

        hideRefreshing();

        // This also empties the list the current adapter holds. If the answer has no tags array,
        // tags stays this empty list and the retry view is shown over it.
        tags.clear();

        try {
            JSONArray dataArray = jsonResponse.getJSONArray("tags");
            // Tag.parseList builds a new list, so the adapter created below gets that list and the
            // old adapter keeps the cleared one.
            tags = Tag.parseList(dataArray);

        } catch (Exception e) {
            e.printStackTrace();
            ViewHelper.showRetryView(getChildFragmentManager(),this,R.id.list_container, false);
        }

        // The loading state is cleared even when parsing failed.
        MainActivity.setLoading(this, false);

        // A new adapter is built on every success, replacing the previous one.
        GenreAdapter adapter = new GenreAdapter(getActivity(), tags, this);
        tagsList.setAdapter(adapter);
    }

    // display
    @Override
    public void resetAndLoad() {
        // Reloads with firstRequest false, while the first load from showTags passes true.
        requestTags(false);
    }

    // retry
    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        // showTags requests again only when tags is empty; otherwise it just shows the tags
        // already held.
        showTags();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);

        tagsList = view.findViewById(R.id.base_list);

        // The list's size does not change with its items, which lets RecyclerView skip some layout
        // passes.
        tagsList.setHasFixedSize(true);

        //grid layout manager
        FragmentActivity activity = getActivity();
        // The column count comes from resources, so it can differ by device configuration.
        int spanCount = getResources().getInteger(R.integer.cards_span_count);

        if (AppConstants.compactGrid) {
            spanCount = spanCount / 1;
        } else {
            spanCount = spanCount / 1;
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, spanCount);
        tagsList.setLayoutManager(mLayoutManager);

        //enable swipe to fetch new items
        setupSwipeRefresh(view, R.id.swipe_refresh_layout);

        // Swipe refresh stays enabled only when NetworkUtils.isStaff accepts the current context.
        if (!NetworkUtils.isStaff(getContext()))
            disableSwipeRefresh();

        // start tags list
        showTags();

        return view;
    }

    // auto show tags if not already displayed
    public final void showTags() {

        // init
        if (tags == null) {
            // Created here so that onSuccess, onSelect and the adapter never see a null list.
            tags = new ArrayList<>();
        }

        // displayed
        if (tags.size() > 0) {

            GenreAdapter adapter = new GenreAdapter(getActivity(), tags, this);
            tagsList.setAdapter(adapter);

        } else {
            // try read first list
            requestTags(true);
        }
    }

    public void requestTags(boolean firstRequest) {

        showRefreshing();

        HashMap< String, String> postData = new HashMap<>();
        // The request body has one field, type set to "1".
        postData.put("type", "1");

        ApiRequest apiRequest = new ApiRequest(getActivity(), postData, 3, this, null);
        // The tag string must match the one cancelled in onDestroy.
        apiRequest.execute("TagsListFragment", firstRequest, 30);
    }

    @Override
    public void onSelect(int position) {

        // The position comes from the adapter, which was built on this same tags list.
        Tag tag = tags.get(position);

        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // The caption is the resource title, a space, then the tag name.
        intent.putExtra("caption", getString(R.string.product_special_tags_title) + " " + tag.name);

        ListParams productsParams = new ListParams();
        // The tag id is sent as text; id 42 becomes "42".
        productsParams.inSptags = String.valueOf(tag.id);

        intent.putExtra("productsParams", productsParams);

        startActivity(intent);
    }
}
