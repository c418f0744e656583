/*
 * Stand-in for EndlessRecyclerView (com.github.yasevich:endless-recycler-view), which the registry
 * does not serve: a RecyclerView that asks its Pager for the next page when the list is scrolled
 * to its last item.
 */
package com.github.yasevich.endlessrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerView extends RecyclerView {

    public interface Pager {
        boolean shouldLoad();

        void loadNextPage();
    }

    private Pager pager;

    public EndlessRecyclerView(Context context) {
        this(context, null);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                checkEnd();
            }
        });
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    private void checkEnd() {
        LayoutManager layoutManager = getLayoutManager();
        Adapter<?> adapter = getAdapter();
        if (pager == null || adapter == null || !(layoutManager instanceof LinearLayoutManager))
            return;
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (adapter.getItemCount() > 0 && last >= adapter.getItemCount() - 1 && pager.shouldLoad())
            pager.loadNextPage();
    }
}
