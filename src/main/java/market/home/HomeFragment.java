/*
 * Loads the home screen's sections from the server and shows them in a vertical list through
 * HomeSectionAdapter. onSuccess rebuilds the sections field from the response's blocks, then
 * splices ad placeholders in at the listed positions. The adapter's click handlers read this same
 * sections list back and call openProduct, so the fragment and the adapter share one list.
 */
package market.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.market.product.ProductActivity;
import app.core.vod.api.ApiRequest;
import app.home.model.HomeSection;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.util.AppUtils;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;

import app.ui.common.state.view.helper.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseListFragment
        implements HomeSectionAdapter.HomeSectionListener,
        ApiRequestHandler.ApiCallback, ResponseListener {

    /**
     * Kept across view recreation, so a new view reuses the last result without a request.
     */
    public List<HomeSection> sections;
    public RecyclerView recyclerView;

    @Override
    public void resetAndLoad() {
        loadSections(false);
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);

        recyclerView = contentView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        setupSwipeRefresh(contentView, R.id.swipe_refresh_layout);

        if (!AppUtils.isNetworkConnected(requireContext())) {
            showOffline();
        }

        showSections();

        return contentView;
    }

    public final void showSections() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        // A non-empty list is shown at once; an empty one triggers a load that may use the cache.
        if (sections.size() > 0) {
            recyclerView.setAdapter(new HomeSectionAdapter(getActivity(), sections, this));
        } else {
            loadSections(true);
        }
    }

    @Override
    public boolean handleError(int respCode, ApiRequestHandler.ApiResponse response) {
        hideRefreshing();
        // Every error, whatever its code, ends in the retry view.
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
        return true;
    }

    @Override
    public boolean hasCachedResponse(int respCode) {
        hideRefreshing();
        ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public void onSuccess(int respCode, JSONObject response) {
        hideRefreshing();
        // Parsing is skipped once the fragment is detached, since getContext and the views are
        // then unavailable.
        if (!isAdded()) return;

        try {
            // Cleared first because the list is reused; without this, a refresh would append a
            // second copy of every block.
            sections.clear();
            JSONArray blocks = response.optJSONArray("blocks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject blockData = blocks.getJSONObject(i);
                // Section ids count from 1 in block order.
                HomeSection section = new HomeSection(i + 1);
                section.parse(getContext(), blockData);
                sections.add(section);
            }
            JSONArray ads = response.optJSONArray("ads");
            // Ads go in after all blocks, each at its index in the list as it stands at that
            // moment, so earlier ads shift later ones. With blocks A, B, C and ads [1, 3] the
            // result is A, ad, B, ad, C. An index past the end throws, and the catch below handles
            // it.
            if (ads != null) {
                for (int i = 0; i < ads.length(); i++) {
                    // Insert a placeholder section with id -1 at each ad position
                    sections.add(ads.optInt(i), new HomeSection(-1));
                }
            }

            recyclerView.setAdapter(new HomeSectionAdapter(getActivity(), sections, this));
            MainActivity.setLoading(this, false);

            // The BLOCKS empty message appears when the response gave neither blocks nor ads.
            if (sections.size() < 1 && getView() != null) {
                ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.BLOCKS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed answer shows what was parsed of it, and the retry view.
            recyclerView.setAdapter(new HomeSectionAdapter(getActivity(), sections, this));
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
        }
    }

    public void openProduct(int productId, String productName, String productImage) {
        Intent intent = new Intent(getActivity(), ProductActivity.class);
        // The product id goes in as an int extra, unlike the String category id that
        // CategoryAdapter sends.
        intent.putExtra("productID", productId);
        intent.putExtra("productName", productName);
        intent.putExtra("productThumbImage", productImage);
        startActivity(intent);

        // Register the click event to Firebase Analytics
        Bundle bundle = new Bundle();
        bundle.putString("Target", "Product");
        getAnalytics().logEvent("FeaturedClick", bundle);
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        // Retry shows the kept list if there is one; otherwise it loads with the cache allowed.
        showSections();
    }

    public void loadSections(boolean useCache) {
        showRefreshing();

        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(1));
        params.put("reference", String.valueOf(1));

        ApiRequest lastRequest = new ApiRequest(getActivity(), params, 2, this, null);
        // Uses the activity's class name as the request tag and passes the useCache flag through.
        lastRequest.execute(getActivity().getClass().getName(), useCache, 10);
    }
}
