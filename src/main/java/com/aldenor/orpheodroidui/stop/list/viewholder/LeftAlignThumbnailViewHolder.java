/*
 * A row holder with a small side thumbnail, whose whole item background is a state list. The
 * normal state shows the stop's poi_banner_color, or the holder's background color when the stop
 * has none. Pressed, focused and selected states show an altered shade of that color.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;

public class LeftAlignThumbnailViewHolder extends BaseItemViewHolder {

    public LeftAlignThumbnailViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        Integer bgColorProperty = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (bgColorProperty == null) {
            // itemBGColor comes from initWith, so initWith must have run before this bind.
            bgColorProperty = itemBGColor;
        }

        // Derives the shade used for the pressed, focused and selected states from the resolved
        // background color.
        int alterColor = Color.alterColor(bgColorProperty, 0.8f);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(alterColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(alterColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(alterColor));
        // The empty state set matches any state, so it must be added last. StateListDrawable uses
        // the first entry that matches, and putting this one first would hide the feedback shade.
        stateListDrawable.addState(new int[]{}, new ColorDrawable(bgColorProperty));
        // A new drawable is built on every bind, so a recycled row takes the new stop's color.
        itemView.setBackground(stateListDrawable);
    }

    @Override
    protected int getEstimatedVignetteSize() {
        // The thumbnail is resized to a square matching the fixed thumbnail-height dimension
        // rather than the screen width.
        return itemView.getContext().getResources().getDimensionPixelSize(R.dimen.stop_list_left_align_thumbnail_height);
    }
}
