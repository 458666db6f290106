/*
 * A grid layout manager whose span lookup widens the last cell to two spans when the adapter holds
 * an odd number of items, so that cell fills its row alone. The lookup's count is refreshed from
 * the adapter each time RecyclerView reports that its items changed.
 */
package com.aldenor.orpheodroidui.stop.list.grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {
    private GridSpanSizeLookup gridSpanSizeLookup;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        init();
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The lookup starts at zero, which is even, so every cell takes one span until the first
        // onItemsChanged supplies the adapter's real count.
        gridSpanSizeLookup = new GridSpanSizeLookup(0);
        setSpanSizeLookup(gridSpanSizeLookup);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        // An adapter that is not set counts as zero items, which gives every position a single
        // span.
        int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
        gridSpanSizeLookup.setItemCount(itemCount);
    }

    private class GridSpanSizeLookup extends SpanSizeLookup {
        private int itemCount;

        GridSpanSizeLookup(int itemCount) {
            this.itemCount = itemCount;
        }

        @Override
        public int getSpanSize(int position) {
            // Example with five items: the count is odd, so positions 0 to 3 return 1 and position
            // 4 returns 2. With four items, every position returns 1.
            return itemCount % 2 == 0 || position < itemCount - 1 ? 1 : 2;
        }

        void setItemCount(int itemCount) {
            this.itemCount = itemCount;
            // Clears the cached span indices, which were computed from the old count and would
            // otherwise leave the last cell at its old width.
            invalidateSpanIndexCache();
        }
    }

}
