package com.aldenor.orpheodroidui.stop.slideshow;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Poi SLIDESHOW" stop: the stop's images, one page each, opened at the page and with the
 * scaling type the caller passes (extras "position" and "EXTRA_OVERRIDE_IMAGE_SCALING_TYPE").
 */
public class StopSlideShowFragment extends StopFragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_OVERRIDE_IMAGE_SCALING_TYPE = "EXTRA_OVERRIDE_IMAGE_SCALING_TYPE";

    private ImageViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_slideshow, container, false);
        viewPager = view.findViewById(R.id.stop_slideshow_viewpager);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mStop == null) {
            return;
        }

        // One page per image; a page shows its progress bar until its bitmap is loaded.
        List<Asset> assets = TourMLManager.getInstance().getAssets(mTour, mStop, "image");
        // Filled with nulls up front so each load sets its own index whatever order the loads
        // finish in; the size always equals the number of images.
        final List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < assets.size(); i++) {
            bitmaps.add(null);
        }
        imagePagerAdapter = new ImagePagerAdapter(bitmaps);

        // The caller's scaling type wins over the stop's own; the default fits the whole image.
        String scalingType = getArguments() != null ? getArguments().getString(ARG_OVERRIDE_IMAGE_SCALING_TYPE) : null;
        if (scalingType == null) {
            scalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        }
        imagePagerAdapter.setImageScalingType(scalingType != null ? scalingType : "fit");

        viewPager.setAdapter(imagePagerAdapter);
        // Only on first creation; after a recreation the position from the arguments is not
        // applied again.
        if (savedInstanceState == null && getArguments() != null) {
            viewPager.setCurrentItem(getArguments().getInt(ARG_POSITION, 0), false);
        }

        for (int i = 0; i < assets.size(); i++) {
            // Copied to a final local for the lambda.
            final int index = i;
            AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), assets.get(i), bitmap -> {
                // A failed load leaves that entry null, so its page keeps the progress bar.
                if (bitmap == null) {
                    return;
                }
                bitmaps.set(index, bitmap);
                // Pages already built keep their old content, so the adapter is set again to
                // rebuild them, on the same page.
                int currentItem = viewPager.getCurrentItem();
                viewPager.setAdapter(imagePagerAdapter);
                viewPager.setCurrentItem(currentItem, false);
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
        // Follows the sensor into any orientation unless the user has locked rotation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
