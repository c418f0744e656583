package market.categories;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import app.core.vod.api.ApiRequest;
import com.vod.app.market.data.Category;
import com.vod.app.ui.BaseListFragment;
import com.vod.app.ui.EmptyInfoType;
import com.vod.app.util.NetworkUtils;
import com.vod.net.BaseRequest;
import com.vod.net.ResponseListener;

import g.e.a.c.b.n.e_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the category tree one level at a time, with a breadcrumb of parent captions above the
 * list.
 */
public class CategoriesFragment extends BaseListFragment
        implements BaseRequest.ApiCallback, ResponseListener, CategoryAdapter.CategoryClickListener {

    public View levelsView;
    public RecyclerView recyclerView;
    public List<Category> categories;
    public CategoryListener listener;
    public Category currentCategory;

    @Override
    public void refreshData() {
        loadCategories(false);
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_categories_list, container, false);

        levelsView = contentView.findViewById(R.id.category_levels_scroller);
        recyclerView = contentView.findViewById(R.id.base_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(u()));
        setupSwipeRefresh(contentView, R.id.swipe_refresh_layout);

        if (!NetworkUtils.isOnline(u())) {
            showOffline();
        }

        // Reuses categories already held across view recreation and only requests them when the
        // list is empty.
        loadCategoriesIfNeeded();

        return contentView;
    }

    @Override
    public void b0(Context context) {
        super.b0(context);
        try {
            // A host that does not implement the interface leaves the listener null, and error
            // callbacks skip it.
            listener = (CategoryListener) context;
        } catch (ClassCastException e) {
            // The host does not implement CategoryListener
        }
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
    }

    @Override
    public boolean onRequestError(int respCode, BaseRequest.ApiResponse response) {
        hideRefreshing();

        // Server errors get the retry screen and skip the listener and the empty view.
        if (response == BaseRequest.ApiResponse.ERROR_SERVER) {
            e_2.a(s, this, R.id.list_container, false);
            return true;
        }

        if (listener != null) {
            listener.onRequestFailed();
        }

        if (H != null) {
            H.findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
            return true;
        }

        return false;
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
        // Drops responses that arrive after the fragment is no longer attached.
        if (!T()) return;

        // A new root with no parent replaces any level the user had opened, so a refresh returns
        // to the top.
        currentCategory = new Category(null);
        try {
            JSONArray uncategorized = response.optJSONArray("categories");
            List<Category> newCategories = Category.fromJsonArray(u(), currentCategory, uncategorized);
            currentCategory.children = newCategories;
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainActivity.setContentShown(this, false);
        showCategories(false);
    }

    public final void navigateUp() {
        // Only reached from the breadcrumb, which exists only when a parent exists, so parent is
        // not null here.
        currentCategory = currentCategory.parent;
        showCategories(true);
    }

    public void loadCategories(boolean useCache) {
        showRefreshing();

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(1));
        params.put("mode", "tree");
        params.put("all", "1");

        BaseRequest lastRequest = new ApiRequest(u(), params, 4, this, null);
        // The request is tagged with the host activity's tag, and cached data may be reused for
        // 60.
        lastRequest.load(getBetterActivity().TAG, useCache, 60);
    }

    public final void showCategories(boolean animateList) {
        // Clear the view first, then add parents again to keep the ordering
        ViewGroup levels = levelsView.findViewById(R.id.category_levels);
        levels.removeAllViews();

        // Add levels from top (parents) to bottom (children)
        if (currentCategory.hasParent()) {
            Category node = currentCategory;
            // The walk collects captions child first; the stack reverses them so the root caption
            // is added first.
            Stack<String> parentCaptions = new Stack<>();
            while (node.hasParent()) {
                parentCaptions.push(node.caption);
                node = node.parent;
            }
            while (!parentCaptions.empty()) {
                // Falls back to creating an inflater when none is cached yet.
                LayoutInflater inflater = P == null ? G0(null) : P;
                TextView tv = (TextView) inflater.inflate(R.layout.category_parent_item, null);
                tv.setText(parentCaptions.pop());
                levels.addView(tv);
            }
            // A tap anywhere on the breadcrumb goes up exactly one level, whichever caption was
            // touched.
            levels.setOnClickListener(v -> navigateUp());

            levelsView.setVisibility(View.VISIBLE);
        } else {
            levelsView.setVisibility(View.GONE);
        }

        // display the categories in recycler view
        categories = currentCategory.children;
        // A new adapter is built per level, so the list always matches the current node's
        // children.
        recyclerView.setAdapter(new CategoryAdapter(u(), categories, this));
        if (animateList) {
            recyclerView.scheduleLayoutAnimation();
        }

        // The empty view is only shown when the root view still exists.
        if (categories.size() < 1 && H != null) {
            e_2.k0(H, R.id.list_empty_info, EmptyInfoType.GENERAL);
        }
    }

    @Override
    public void onRetry() {
        e_2.e0(s);
        // Cached categories are shown again without a network call.
        loadCategoriesIfNeeded();
    }

    public void loadCategoriesIfNeeded() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        // A size check, not a null check, decides whether to load, so an empty result loads again
        // on retry.
        if (categories.size() > 0) {
            showCategories(false);
        } else {
            loadCategories(true);
        }
    }
}
