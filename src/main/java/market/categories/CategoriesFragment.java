/*
 * Shows a category tree one level at a time. onSuccess parses the server's tree under a new
 * parentless root Category and makes that root currentCategory. showCategories then lists
 * currentCategory's children and builds a breadcrumb of its ancestors above them.
 * CategoryAdapter's row click moves down a level by setting currentCategory and calling
 * showCategories, and tapping the breadcrumb calls navigateUp. The categories field holds the list
 * the current adapter was given, because row clicks index it by adapter position.
 */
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
import app.home.model.Category;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.util.AppUtils;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;

import app.ui.common.state.view.helper.ViewHelper;
import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesFragment extends BaseListFragment
        implements ApiRequestHandler.ApiCallback, ResponseListener, CategoryAdapter.CategoryClickListener {

    public View levelsView;
    public RecyclerView recyclerView;
    public List<Category> categories;
    public CategoryListener listener;
    /**
     * Node whose children are on screen. It outlives the view, so a recreated view reopens the
     * same level instead of the top.
     */
    public Category currentCategory;

    @Override
    public void resetAndLoad() {
        // A full reload skips the cache, unlike the first load made through
        // loadCategoriesIfNeeded.
        loadCategories(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_categories_list, container, false);

        levelsView = contentView.findViewById(R.id.category_levels_scroller);
        recyclerView = contentView.findViewById(R.id.base_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setupSwipeRefresh(contentView, R.id.swipe_refresh_layout);

        if (!AppUtils.isNetworkConnected(getContext())) {
            showOffline();
        }

        // Reuses categories kept from an earlier view, or requests them.
        loadCategoriesIfNeeded();

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host does not implement CategoryListener, and handleError
        // checks for that.
        try {
            listener = (CategoryListener) context;
        } catch (ClassCastException e) {
            // The host does not implement CategoryListener
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean handleError(int respCode, ApiRequestHandler.ApiResponse response) {
        hideRefreshing();

        // A server error only gets the retry view; the listener is not notified.
        if (response == ApiRequestHandler.ApiResponse.ERROR_SERVER) {
            ViewHelper.showRetryView(getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }

        if (listener != null) {
            listener.onRequestFailed();
        }

        // Returns false only when the fragment has no view to show the empty message in.
        if (getView() != null) {
            getView().findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
            return true;
        }

        return false;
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
        // The spinner is hidden either way, but nothing is parsed or drawn once the fragment is
        // detached.
        if (!isAdded()) return;

        // Each response gets a fresh parentless root, so a reload returns the user to the top
        // level.
        currentCategory = new Category(null);
        try {
            JSONArray categoryArray = response.optJSONArray("categories");
            List<Category> newCategories = Category.parseList(getContext(), currentCategory, categoryArray);
            currentCategory.children = newCategories;
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainActivity.setLoading(this, false);
        showCategories(false);
    }

    public final void navigateUp() {
        currentCategory = currentCategory.parent;
        showCategories(true);
    }

    public void loadCategories(boolean useCache) {
        showRefreshing();

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(1));
        // The whole tree comes in one request, and deeper levels are browsed from the parsed nodes
        // with no further calls.
        params.put("mode", "tree");
        params.put("all", "1");

        ApiRequestHandler lastRequest = new ApiRequest(getContext(), params, 4, this, null);
        lastRequest.execute(BetterActivity.requestTag, useCache, 60);
    }

    public final void showCategories(boolean animateList) {
        // Clear the view first, then add parents again to keep the ordering
        ViewGroup levels = levelsView.findViewById(R.id.category_levels);
        levels.removeAllViews();

        // Add levels from top (parents) to bottom (children)
        if (currentCategory.hasParent()) {
            // Walks up from the current node, stacking each caption until it reaches a node
            // without a parent, so the root's caption is left out; popping then reverses the
            // order. For Root > Books > Novels the pushes are Novels, then Books, and the row
            // reads Books, Novels.
            Category node = currentCategory;
            Stack<String> parentCaptions = new Stack<>();
            while (node.hasParent()) {
                parentCaptions.push(node.caption);
                node = node.parent;
            }
            while (!parentCaptions.empty()) {
                LayoutInflater inflater = getLayoutInflater();
                TextView tv = (TextView) inflater.inflate(R.layout.category_parent_item, null);
                tv.setText(parentCaptions.pop());
                levels.addView(tv);
            }
            // The listener sits on the whole row, so tapping any caption goes up exactly one
            // level.
            levels.setOnClickListener(v -> navigateUp());

            levelsView.setVisibility(View.VISIBLE);
        } else {
            levelsView.setVisibility(View.GONE);
        }

        // display the categories in recycler view
        categories = currentCategory.children;
        // A new adapter per level; its list is also the categories field that row clicks read
        // back.
        recyclerView.setAdapter(new CategoryAdapter(getContext(), categories, this));
        if (animateList) {
            recyclerView.scheduleLayoutAnimation();
        }

        if (categories.size() < 1 && getView() != null) {
            ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.GENERAL);
        }
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getChildFragmentManager());
        loadCategoriesIfNeeded();
    }

    public void loadCategoriesIfNeeded() {
        // categories is null on a first creation, and making it empty sends the call to a load
        // that may use the cache.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        if (categories.size() > 0) {
            showCategories(false);
        } else {
            loadCategories(true);
        }
    }
}
