/*
 * GridLayoutManager that sets its column count from the free width divided by a fixed column
 * width. The count is computed on the first layout and then reused.
 */
package com.welmenex.vod.ui.widgets;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutofitLayoutManager extends GridLayoutManager {
    public int columnWidthPx;
    public boolean needsRelayout;
    public boolean spanCountComputed = false;
    public int spanCount;

    public GridAutofitLayoutManager(Context context, int columnWidthDp) {
        // Starts with one span until the first layout knows the real width.
        super(context, 1);

        needsRelayout = true;
        // A width of zero or less falls back to 48 dp.
        if (columnWidthDp <= 0) {
            columnWidthDp = 48;
        }
        // Converts dp to pixels with the screen density; for example, 120 dp at density 2 gives
        // 240 px.
        int columnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                columnWidthDp, context.getResources().getDisplayMetrics());
        if ((columnWidthPx > 0) && (columnWidthPx != this.columnWidthPx)) {
            this.columnWidthPx = columnWidthPx;
            needsRelayout = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler,
                                 RecyclerView.State state) {
        if (this.needsRelayout && this.columnWidthPx > 0) {
            // The count is computed only once, so a later change in width does not change the
            // number of columns.
            if (!spanCountComputed) {
                int totalWidth = 0, padding = 0;
                // Vertical grids divide the width minus left and right padding; horizontal grids
                // use the height minus top and bottom padding.
                if(getOrientation() == RecyclerView.VERTICAL) {
                    totalWidth = getWidth() - getPaddingRight();
                    padding = getPaddingLeft();
                } else {
                    totalWidth = getHeight() - getPaddingTop();
                    padding = getPaddingBottom();
                }
                totalWidth -= padding;
                // For example, 1080 px wide with 20 px padding on each side leaves 1040 px, and
                // 1040 / 240 gives 4 columns; max keeps at least one column.
                spanCount = Math.max(1, totalWidth / this.columnWidthPx);
                spanCountComputed = true;
            }
            setSpanCount(spanCount);
            this.needsRelayout = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
