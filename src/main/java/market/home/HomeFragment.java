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
import com.vod.app.market.data.HomeSection;
import com.vod.app.ui.BaseListFragment;
import com.vod.app.ui.EmptyInfoType;
import com.vod.app.util.NetworkUtils;
import com.vod.net.BaseRequest;
import com.vod.net.ResponseListener;

import g.e.a.c.b.n.e_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the home blocks, inserts ad placeholders and shows them as sections.
 */
public class HomeFragment extends BaseListFragment
        implements HomeSectionAdapter.HomeSectionListener,
        BaseRequest.ApiCallback, ResponseListener {

    public List<HomeSection> sections;
    public RecyclerView recyclerView;

    @Override
    public void refreshData() {
        loadSections(false);
    }

    @SuppressLint("WrongConstant")
    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);

        recyclerView = contentView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        // The vertical orientation constant triggers a lint check that is suppressed above.
        recyclerView.setLayoutManager(new LinearLayoutManager(o(), RecyclerView.VERTICAL, false));
        setupSwipeRefresh(contentView, R.id.swipe_refresh_layout);

        if (!NetworkUtils.isOnline(K0())) {
            showOffline();
        }

        showSections();

        return contentView;
    }

    public final void showSections() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        // Sections kept across view recreation are shown without a request.
        if (sections.size() > 0) {
            recyclerView.setAdapter(new HomeSectionAdapter(o(), sections, this));
        } else {
            loadSections(true);
        }
    }

    @Override
    public boolean onRequestError(int respCode, BaseRequest.ApiResponse response) {
        hideRefreshing();
        e_2.a(s, this, R.id.list_container, false);
        return true;
    }

    @Override
    public boolean onRequestFailed(int respCode) {
        hideRefreshing();
        e_2.a(s, this, R.id.list_container, true);
        return true;
    }

    @Override
    public void onResponse(int respCode, JSONObject response) {
        hideRefreshing();
        if (!T()) return;

        try {
            // Earlier sections are cleared first so a refresh does not append duplicates.
            sections.clear();
            JSONArray blocks = response.optJSONArray("blocks");
            // A response without "blocks" throws here and is caught below, leaving the list empty.
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject blockData = blocks.getJSONObject(i);
                // Section ids start at 1, so -1 stays free to mark ad placeholders.
                HomeSection section = new HomeSection(i + 1);
                section.parse(u(), blockData);
                sections.add(section);
            }
            JSONArray ads = response.optJSONArray("ads");
            if (ads != null) {
                for (int i = 0; i < ads.length(); i++) {
                    // Insert a placeholder section with id -1 at each ad position
                    sections.add(ads.optInt(i), new HomeSection(-1));
                }
            }

            recyclerView.setAdapter(new HomeSectionAdapter(o(), sections, this));
            // Content counts as shown only if at least one section exists.
            MainActivity.setContentShown(this, sections.size() > 0);

            if (sections.size() < 1 && H != null) {
                e_2.k0(H, R.id.list_empty_info, EmptyInfoType.BLOCKS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openProduct(int productId, String productName, String productImage) {
        Intent intent = new Intent(o(), ProductActivity.class);
        intent.putExtra("productID", productId);
        intent.putExtra("productName", productName);
        intent.putExtra("productThumbImage", productImage);
        X0(intent);

        // Register the click event to Firebase Analytics
        Bundle bundle = new Bundle();
        bundle.putString("Target", "Product");
        getAnalytics().logEvent("FeaturedClick", bundle);
    }

    @Override
    public void onRetry() {
        e_2.e0(s);
        showSections();
    }

    public void loadSections(boolean useCache) {
        showRefreshing();

        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(1));
        params.put("reference", String.valueOf(1));

        ApiRequest lastRequest = new ApiRequest(o(), params, 2, this, null);
        // Cached data may be reused for 10, keyed by the activity class name.
        lastRequest.load(o().getClass().getName(), useCache, 10);
    }
}
