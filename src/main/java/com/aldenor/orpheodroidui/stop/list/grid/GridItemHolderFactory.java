/*
 * Builds grid cells by always asking the parent factory for its full-width holder, whatever view
 * type was requested. It then gives that holder's banner a minimum height taken from a dimension
 * resource.
 */
package com.aldenor.orpheodroidui.stop.list.grid;

import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListAdapter;
import com.aldenor.orpheodroidui.stop.list.ListItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder;

public class GridItemHolderFactory extends ListItemHolderFactory {
    @Override
    public BaseItemViewHolder makeItem(ViewGroup parent, int viewType) {
        // Every cell is a full-thumbnail holder, whatever view type a stop's own
        // poi_list_thumbnail_type asks for.
        FullThumbnailViewHolder itemHolder = (FullThumbnailViewHolder) super.makeItem(parent, ListAdapter.VIEW_TYPE_FULL_WIDTH);
        // If no full-width holder comes back, creation falls back to the parent factory with the
        // original view type, and that cell gets no minimum banner height.
        if (itemHolder == null) {
            return super.makeItem(parent, viewType);
        }

        int minHeightPx = parent.getResources().getDimensionPixelSize(R.dimen.stop_list_full_width_banner_min_height);
        itemHolder.layoutBanner.setMinimumHeight(minHeightPx);

        return itemHolder;
    }
}
