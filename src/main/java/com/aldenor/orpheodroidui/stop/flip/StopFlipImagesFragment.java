/*
 * Shows a stop as two images that flip into each other on horizontal swipes, over a themed
 * background and with a sliding-up description panel taken from StopGalleryFragment. onCreateView
 * binds the views. onViewCreated applies the theme, configures the panel, then downloads the
 * stop's assets. When the download completes, the callback loads the stop's background_image asset
 * and reads the gallery images from the tour. It then hides the progress bar and calls
 * initFlipImages on the UI thread. initFlipImages loads both images and attaches swipe listeners
 * that animate the flip and switch the panel description between index 0 and 1.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopGalleryFragment;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.io.File;

public class StopFlipImagesFragment extends StopGalleryFragment {

    /**
     * Containers and layouts.
     */
    private ImageView mBackground;
    /**
     * Visible from view creation until the stop assets finish downloading, and hidden only in the
     * block posted to the UI thread.
     */
    private ProgressBar mProgressBar;

    private ImageView mFlipImage1;
    private ImageView mFlipImage2;
    /**
     * Parent of both flip images. The flip animation is started on this container rather than on
     * either image.
     */
    private RelativeLayout layoutAnimation;

    /**
     * Datas.
     */
    private IDataPersistence dataPersistence;


    /**
     * The method used to inflate the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_flip_images, container, false);

        mBackground = (ImageView) view.findViewById(R.id.stop_flip_images_background_imageview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBarFilpImage);

        slidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.stop_flip_images_sliding_panel);
        slidingContent = (RelativeLayout) view.findViewById(R.id.stop_flip_images_sliding_content);
        slidingContentImage = (ImageView) view.findViewById(R.id.stop_flip_images_sliding_content_image);
        slidingContentScrollView = (ScrollView) view.findViewById(R.id.stop_flip_images_sliding_content_scroll_view);
        slidingContentDescription = (OrpheoTextView) view.findViewById(R.id.stop_flip_images_sliding_content_textview);
        slidingContentDescription.setTextSize(FontSize.body1);

        layoutAnimation = (RelativeLayout) view.findViewById(R.id.stop_flip_images_animation_layout);
        mFlipImage1 = (ImageView) view.findViewById(R.id.stop_flip_images_image_1);
        mFlipImage2 = (ImageView) view.findViewById(R.id.stop_flip_images_image_2);


        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar.setVisibility(View.VISIBLE);
        // Created before any lookup below. The theme background, the asset download and
        // initFlipImages all resolve URIs to local files through this one instance.
        dataPersistence = new DataFilesPersistence(view.getContext());

        // The themed background is optional. Without a URI the layout's own background stays, and
        // a bitmap that fails to decode is only logged.
        if (ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image") != null){
            // Choose the correct background
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source != null) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(view.getContext(), source.getFilePath());
                        if (bmp != null){
                            mBackground.setImageBitmap(bmp);
                        } else {
                            Log.d(getClass().getSimpleName(), "bmp is null");
                        }
                    }
                }
            });
        }

        //Theme implementation
        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color")!=null){
            // Theme colours override the layout defaults only when the theme defines them; a
            // missing key leaves the default in place.
            slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
        }

        if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color")!=null){
            slidingContentDescription.setTextColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
        }
        // The panel overlays the content, and its scroll view can scroll inside it, so a long
        // description can be read while the panel is expanded.
        slidingUpPanelLayout.setOverlayed(true);
        slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
        slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener(){
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The state is read back from the layout rather than from newState. Expanded turns
                // the handle image upside down. Collapsed restores it and scrolls the description
                // back to its top, so the next expansion starts there.
                if (slidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                    slidingContentImage.setRotation(180);
                }
                if (slidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){
                    slidingContentImage.setRotation(0);
                    slidingContentScrollView.scrollTo(0,0);
                }
            }
        });

        // mTour and mStop come from the parent fragment. Only onDownloadedAllAssets does any work
        // once the download ends.
        DownloadManager.getInstance().downloadStopAssets(view.getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {

            }

            @Override
            public void onDownloadedAllAssets() {
                // Matches each of the stop's asset references against the tour's assets by id.
                // Only a reference whose usage is background_image changes the background, using
                // the URI of the asset's first source.
                if (mStop != null && mTour != null && mStop.getAssetRefList() != null) {
                    for (AssetRef assetRef : mStop.getAssetRefList()) {
                        for (Asset asset : mTour.getAssetList()) {
                            if (assetRef.getId().equals(asset.getId())) {
                                // AssetRef found
                                if (assetRef.getUsage().equals("background_image")) {
                                    if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
                                        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                            @Override
                                            public void onSuccessLoadSource(SourceDB source) {
                                                if (source == null){
                                                    return;
                                                }
                                                // On the UI thread: the download calls back on its worker.
                                                mBackground.post(() -> Picasso.get()
                                                        .load(new File(source.getFilePath()))
                                                        .into(mBackground));

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

                // Assigned before the posted block runs, so initFlipImages sees the list for this
                // stop.
                images = TourMLManager.getInstance().getImages(mTour, mStop);

                // Load the images, while the fragment still has its activity.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    mProgressBar.setVisibility(View.GONE);

                    initFlipImages();
                });
            }
        });
    }

    /**
     * Reads images and attaches touch listeners, so it must run on the UI thread after images has
     * been set.
     */
    private void initFlipImages() {
        // Images are only loaded when there are exactly two. With any other count the views keep
        // their layout content, yet the description and swipe listeners are still set up.
        if (images.size() == 2) {
            // Each lookup resolves an image URI to its downloaded file, and Picasso loads that
            // file into its own view. A URI with no stored source leaves that view unchanged.
            dataPersistence.getSourceByUri(images.get(0).uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null){
                        return;
                    }
                    Picasso.get()
                            .load(new File(source.getFilePath()))
                            .into(mFlipImage1);
                }
            });

            dataPersistence.getSourceByUri(images.get(1).uri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null){
                        return;
                    }
                    Picasso.get()
                            .load(new File(source.getFilePath()))
                            .into(mFlipImage2);
                }
            });
        }
        // Starts on description 0, the one the listeners below pair with mFlipImage1.
        updateDescription(0);

        // Swipes on the first image flip to the second and show description 1; a right swipe
        // uses the reversed rotation.
        mFlipImage1.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            public void onSwipeRight() {
                // Init animation
                FlipAnimator animation = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth()/2, mFlipImage2.getHeight()/2);
                // Only right swipes call reverse(); left swipes run the animation as built. Both
                // directions end on description 1.
                animation.reverse();

                // Run animation.
                layoutAnimation.startAnimation(animation);
                updateDescription(1);
            }
            public void onSwipeLeft() {
                // Init animation
                FlipAnimator animation = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth()/2, mFlipImage2.getHeight()/2);

                // Run animation.
                layoutAnimation.startAnimation(animation);
                updateDescription(1);
            }

        });

        // The same pattern applies from the second image back to the first, showing description 0.
        mFlipImage2.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            public void onSwipeRight() {
                // Init animation
                FlipAnimator animation = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth()/2, mFlipImage1.getHeight()/2);
                animation.reverse();

                // Run animation.
                layoutAnimation.startAnimation(animation);
                updateDescription(0);
            }
            public void onSwipeLeft() {
                // Init animation
                FlipAnimator animation = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth()/2, mFlipImage1.getHeight()/2);

                // Run animation.
                layoutAnimation.startAnimation(animation);
                updateDescription(0);
            }
        });
    }

    @Override
    public void clear() {

    }

    @Override
    public void refresh() {
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
