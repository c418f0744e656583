package app.list;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseFragment;

import com.welmenex.amoozaa.R;

import ir.yrajabi.BetterActivity;

/**
 * List fragment base that owns the optional swipe-refresh layout.
 */
public abstract class BaseListFragment extends BaseFragment {

    public SwipeRefreshLayout swipeRefresh;

    /**
     * Setup swipe refresh layout with provided view id.
     * @param resource View id for swipe refresh
     */
    public void setupSwipeRefresh(View view, int resource) {
        // The view must contain this id, or the next line throws NullPointerException.
        swipeRefresh = view.findViewById(resource);
        swipeRefresh.setOnRefreshListener(this::resetAndLoad);
        swipeRefresh.setColorSchemeResources(R.color.theme_accent, R.color.theme_main);
        swipeRefresh.setDistanceToTriggerSync(128);
    }

    /**
     * Disable the swipe action (for non-admins).
     */
    public void disableSwipeRefresh() {
        swipeRefresh.setEnabled(false);
    }

    /**
     * Used to service {@link SwipeRefreshLayout#setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener) setOnRefreshListener} action.
     */
    public abstract void resetAndLoad();

    /**
     * Give user a signal that refreshing has started.
     */
    public void showRefreshing() {
        // No-op when setupSwipeRefresh never ran.
        if (swipeRefresh == null)
            return;

        // Post an action here and set refreshing to true
        new Handler().post(() -> swipeRefresh.setRefreshing(true));
    }

    /**
     * Tells the user that the device is offline.
     */
    public void showOffline() {
        BetterActivity.showToast(getContext(), R.string.toast_no_internet, Toast.LENGTH_SHORT,
                BetterActivity.ToastType.TOAST_WARNING);
    }

    /**
     * Stop refreshing.
     */
    public void hideRefreshing() {
        if (swipeRefresh == null)
            return;

        swipeRefresh.setRefreshing(false);
    }
}
