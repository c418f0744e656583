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

import app.core.network.BaseRequest.ApiCallback;
import app.core.network.BaseRequest.ApiResponse;
import app.core.network.ResponseListener;
import app.core.vod.AppConstants;
import app.core.vod.api.ApiRequest;
import app.core.vod.ui.BaseListFragment;
import app.core.vod.ui.EmptyInfoType;
import app.core.vod.util.NetworkUtils;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged product grid: each page request appends to products, and the endless list asks for more
 * while shouldLoad is true.
 */
public class ProductListFragment extends BaseListFragment implements ProductCardsAdapter.ProductClickListener, ApiCallback,
        ResponseListener, EndlessRecyclerView.Pager, View.OnClickListener {

    public EndlessRecyclerView productList;
    public FloatingActionMenu sortMenu;
    public List<ProductSimple> products;

    public ListParams params;
    public Random random;
    public boolean loading = false, useCache, sortable, empty, hasMore = false;
    public int page, perPage = 24;

    public ProductListFragment() {
    }

    /**
     * Arguments go into the bundle so they survive recreation; the no-argument constructor is what
     * the system uses to restore.
     */
    public ProductListFragment(ListParams params, boolean sortable, boolean useCache) {
        super();
        Bundle args = new Bundle();
        args.putParcelable("productsParams", params);
        args.putBoolean("productsSortable", sortable);
        args.putBoolean("productsUseCache", useCache);
        P0(args);
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
        if (g_4 != null) {
            params = g_4.getParcelable("productsParams");
            sortable = g_4.getBoolean("productsSortable", false);
            // Caching stays on by default when the flag is missing from the arguments.
            useCache = g_4.getBoolean("productsUseCache", true);
        }
        if (savedInstanceState != null) {
            // Saved state wins over the arguments so a sort choice made by the user survives
            // rotation.
            params = savedInstanceState.getParcelable("productsParams");
        }
        page = 1;
        random = new Random();
    }

    @Override
    public void z0(final Bundle outState) {
        outState.putParcelable("productsParams", params);
    }

    @Override
    public void C0(View view, Bundle savedInstanceState) {
        loadProducts();
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
        productList = (EndlessRecyclerView) v.findViewById(R.id.base_list);
        productList.setHasFixedSize(true);
        productList.setLayoutManager(new GridAutofitLayoutManager(o(), E().getInteger(R.integer.product_card_width_dips)));
        productList.setPager(this);

        if (sortable) {
            v.findViewById(R.id.list_sort_by_date).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_name).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_visits).setOnClickListener(this);
            v.findViewById(R.id.list_sort_by_price).setOnClickListener(this);

            sortMenu = (FloatingActionMenu) v.findViewById(R.id.list_sort_menu);
            sortMenu.setVisibility(View.VISIBLE);
            sortMenu.setClosedOnTouchOutside(true);
        }
        setupSwipeRefresh(v, R.id.swipe_refresh_layout);
        if (!NetworkUtils.isOnline(K0())) {
            showNoConnection();
        }
        return v;
    }

    public void loadProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        // Cached products are only reused when hasMore is true, which after a load means the last
        // page was short, i.e. the list is complete.
        if ((products.size() > 0) && hasMore) {
            bindProductAdapter();
            return;
        }
        // Once a load came back empty, reloading shows the empty view again instead of asking the
        // server.
        if (empty) {
            showEmptyState();
        } else {
            requestProducts(page, useCache);
            bindProductAdapter();
        }
    }

    public final void requestProducts(final int page, boolean useCache) {
        showLoading();
        Map<String, String> req = new HashMap<>();
        // With no params the request carries only paging, and a fresh ListParams is kept so later
        // code can read it without a null check.
        if (params == null) {
            params = new ListParams();
        } else {
            params.putParam(req, ListParams.KEYS[0], params.category);
            params.putParam(req, ListParams.KEYS[1], params.subcategory);
            params.putParam(req, ListParams.KEYS[2], params.tag);
            params.putParam(req, ListParams.KEYS[3], params.vitrin);
            params.putParam(req, ListParams.KEYS[4], params.provider);
            params.putParam(req, ListParams.KEYS[5], params.person);
            params.putParam(req, ListParams.KEYS[6], params.personId);
            params.putParam(req, ListParams.KEYS[7], params.customerId);
            params.putParam(req, ListParams.KEYS[8], params.personSearch);
            params.putParam(req, ListParams.KEYS[9], params.favorites);
            params.putParam(req, ListParams.KEYS[10], params.sortBy);
            params.putParam(req, ListParams.KEYS[11], params.purchases);
            params.putParam(req, ListParams.KEYS[12], params.productsSearch);
            params.putParam(req, ListParams.KEYS[13], params.like);
            params.putParam(req, ListParams.KEYS[14], params.searchQuery);
            params.putParam(req, ListParams.KEYS[15], params.lastCreated);
            params.putParam(req, ListParams.KEYS[16], params.randomId);

            // random ordering loads a larger page and bypasses the cache
            String sortBy = params.sortBy;
            boolean likingRandom = sortBy != null && sortBy.startsWith("random");
            if (likingRandom) {
                // This sets the field, so once a random sort has been used every later page also
                // asks for 96 items.
                perPage = 96;
                useCache = false;
            }
        }
        // Example: page 3 with the default size sends perpage=24 and page=3.
        req.put("perpage", String.valueOf(perPage));
        req.put("page", String.valueOf(page));
        new ApiRequest(u(), req, 5, this, null)
                .send(BetterActivity.REQUEST_TAG, useCache, 10);
    }

    public final void showEmptyState() {
        EmptyInfoType emptyType = EmptyInfoType.PRODUCTS;
        // A search query takes priority over purchases when both are set.
        if (params.searchQuery != null) {
            emptyType = EmptyInfoType.SEARCH_RESULT;
        } else if (params.purchases != null) {
            emptyType = EmptyInfoType.PURCHASES;
        }
        g.e.a.c.b.n.e_2.k0(H, R.id.list_empty_info, emptyType);
        empty = true;
        if (sortable) {
            // sortMenu is assigned only when sortable, so this guard keeps it from being
            // dereferenced as null.
            sortMenu.setVisibility(View.GONE);
        }
    }

    public final void bindProductAdapter() {
        productList.setAdapter(new ProductCardsAdapter(K0(), products, this,
                params.provider == null ? ProductCardsAdapter.FooterType.PRODUCT_FOOTER_PRICE : ProductCardsAdapter.FooterType.PRODUCT_FOOTER_OCCUPATION));
    }

    @Override
    public void onProductClick(int _id, String name, String thumb) {
        Intent productImagesIntent = new Intent(o(), ProductActivity.class);
        productImagesIntent.putExtra("productID", _id);
        productImagesIntent.putExtra("productName", name);
        productImagesIntent.putExtra("productThumbImage", thumb);
        X0(productImagesIntent);
    }

    @Override
    public void onClick(View v) {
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
        sortMenu.a(true);
    }

    public final void sortProducts(String sortBy) {
        if (params == null) {
            params = new ListParams();
        }
        params.sortBy = sortBy;
        // Dropping the list makes loadProducts start over from page 1 with a new request.
        products = null;
        page = 1;
        // H is the fragment's view; with no view yet there is no empty panel or menu to reset.
        if (H != null) {
            H.findViewById(R.id.list_empty_info).setVisibility(View.INVISIBLE);
            empty = false;
            if (sortable) {
                sortMenu.setVisibility(View.VISIBLE);
            }
        }
        loadProducts();
    }

    @Override
    public boolean onRetry(int errorCode) {
        g.e.a.c.b.n.e_2.a(s, this, R.id.list_container, true);
        loading = false;
        hideLoading();
        return true;
    }

    @Override
    public void onProductsLoaded(final int errorCode, JSONObject response) {
        if ( A) return;
        try {
            JSONArray productArr = response.optJSONArray("products");
            for (int i = 0; i < productArr.length(); i++) {
                JSONObject productObj = productArr.getJSONObject(i);
                ProductSimple productSimple = new ProductSimple();
                productSimple.parse(u(), productObj);
                productSimple.color = AppConstants.CARD_COLORS[random
                        .nextInt(AppConstants.CARD_COLORS.length - 1)];
                products.add(productSimple);
            }
            // Despite the name, true means the page came back short; example: 10 of 24 items gives
            // true, which stops further paging in shouldLoad.
            hasMore = productArr.length() < perPage;
            if (products.size() == 0) {
                showEmptyState();
            }
            MainActivity.setLoading(this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        productList.getAdapter().b_3.b();
        // The entry animation plays only for the first page, not when later pages are appended.
        if (page == 1) productList.scheduleLayoutAnimation();
        loading = false;
        hideLoading();
    }

    @Override
    public boolean onProductsError(final int errorCode, ApiResponse error) {
        loading = false;
        hideLoading();
        // Only server errors show the retry panel and count as handled; other errors return false.
        if (error == ApiResponse.ERROR_SERVER) {
            g.e.a.c.b.n.e_2.a(s, this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldLoad() {
        return !loading && !hasMore;
    }

    @Override
    public void resetAndReload() {
        page = 1;
        products = null;
        loadProducts();
    }

    @Override
    public void loadNextPage() {
        loading = true;
        // The page number is advanced before the request, so a failed request is not retried for
        // the same page.
        requestProducts(++page, useCache);
    }

    @Override
    public void onRefresh() {
        // Refresh reuses the existing list; without a reset, a full list is only rebound and not
        // fetched again.
        g.e.a.c.b.n.e_2.e0(s);
        loadProducts();
    }
}
