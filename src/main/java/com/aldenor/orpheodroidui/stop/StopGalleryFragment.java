package com.aldenor.orpheodroidui.stop;

import android.text.Html;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery stops: the stop's images, with the description of the one shown in a
 * sliding-up panel.
 */
public abstract class StopGalleryFragment extends StopFragment {

    /**
     * Views of the description panel, looked up by the subclass in its onCreateView.
     */
    protected SlidingUpPanelLayout slidingUpPanelLayout;
    protected RelativeLayout slidingContent;
    protected ImageView slidingContentImage;
    protected ScrollView slidingContentScrollView;
    protected OrpheoTextView slidingContentDescription;

    /**
     * The stop's images, in order.
     */
    protected List<Image> images = new ArrayList<>();

    /**
     * Shows in the panel the description of the image at the given position: its description, or
     * else its title, legend and copyright; the panel is hidden when there is none.
     */
    protected void updateDescription(int position) {
        // The panel views are used unchecked, so this must run after the subclass has looked them
        // up; a null list or an out-of-range position leaves the panel as it was.
        if (images == null || position < 0 || position >= images.size()) {
            return;
        }
        Image image = images.get(position);
        String description = "";
        if (image.description != null) {
            description = image.description;
        } else {
            if (image.title != null)
                description = "<b>" + image.title + "</b>";
            if (image.legend != null)
                description += (description.isEmpty() ? "" : "<br />") + "<i>" + image.legend + "</i>";
            if (image.copyright != null)
                description += (description.isEmpty() ? "" : "<br />") + image.copyright;
        }

        if (description.length() > 0) {
            slidingContentDescription.setText(Html.fromHtml(description));
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingContentDescription.setText("");
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
        // A new image's text starts at its top, not where the previous one was scrolled to.
        slidingContentScrollView.scrollTo(0, 0);
    }

    /**
     * Closes the description panel when the stop is paused.
     */
    @Override
    public void pause() {
        // Only an expanded panel is collapsed; a hidden one stays hidden.
        if (slidingUpPanelLayout != null
                && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void resume() {
    }
}
