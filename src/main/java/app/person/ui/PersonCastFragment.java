package app.person.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;

import app.network.ApiRequestHandler;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.ResponseListener;
import app.util.AppUtils;
import app.core.vod.api.ApiRequest;
import app.profile.NetworkUtils;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.home.model.PersonBase;
import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through a product's cast, 24 per request with request code 9. fullList picks an endless
 * grid; otherwise a horizontal strip is used.
 */
public class PersonCastFragment extends BaseListFragment implements PersonCardAdapter.PersonCardClickListener, ApiCallback, ResponseListener, EndlessRecyclerView.Pager {
    public boolean emptyStateShown;
    public boolean fullList;
    public boolean allLoaded;
    public boolean loading;
    public int page;
    public int perPage;
    public List<PersonBase> persons;
    public int productId;
    public RecyclerView recyclerView;
    public String search;

    public PersonCastFragment() {
        this.loading = false;
        this.allLoaded = false;
        this.perPage = 24;
    }

    @Override
    public void onSuccess(int requestId, JSONObject response) {
        // Once the fragment is detached the whole response is ignored, and loading stays set.
        if (!isDetached()) {
            try {
                JSONArray array = response.getJSONArray("persons");
                // A malformed item stops parsing at that point. Items already added stay in the
                // list, and the rest of this page is dropped.
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.getJSONObject(index);
                    PersonBase personBase = new PersonBase();
                    personBase.parse(getContext(), item);
                    this.persons.add(personBase);
                }
                // A page shorter than perPage marks the end of the list
                this.allLoaded = array.length() < this.perPage;
                MainActivity.setLoading(this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is notified whether or not parsing succeeded, so partial pages still
            // show.
            this.recyclerView.getAdapter().notifyDataSetChanged();
            this.loading = false;
            hideRefreshing();
            // An empty list after the first page shows the empty state; otherwise the cast caption
            // is set.
            if (this.persons.size() == 0) {
                showEmptyState();
            } else {
                AppUtils.setTextOrHide(getView().findViewById(R.id.list_caption), getString(R.string.product_section_cast));
            }
        }
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        // A failed next page goes back to the last loaded one, so it is asked for again.
        if (this.loading && this.page > 1) this.page--;
        this.loading = false;
        hideRefreshing();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            // Defaults: productId 0, no search, strip layout instead of full list.
            this.productId = getArguments().getInt("productID", 0);
            this.search = getArguments().getString("search", null);
            this.fullList = getArguments().getBoolean("personFullList", false);
        }
        // Paging restarts at 1 every time this runs.
        this.page = 1;
    }

    @Override
    public boolean handleError(int requestId, ApiResponse apiResponse) {
        this.loading = false;
        hideRefreshing();
        // A failure at a page boundary either shows the empty state, when nothing has loaded, or
        // sets allLoaded. Setting allLoaded makes shouldLoad refuse further pages. With 48 persons, 48
        // % 24 == 0 sets allLoaded; with 30 persons nothing changes.
        if (this.persons.size() % this.perPage == 0) {
            if (this.persons.size() == 0) {
                showEmptyState();
            } else {
                this.allLoaded = true;
            }
        }
        // Only a server error shows the retry view and returns true; every other error returns
        // false.
        if (apiResponse == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    public final void showPersons() {
        if (this.persons == null) {
            this.persons = new ArrayList<>();
        }
        // Fetches when the list is empty or allLoaded is unset; a non-empty list with allLoaded set is
        // just reattached. Once the empty state has been shown, it is repeated instead of fetching
        // again.
        if (this.persons.size() <= 0 || !this.allLoaded) {
            if (this.emptyStateShown) {
                showEmptyState();
                return;
            } else {
                // The first page, or the next one when some are held and none is on its way, is
                // requested and may come from cache. The adapter is attached at once and fills
                // when onSuccess notifies it.
                if (this.persons.isEmpty()) fetchPersons(this.page, true);
                else if (!this.loading) loadNextPage();
                this.recyclerView.setAdapter(new PersonCardAdapter(getActivity(), this.persons, this.fullList, this));
                return;
            }
        }
        this.recyclerView.setAdapter(new PersonCardAdapter(getActivity(), this.persons, this.fullList, this));
    }

    public void fetchPersons(int page, boolean useCache) {
        HashMap<String, String> params = new HashMap<>();
        params.put("product_id", String.valueOf(this.productId));
        params.put("page", String.valueOf(page));
        params.put("per_page", String.valueOf(this.perPage));
        // A null or empty search is left out of the request.
        if (this.search != null && this.search.length() > 0) {
            params.put("search", this.search);
        }
        showRefreshing();
        ApiRequestHandler apiRequest = new ApiRequest(getActivity(), params, 9, this, null);
        getBetterActivity();
        apiRequest.execute(BetterActivity.requestTag, useCache, 30);
    }

    public final boolean showEmptyState() {
        if (getView() == null) {
            return false;
        }
        // In strip mode an empty result hides the view instead of showing a notice.
        if (!this.fullList) {
            getView().setVisibility(View.GONE);
            return false;
        }
        // An empty search string still picks SEARCH_RESULT, even though fetchPersons does not send
        // it.
        ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, this.search == null ? EmptyInfoType.PERSONS : EmptyInfoType.SEARCH_RESULT);
        // This stays set until resetAndLoad clears it, which stops showPersons from refetching.
        this.emptyStateShown = true;
        return true;
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        showPersons();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        showPersons();
    }

    @Override
    public boolean shouldLoad() {
        // No next page is requested while one is in flight or once allLoaded is set.
        if (this.loading || this.allLoaded) {
            return false;
        }
        return true;
    }

    @Override
    public void resetAndLoad() {
        this.page = 1;
        // Dropping the list makes showPersons build a fresh one and fetch page 1 again.
        this.persons = null;
        this.emptyStateShown = false;
        showPersons();
    }

    @Override
    public void loadNextPage() {
        this.loading = true;
        // The page number advances before the request; an offline failure takes it back.
        int next = this.page + 1;
        this.page = next;
        fetchPersons(next, true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(this.fullList ? R.layout.fragment_list_endless_recycler : R.layout.fragment_list_horizontal_recycler, viewGroup, false);
        this.recyclerView = view.findViewById(R.id.base_list);
        this.recyclerView.setHasFixedSize(true);
        if (this.fullList) {
            // The span count is half the cards_span_count resource with integer division, so 5
            // gives 2.
            this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.cards_span_count) / 2));
            ((EndlessRecyclerView) this.recyclerView).setPager(this);
            setupSwipeRefresh(view, R.id.swipe_refresh_layout);
            // Swipe refresh is disabled when there is no connection at the moment the view is
            // created.
            if (!AppUtils.isNetworkConnected(requireContext())) {
                disableSwipeRefresh();
            }
        } else {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        }
        return view;
    }
}
