/*
 * Builds the list item view holder for a view type coming from ListAdapter.getItemViewType.
 * VIEW_TYPE_LEFT_ALIGN gives the left-align layout in a LeftAlignThumbnailViewHolder; any other
 * value gives the full-width layout in a FullThumbnailViewHolder.
 */
package com.aldenor.orpheodroidui.stop.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.FullThumbnailViewHolder;
import com.aldenor.orpheodroidui.stop.list.viewholder.LeftAlignThumbnailViewHolder;

public class ListItemHolderFactory implements BaseItemHolderFactory {

    @Override
    public BaseItemViewHolder makeItem(ViewGroup pParent, int pViewType) {
        BaseItemViewHolder result;

        if(pViewType == ListAdapter.VIEW_TYPE_LEFT_ALIGN){
            // The parent is passed for layout params but not attached, because RecyclerView adds
            // the item view itself.
            View v = LayoutInflater.from(pParent.getContext()).inflate(R.layout.stop_list_item_left_align, pParent, false);
            result = new LeftAlignThumbnailViewHolder(v);
        } else {
            View v = LayoutInflater.from(pParent.getContext()).inflate(R.layout.stop_list_item_full_width, pParent, false);
            result = new FullThumbnailViewHolder(v);
        }

        return result;
    }
}
