package com.aldenor.orpheodroidui.stop.list.base;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that keeps the margin, in pixels, its subclasses put between list items.
 */
public abstract class MarginItemDecoration extends RecyclerView.ItemDecoration {

    protected int itemMarginPx;

    public MarginItemDecoration(int itemMarginPx) {
        this.itemMarginPx = itemMarginPx;
    }
}
