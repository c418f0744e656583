/*
 * Shows a paged, endlessly scrolling grid of products fetched with request id 5 and filtered by a
 * ListParams. loadProducts chooses between rebinding a complete list, showing the empty panel or
 * requesting a page; requestProducts turns the params into query values, and onSuccess appends the
 * parsed products to the shared list and notifies the bound adapter. The EndlessRecyclerView pager
 * calls shouldLoad and loadNextPage for further pages, while sorting and pull-to-refresh go
 * through sortProducts to start over at page 1. The fields products, page, loading, allLoaded and
 * empty carry this state between the calls.
 */
package app.market.productlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionMenu;
import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.models.ProductSimple;
import com.welmenex.vod.market.product.ProductActivity;
import com.welmenex.vod.ui.widgets.GridAutofitLayoutManager;

import app.network.ApiRequestHandler.ApiCallback;
import app.network.ApiRequestHandler.ApiResponse;
import app.network.ResponseListener;
import app.util.UrlUtils;
import app.core.vod.api.ApiRequest;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.util.AppUtils;
import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListFragment extends BaseListFragment implements ProductCardsAdapter.ProductClickListener, ApiCallback,
        ResponseListener, EndlessRecyclerView.Pager, View.OnClickListener {

    public EndlessRecyclerView productList;
    public FloatingActionMenu sortMenu;
    public List<ProductSimple> products;

    public ListParams params;
    public Random random;
    /**
     * loading is only set by loadNextPage, so it marks a later page in flight, not the first one;
     * empty is set by showEmptyState and cleared only by sortProducts when a view exists.
     */
    public boolean loading = false, useCache, sortable, empty, allLoaded = false;
    /**
     * perPage is also the size a page must reach for more pages to be asked for.
     */
    public int page, perPage = 24;

    public ProductListFragment() {
    }

    /**
     * The values go into the arguments bundle so the system can rebuild the fragment through the
     * empty constructor and onCreate reads them back.
     */
    public ProductListFragment(ListParams params, boolean sortable, boolean useCache) {
        super();
        Bundle args = new Bundle();
        args.putParcelable("productsParams", params);
        args.putBoolean("productsSortable", sortable);
        args.putBoolean("productsUseCache", useCache);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            params = getArguments().getParcelable("productsParams");
            sortable = getArguments().getBoolean("productsSortable", false);
            // Without any arguments this block is skipped and useCache keeps Java's default false,
            // not true.
            useCache = getArguments().getBoolean("productsUseCache", true);
        }
        // Saved params win over the arguments, so a sort chosen before the fragment was recreated
        // is kept.
        if (savedInstanceState != null) {
            params = savedInstanceState.getParcelable("productsParams");
        }
        page = 1;
        random = new Random();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the params are kept; the product list is rebuilt and page restarts at 1 in
        // onCreate.
        outState.putParcelable("productsParams", params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading waits until onCreateView has set productList, since loadProducts binds the
        // adapter to it.
        loadProducts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
        productList = v.findViewById(R.id.base_list);
        productList.setHasFixedSize(true);
        productList.setLayoutManager(new GridAutofitLayoutManager(getActivity(), getResources().getInteger(R.integer.product_card_width_dips)));
        productList.setPager(this);

        // Without sortable the sort buttons get no listener and sortMenu stays null, which is why
        // its later uses check sortable first.
        if (sortable) {
            v.findViewById(R.id.list_sort_by_date).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_name).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_visits).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_price).setOnClickListener(this);

            sortMenu = v.findViewById(R.id.list_sort_menu);
            sortMenu.setVisibility(View.VISIBLE);
            sortMenu.setClosedOnTouchOutside(true);
        }
        setupSwipeRefresh(v, R.id.swipe_refresh_layout);
        // The offline panel is shown, yet loadProducts still runs from onViewCreated.
        if (!AppUtils.isNetworkConnected(requireContext())) {
            showNoConnection();
        }
        return v;
    }

    public void loadProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        // Cached products are only reused when allLoaded is true, which after a load means the last
        // page was short, i.e. the list is complete.
        if ((products.size() > 0) && allLoaded) {
            bindProductAdapter();
            return;
        }
        // Once an empty answer has been seen no request is made until sortProducts clears the
        // flag.
        if (empty) {
            showEmptyState();
        } else {
            // A list that holds pages goes on with the next page instead of asking for the last
            // one again; with one on its way nothing more is asked for.
            if (products.isEmpty()) requestProducts(page, useCache);
            else if (!loading) loadNextPage();
            // The adapter is bound over the same list object that onSuccess fills, so the response
            // only needs notifyDataSetChanged.
            bindProductAdapter();
        }
    }

    public final void requestProducts(final int page, boolean useCache) {
        showLoading();
        Map<String, String> req = new HashMap<>();
        // With no params nothing is filtered: an empty ListParams is made for later reads such as
        // showEmptyState, and only page and perpage are sent.
        if (params == null) {
            params = new ListParams();
        } else {
            // Each entry of ListParams.keys pairs with the field beside it, so the key order there
            // must match these lines.
            params.putIfNotEmpty(req, ListParams.keys[0], params.inCategories);
            params.putIfNotEmpty(req, ListParams.keys[1], params.outCategories);
            params.putIfNotEmpty(req, ListParams.keys[2], params.inUser);
            params.putIfNotEmpty(req, ListParams.keys[3], params.outUser);
            params.putIfNotEmpty(req, ListParams.keys[4], params.inPersons);
            params.putIfNotEmpty(req, ListParams.keys[5], params.outPersons);
            params.putIfNotEmpty(req, ListParams.keys[6], params.inTags);
            params.putIfNotEmpty(req, ListParams.keys[7], params.outTags);
            params.putIfNotEmpty(req, ListParams.keys[8], params.inSptags);
            params.putIfNotEmpty(req, ListParams.keys[9], params.outSptags);
            params.putIfNotEmpty(req, ListParams.keys[10], params.sort);
            params.putIfNotEmpty(req, ListParams.keys[11], params.bought);
            params.putIfNotEmpty(req, ListParams.keys[12], params.minPrice);
            params.putIfNotEmpty(req, ListParams.keys[13], params.maxPrice);
            params.putIfNotEmpty(req, ListParams.keys[14], params.search);
            params.putIfNotEmpty(req, ListParams.keys[15], params.group);
            params.putIfNotEmpty(req, ListParams.keys[16], params.bookmark);

            // random ordering loads a larger page and bypasses the cache
            String sortBy = params.sort;
            // For example a sort of random gives true, so that request asks for 96 items and skips
            // the cache.
            boolean randomSort = sortBy != null && sortBy.startsWith("random");
            if (randomSort) {
                perPage = 96;
                useCache = false;
            }
        }
        req.put("perpage", String.valueOf(perPage));
        req.put("page", String.valueOf(page));
        // This constructor sends a GET that is not silent; execute gets the activity's request
        // tag, the cache flag and the number 10.
        new ApiRequest(getContext(), req, 5, this, null)
                .execute(BetterActivity.requestTag, useCache, 10);
    }

    public void showNoConnection() {
        showOffline();
    }

    public void showLoading() {
        showRefreshing();
    }

    public void hideLoading() {
        hideRefreshing();
    }

    /**
     * Search takes priority over purchases: with both search and bought set, the search-result
     * panel is shown. Setting empty stops loadProducts from requesting again.
     */
    public final void showEmptyState() {
        EmptyInfoType emptyType = EmptyInfoType.PRODUCTS;
        if (params.search != null) {
            emptyType = EmptyInfoType.SEARCH_RESULT;
        } else if (params.bought != null) {
            emptyType = EmptyInfoType.PURCHASES;
        }
        ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, emptyType);
        empty = true;
        if (sortable) {
            sortMenu.setVisibility(View.GONE);
        }
    }

    public final void bindProductAdapter() {
        // A new adapter is made on each bind; lists filtered by persons get the occupation footer,
        // all others the price footer.
        productList.setAdapter(new ProductCardsAdapter(requireContext(), products, this,
                params.inPersons == null ? ProductCardsAdapter.FooterType.PRODUCT_FOOTER_PRICE : ProductCardsAdapter.FooterType.PRODUCT_FOOTER_OCCUPATION));
    }

    @Override
    public void onProductClick(int productId, String name, String thumb) {
        Intent productIntent = new Intent(getActivity(), ProductActivity.class);
        productIntent.putExtra("productID", productId);
        productIntent.putExtra("productName", name);
        productIntent.putExtra("productThumbImage", thumb);
        startActivity(productIntent);
    }

    @Override
    public void onClick(View v) {
        // An unknown view id leaves sortBy null, so nothing is reloaded but the menu still closes.
        if (!sortable) return;
        String sortBy = null;
        switch (v.getId()) {
            case R.id.list_sort_by_date:
                sortBy = "newer";
                break;
            case R.id.list_sort_by_name:
                sortBy = "title";
                break;
            case R.id.list_sort_by_visits:
                sortBy = "mostvisited";
                break;
            case R.id.list_sort_by_price:
                sortBy = "highprice";
                break;
        }
        if (sortBy != null) {
            sortProducts(sortBy);
        }
        sortMenu.close(true);
    }

    public final void sortProducts(String sortBy) {
        if (params == null) {
            params = new ListParams();
        }
        params.sort = sortBy;
        // Dropping the list makes loadProducts start a fresh list and take the first-page request
        // path.
        products = null;
        page = 1;
        // With no view yet there is no empty panel or menu to reset.
        if (getView() != null) {
            getView().findViewById(R.id.list_empty_info).setVisibility(View.INVISIBLE);
            empty = false;
            if (sortable) {
                sortMenu.setVisibility(View.VISIBLE);
            }
        }
        loadProducts();
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        // Handled like a failure: the retry view is shown with true, the page is rolled back as in
        // handleError, and true is always returned.
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        // A failed next page goes back to the last loaded one, so it is asked for again.
        if (loading && page > 1) page--;
        loading = false;
        hideLoading();
        return true;
    }

    @Override
    public void onSuccess(final int requestId, JSONObject response) {
        // A response that arrives after the fragment is detached is ignored.
        if (isDetached()) return;
        try {
            // A missing products array gives null; the exception it causes below is caught and
            // printed, and the adapter is still notified and loading cleared.
            JSONArray productArr = response.optJSONArray("products");
            for (int i = 0; i < productArr.length(); i++) {
                JSONObject productObj = productArr.getJSONObject(i);
                ProductSimple productSimple = new ProductSimple();
                productSimple.fillFromJson(getContext(), productObj);
                // Each card gets a random color from UrlUtils.materialColors, drawn from the
                // shared Random.
                productSimple.colorRes = UrlUtils.materialColors[random
                        .nextInt(UrlUtils.materialColors.length)];
                products.add(productSimple);
            }
            // True when the page came back short; example: 10 of 24 items gives true, which stops
            // further paging in shouldLoad.
            allLoaded = productArr.length() < perPage;
            // Only a list still empty after adding, that is a first page with no items, shows the
            // empty panel.
            if (products.size() == 0) {
                showEmptyState();
            }
            MainActivity.setLoading(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        productList.getAdapter().notifyDataSetChanged();
        // The layout animation runs for the first page only, so appended pages don't replay it.
        if (page == 1) productList.scheduleLayoutAnimation();
        loading = false;
        hideLoading();
    }

    @Override
    public boolean handleError(final int requestId, ApiResponse error) {
        // As in hasCachedResponse, only a failed later page rolls page back, since loading is
        // false for the first one.
        if (loading && page > 1) page--;
        loading = false;
        hideLoading();
        // Only server errors get the retry view and return true; other errors return false.
        if (error == ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldLoad() {
        // Example: while page 2 is in flight, or after a page of 10 when perPage is 24, the pager
        // gets false.
        return !loading && !allLoaded;
    }

    @Override
    public void resetAndLoad() {
        // A pull starts over in the same order, as a sort does, so after an empty answer too its
        // text goes and the sort menu comes back.
        sortProducts(params.sort);
    }

    @Override
    public void loadNextPage() {
        // Set first so shouldLoad refuses another page until this one answers.
        loading = true;
        // The page number is advanced before the request; a failure takes it back.
        requestProducts(++page, useCache);
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        // Example: page 3 failed and was set back to 2, so with items present loadProducts asks
        // for page 3 again; with no items it asks for the current page.
        loadProducts();
    }
}
