/*
 * Requests a person's photo list by id, collects each entry's "file" string into items, and shows
 * them in an auto-fitting grid. onCreateView builds the grid and calls showPhotos, which reuses
 * held items or fetches them with the cache allowed. onSuccess replaces the items and attaches a
 * fresh adapter. A server error, and also hasCachedResponse, show a retry view, while other errors
 * show the empty-photos notice. A swipe refresh goes through resetAndLoad, which fetches with the
 * cache flag off.
 */
package app.person.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.GridAutofitLayoutManager;

import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.ResponseListener;
import app.core.vod.api.ApiRequest;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonGalleryFragment extends BaseListFragment implements PersonGalleryAdapter.GalleryClickListener, ApiCallback, ResponseListener {
    public ArrayList<String> items;
    public RecyclerView recyclerView;
    public int personId;

    @Override
    public void onSuccess(int requestId, JSONObject response) {
        hideRefreshing();
        // Clearing the list keeps the same object the adapter and the click path share, so each
        // response replaces the photos rather than adding to them.
        this.items.clear();
        try {
            // A missing or non-array key leaves the list empty. An empty list still gets an
            // adapter, and no empty notice is shown.
            JSONArray files = response.optJSONArray("personfiles");
            if (files != null) {
                for (int index = 0; index < files.length(); index++) {
                    this.items.add(files.optJSONObject(index).optString("file"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.recyclerView.setAdapter(new PersonGalleryAdapter(getActivity(), this.items, this));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            // Without arguments, personId stays 0 and the request is sent with id "0".
            this.personId = getArguments().getInt("personID");
        }
    }

    @Override
    public boolean handleError(int requestId, ApiResponse apiResponse) {
        hideRefreshing();
        if (apiResponse == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
        } else {
            // Any error other than a server error shows the photos empty notice instead of a retry
            // view.
            ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.PHOTOS);
        }
        return true;
    }

    public final void showPhotos() {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // Held photos are shown without a request. Only an empty list triggers a fetch, so after
        // an empty result each retry requests again.
        if (this.items.size() > 0) {
            this.recyclerView.setAdapter(new PersonGalleryAdapter(getActivity(), this.items, this));
        } else {
            fetchPhotos(true);
        }
    }

    public void fetchPhotos(boolean useCache) {
        showRefreshing();
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(this.personId));
        ApiRequestHandler apiRequest = new ApiRequest(getActivity(), params, 17, this, null);
        getBetterActivity();
        apiRequest.execute(BetterActivity.requestTag, useCache, 60);
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        hideRefreshing();
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public void resetAndLoad() {
        // A refresh skips showPhotos and fetches with the cache flag off; onSuccess then replaces
        // the items.
        fetchPhotos(false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_list_recycler, viewGroup, false);
        this.recyclerView = view.findViewById(R.id.base_list);
        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setLayoutManager(new GridAutofitLayoutManager(getActivity(), getResources().getInteger(R.integer.person_gallery_photo_width_dips)));
        setupSwipeRefresh(view, R.id.swipe_refresh_layout);
        // This call must come after recyclerView is assigned, since showPhotos sets its adapter.
        showPhotos();
        return view;
    }

    @Override
    public void onRetry() {
        // After the retry view is hidden, showPhotos refetches with the cache allowed if no photos
        // are held.
        ViewHelper.hideRetryView(getChildFragmentManager());
        showPhotos();
    }
}
