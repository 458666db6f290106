package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;

/**
 * Holder with a full-width thumbnail and a text banner that is either at the bottom or stretched
 * over the whole item.
 */
public class FullThumbnailViewHolder extends BaseItemViewHolder {

    public View viewGradient;
    public View layoutBanner;

    public FullThumbnailViewHolder(View itemView) {
        super(itemView);
        viewGradient = itemView.findViewById(R.id.list_item_view_gradient);
        layoutBanner = itemView.findViewById(R.id.list_item_layout_banner);
    }

    @Override
    public void initWith(boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor, ListThumbnailFormat thumbnailFormat) {
        super.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat);

        // The subtitle copies the title gravity so both lines align.
        text.setGravity(this.centerText ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        txtSubtitle.setGravity(text.getGravity());

        // Stretch the banner over the whole item in centered text mode
        if (centerText) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutBanner.getLayoutParams();
            // These rules are added only; a recycled holder keeps them if later initialized
            // without centered text.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutBanner.setLayoutParams(params);
        }
    }

    @Override
    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        super.updateUi(stop, dataPersistence);

        ListThumbnailFormat thumbnailFormat = getThumbnailFormat(stop);

        //  init vignette to fit full width and set scale type
        if (thumbnailFormat == ListThumbnailFormat.FullWidthAutoHeight) {
            vignette.setScaleType(ImageView.ScaleType.FIT_XY);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else if (thumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight) {
            vignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            vignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        text.setVisibility(text.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // Hide banner text container if no text content
        if (text.getVisibility() == View.GONE &&
                txtKeycode.getVisibility() == View.GONE) {
            layoutBanner.setVisibility(View.GONE);
        } else {
            layoutBanner.setVisibility(View.VISIBLE);
        }

        // Apply POI banner color if present
        Integer bgColorProperty = TourMLManager.getInstance().getColorProperty(stop, "poi_banner_color");
        if (bgColorProperty != null) {
            layoutBanner.setBackgroundColor(bgColorProperty);
        } else {
            layoutBanner.setBackgroundColor(itemBGColor);
        }

        updateBackgroundGradientVisibility();
    }

    @Override
    protected int getEstimatedVignetteSize() {
        Display display = ((Activity) itemView.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Uses the screen width, since the thumbnail spans the full item width.
        return size.x;
    }

    @Override
    protected String getKeycode() {
        // In centered mode the keycode moves into the title, so the separate field stays empty.
        return centerText ? "" : super.getKeycode();
    }

    @Override
    protected String getTitle() {
        String title = super.getTitle();
        if (centerText) {
            // Concatenate keycode and title when the centered text option is enabled
            return super.getKeycode() + title;
        }

        return title;
    }

    private ListThumbnailFormat getThumbnailFormat(Stop stop) {
        // Use thumbnail style provided by view component as default
        ListThumbnailFormat thumbnailFormat = this.thumbnailFormat;

        // Check whether TourML provides a thumbnail style as property
        String format = TourMLManager.getInstance().getProperty(stop, "poi_list_thumbnail_type");
        if (!TextUtils.isEmpty(format)) {
            // A property that does not exactly match a constant name keeps the default style.
            try {
                thumbnailFormat = ListThumbnailFormat.valueOf(format);
            } catch (IllegalArgumentException e) {
                thumbnailFormat = this.thumbnailFormat;
            }
        }

        return thumbnailFormat;
    }

    /**
     * Check background color and set visibility for gradient view.
     * If the background color is transparent and the stop is not inactive, a gradient is shown at the bottom of the item to ensure text visibility.
     * Otherwise, the gradient is hidden.
     */
    private void updateBackgroundGradientVisibility() {
        boolean stopViewDeactivated = this.stop != null && this.stop.getView().equalsIgnoreCase("POI Inactive");
        // Uses the component color, not the per-stop banner color.
        if (Color.alpha(itemBGColor) <= 0 && !stopViewDeactivated) {
            // Add gradient to ensure text visibility
            viewGradient.setVisibility(View.VISIBLE);
        } else {
            viewGradient.setVisibility(View.GONE);
        }
    }
}
