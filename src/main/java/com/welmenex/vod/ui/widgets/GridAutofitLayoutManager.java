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
        super(context, 1);

        needsRelayout = true;
        if (columnWidthDp <= 0) {
            columnWidthDp = 48;
        }
        int columnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                columnWidthDp, context.getResources().getDisplayMetrics());
        if ((columnWidthPx > 0) && (columnWidthPx != this.columnWidthPx)) {
            this.columnWidthPx = columnWidthPx;
            needsRelayout = true;
        }
    }

    @Override
    public void s0(RecyclerView.s recycler,
                   RecyclerView.w state) {
        if (this.needsRelayout && this.columnWidthPx > 0) {
            if (!spanCountComputed) {
                int totalWidth = 0, childWidth = 0;
                // 1 is the vertical orientation
                if(this.s == 1) {
                    totalWidth = this.q - this.N();
                    childWidth = M();
                } else {
                    totalWidth = this.r - this.O();
                    childWidth = L();
                }
                totalWidth -= childWidth;
                spanCount = Math.max(1, totalWidth / this.columnWidthPx);
                spanCountComputed = true;
            }
            this.N1(spanCount);
            this.needsRelayout = false;
        }
        super.s0(recycler, state);
    }
}
