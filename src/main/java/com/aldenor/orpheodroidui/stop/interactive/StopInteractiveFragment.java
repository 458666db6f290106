/*
 * Fills a layout with the current stop's title, description and image. onCreateView inflates it.
 * onViewCreated sizes the texts, then returns early when there is no stop, leaving the texts and
 * image as the layout has them. The asset named "image" is looked up in the tour through
 * TourMLManager and handed to AssetPresenter with the fragment's dataPersistence and a callback,
 * so the picture can arrive after the texts. Nothing changes after creation, so refresh, clear,
 * resume and pause are empty.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;

/**
 * The "Poi Interactive" stop in its plainest form: the stop's image, title and description.
 */
public class StopInteractiveFragment extends StopFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_interactive, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.stop_interactive_image);
        OrpheoTextView title = view.findViewById(R.id.stop_interactive_title);
        OrpheoTextView description = view.findViewById(R.id.stop_interactive_description);
        // Sizes are set before the stop check, so they apply even when there is no stop.
        title.setTextSize(FontSize.H6);
        description.setTextSize(FontSize.body1);

        if (mStop == null) {
            return;
        }
        title.setText(mStop.getTitle());
        description.setText(mStop.getDescription());

        // The image shows once the asset is downloaded; a stop without one shows only its texts.
        Asset image = TourMLManager.getInstance().getAsset(mTour, mStop, "image");
        if (image == null) {
            imageView.setVisibility(View.GONE);
        } else {
            AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), image, bitmap -> {
                // A null bitmap leaves the image view with whatever the layout gave it.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public int preferredScreenOrientation() {
        // Any orientation the user's rotation setting allows.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
