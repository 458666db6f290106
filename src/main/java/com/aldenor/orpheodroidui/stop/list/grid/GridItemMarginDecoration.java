/*
 * Adds the gaps between cells of a two-column grid on top of the base margins. The column and row
 * are inferred from the adapter position.
 */
package com.aldenor.orpheodroidui.stop.list.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.stop.list.base.MarginItemDecoration;

public class GridItemMarginDecoration extends MarginItemDecoration {

    public GridItemMarginDecoration(int itemMarginPx) {
        super(itemMarginPx);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Odd positions sit in the right column and get a left gap. Position 3 gets both the left
        // and top gaps, while position 0 gets neither.
        if (parent.getChildAdapterPosition(view) % 2 != 0) {
            outRect.left = itemMarginPx;
        }

        if (parent.getChildAdapterPosition(view) > 1) {
            outRect.top = itemMarginPx;
        }
    }
}
