package com.aldenor.orpheodroidui.stop.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.stop.list.base.MarginItemDecoration;

public class ListItemMarginDecoration extends MarginItemDecoration {

    /**
     * Constructor.
     *
     * @param pMargin la taille de la marge à appliquer entre chaque item de la liste, en pixel.
     */
    public ListItemMarginDecoration(int pMargin) {
        super(pMargin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item has no top margin, so the gap goes only between items. An unbound view
        // with position NO_POSITION (-1) still gets a margin.
        if (parent.getChildAdapterPosition(view) == 0)
            return;

        outRect.top = itemMarginPx;
    }
}
