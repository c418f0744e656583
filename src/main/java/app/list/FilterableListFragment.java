/*
 * A paged list screen that can be searched and filtered, where subclasses supply the request,
 * parsing and adapter. onCreate restores listParams and onCreateView wires the search box, the two
 * filter buttons, the endless RecyclerView and swipe refresh. onViewCreated then loads page 1.
 * After that the EndlessRecyclerView pager calls shouldLoad and loadNextPage. Results come back
 * through onSuccess, handleError or hasCachedResponse, which share the loading, lastPage, page,
 * items and emptyShown state. A search edit, a filter change or a swipe resets to page 1 with a
 * null item list before loading again.
 */
package app.list;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.attendance.filter.TagFilterFragment;
import app.attendance.filter.UserFilterFragment;
import app.network.ResponseListener;
import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.profile.NetworkUtils;
import app.ui.common.state.view.helper.ViewHelper;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.amoozaa.R;
import com.welmenex.models.FilterableListParams;
import com.welmenex.vod.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class FilterableListFragment<T> extends BaseListFragment
        implements ApiCallback, ResponseListener, EndlessRecyclerView.Pager, View.OnClickListener, ListContract<T> {

    /**
     * Set by loadNextPage and cleared by each response callback, so shouldLoad blocks a second
     * request while one is in flight.
     */
    public boolean loading = false;
    /**
     * Becomes true when a page returns fewer than pageSize items. For example, 10 items against 24
     * ends paging, while exactly 24 asks for one more page.
     */
    public boolean lastPage = false;
    public int pageSize = 24;
    /**
     * The last page requested, starting at 1. loadNextPage increments it first and handleError
     * takes it back.
     */
    public int page;

    public FilterableListParams listParams;

    public RecyclerView recyclerView;
    public List<T> items;
    /**
     * Once true, loadItems shows the placeholder instead of fetching, until a reset clears it.
     */
    public boolean emptyShown;
    public EditText searchEdit;
    public Button providerFilterBtn;
    public Button tagFilterBtn;

    public FilterableListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read after the arguments, so a restored listParams replaces the one the
        // caller passed in.
        if (getArguments() != null)
            listParams = getArguments().getParcelable("listParams");
        if (savedInstanceState != null)
            listParams = savedInstanceState.getParcelable("listParams");
        page = 1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filterable_list, container, false);

        providerFilterBtn = view.findViewById(R.id.provider_filter_btn);
        providerFilterBtn.setOnClickListener(this);
        tagFilterBtn = view.findViewById(R.id.tag_filter_btn);
        tagFilterBtn.setOnClickListener(this);
        searchEdit = view.findViewById(R.id.search_filter_edit);
        // Every text change resets the list and fetches page 1 with the new search.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = s.toString();
                // Typing before any filter was set creates the params object, so a search works
                // even without arguments.
                if (listParams == null)
                    listParams = new FilterableListParams();

                // The search is URL-encoded before it is stored, so fetchPage receives a ready
                // query value.
                listParams.search = Uri.encode(search);
                reloadWithFilter();
            }
        });

        recyclerView = view.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        // The base_list view in the layout must be an EndlessRecyclerView; otherwise the cast
        // below throws.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ((EndlessRecyclerView) recyclerView).setPager(this);

        // Swipe to refresh
        setupSwipeRefresh(view, R.id.swipe_refresh_layout);
        // Only staff roles, as decided by NetworkUtils.isStaff, keep pull-to-refresh.
        if (!NetworkUtils.isStaff(requireContext()))
            disableSwipeRefresh();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        loadItems(true);
    }

    public abstract void fetchPage(int page, boolean showProgress);
    public abstract void onItemClicked(T item);
    public abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> createAdapter();
    /**
     * Must add the parsed rows to items and return how many rows the page held; onSuccess compares
     * that count with pageSize.
     */
    public abstract int parseItems(JSONObject response);

    public abstract String getProviderType();
    public abstract String getTagType();

    /**
     * Fetches the current page only while the list is empty or more pages remain, then installs a
     * fresh adapter. onSuccess relies on an adapter being present when it notifies, and the early
     * placeholder return skips installing one.
     */
    public final void loadItems(boolean showLoading) {

        // After a reset items is null, so a new list is created here before subclasses add to it.
        if (items == null) items = new ArrayList<>();
        if (items.size() <= 0 || !lastPage) {

            if (emptyShown) {
                if (getView() != null) {
                    ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                    emptyShown = true;
                }
                return;
            }
            fetchPage(page, showLoading);
        }

        recyclerView.setAdapter(createAdapter());
    }

    @Override
    public void onSuccess(int requestCode, JSONObject response) {
        // A response that arrives after the view is destroyed is dropped.
        if (getView() == null)
            return;

        response.toString();
        // The page counts as the last one when the parsed row count falls below pageSize.
        lastPage = parseItems(response) < pageSize;

        MainActivity.setLoading(this, false);
        loading = false;
        hideRefreshing();

        // No items shows the placeholder. A first page with items hides it and shows the tag-filter showcase.
        if (items.size() == 0) {
            if (getView() != null) {
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
                emptyShown = true;
            }
        } else if (page == 1) {
            // Only the first page hides the placeholder and asks for the tag-filter showcase,
            // shown under the key "list_tag_filter", so later pages do not repeat it.
            getView().findViewById(R.id.list_empty_info).setVisibility(View.GONE);
            // Show tag filter showcase
            getBetterActivity().showShowcase(requireView().findViewById(R.id.tag_filter_btn),
                    R.string.showcase_list_tag_filter, "list_tag_filter");
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows the retry view with its flag set to true, stops the spinner and reports the case as
     * handled.
     */
    @Override
    public boolean hasCachedResponse(int requestCode) {
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        loading = false;
        hideRefreshing();
        return true;
    }

    @Override
    public boolean handleError(int requestCode, ApiResponse errorResponse) {
        loading = false;
        hideRefreshing();

        // A server error shows the retry view and returns true, meaning it was handled here. Other
        // errors return false so the caller deals with them.
        if (errorResponse == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        // Any other failure takes its page back, so the next scroll asks for that page again.
        if (page > 1)
            page--;
        return false;
    }

    @Override
    public void onRetry() {
        // Hides the retry view first so the reload starts with the list visible.
        ViewHelper.hideRetryView(getChildFragmentManager());
        loadItems(true);
    }

    /** {@link #resetAndLoad() Reset} and reload items with {@link #listParams filter parameters} */
    public void reloadWithFilter() {
        // Matches resetAndLoad except that this call shows the loading indicator.
        page = 1;
        items = null;
        emptyShown = false;
        loadItems(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.provider_filter_btn) {
            // Show user filter window
            String type = getProviderType();
            // Both dialogs receive this fragment, and the one chosen depends on the clicked
            // button's id.
            UserFilterFragment dialog = new UserFilterFragment(this);
            Bundle args = new Bundle();
            args.putString("type", type);
            dialog.setArguments(args);
            dialog.show(requireFragmentManager(), getTag());
        }
        else if (v.getId() == R.id.tag_filter_btn) {
            // Show tag filter window
            String providerId = listParams != null ? listParams.iUser : null;
            String tagType = getTagType();
            TagFilterFragment dialog = new TagFilterFragment(this);
            Bundle args = new Bundle();
            args.putString("providerID", providerId);
            args.putString("tagType", tagType);
            dialog.setArguments(args);
            dialog.show(requireFragmentManager(), getTag());
        }
    }

    @Override
    public void resetAndLoad() {
        // Runs from the swipe gesture, so it loads without the extra progress indicator.
        page = 1;
        items = null;
        emptyShown = false;
        loadItems(false);
    }

    @Override
    public boolean shouldLoad() {
        // The pager asks this before each next-page call; it is false while a fetch runs or after
        // the last page.
        return !loading && !lastPage;
    }

    @Override
    public void loadNextPage() {
        // Setting loading before the fetch stops a quick scroll from asking for the same page
        // twice.
        loading = true;
        // page is incremented before the fetch, so it holds the last requested page until a failure.
        fetchPage(++page, true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving listParams lets onCreate restore the search and filters after the fragment is
        // recreated.
        outState.putParcelable("listParams", listParams);
    }
}
