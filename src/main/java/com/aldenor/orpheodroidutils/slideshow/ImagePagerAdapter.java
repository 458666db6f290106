/*
 * Feeds a ViewPager with one page per bitmap, inflating a layout whose image view is cast to
 * PhotoView. instantiateItem applies the scaling mode, listeners and zoom limits. It shows the
 * bitmap, or leaves the progress bar visible for a null entry, and records the view in an array
 * sized by setBitmaps so resetScaleImage can later bring that page back to scale 1. destroyItem
 * removes the page and walks its view tree clearing background callbacks. Listeners and scaling
 * type are read when a page is instantiated, so later changes affect only pages created
 * afterwards.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.aldenor.orpheodroidutils.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    protected List<Bitmap> bitmaps;
    /**
     * Reassigned for each instantiated page, so it holds the progress bar of the last page
     * created.
     */
    protected ProgressBar progressBar;
    /**
     * Only the value "fit", in any letter case, selects fitting; null or any other string means
     * center crop.
     */
    private String imageScalingType = null;
    protected View.OnClickListener onClickListener;
    protected OnSingleFlingListener onSingleFlingListener;
    protected OnScaleChangedListener onScaleChangedListener;
    /**
     * Indexed by page position and recreated empty whenever setBitmaps receives a non-null list.
     */
    private ImageView[] imageViews;

    public ImagePagerAdapter(List<Bitmap> bitmaps){
        this.setBitmaps(bitmaps);
    }

    public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener){
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
    }

    public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener, OnScaleChangedListener scaleChangedListener){
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
        this.onScaleChangedListener = scaleChangedListener;
    }

    @Override
    public int getCount(){
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        // instantiateItem returns the page's root view as its key, so the key and the view are the
        // same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        View imageLayout = LayoutInflater.from(container.getContext()).inflate(R.layout.image, container, false);
        ImageView imageView = imageLayout.findViewById(R.id.image_imageview);

        boolean center_crop = !"fit".equalsIgnoreCase(imageScalingType);

        ((PhotoView)imageView).setScaleType(center_crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        // Adjusting view bounds in fit mode only lets the view resize to the bitmap's aspect
        // ratio.
        imageView.setAdjustViewBounds(!center_crop);

        ((PhotoView)imageView).setOnSingleFlingListener(onSingleFlingListener);
        ((PhotoView)imageView).setOnClickListener(onClickListener);
        ((PhotoView)imageView).setOnScaleChangeListener(onScaleChangedListener);
        ((PhotoView)imageView).setZoomable( getCount() == 1);

        // Zoom was enabled above only when the list holds exactly one bitmap; resetScaleImage
        // applies the same rule.
        Bitmap bitmap =  bitmaps.get(position);
        if (center_crop && bitmap != null) {
            float w2h_container = ((float)container.getMeasuredWidth()) / ((float)container.getMeasuredHeight());
            float w2h_bitmap = ((float)bitmap.getWidth()) / ((float)bitmap.getHeight());
            // Smaller aspect ratio over the larger, so at most 1: a 1.0 container and a 2.0 bitmap
            // give 1.0 / 2.0 = 0.5, letting the user zoom out from the crop until the whole bitmap
            // fits.
            float min_scale = Math.min(w2h_bitmap, w2h_container) / Math.max(w2h_bitmap, w2h_container);

            ((PhotoView)imageView).getAttacher().setMinimumScale(min_scale);
        }
        ((PhotoView)imageView).getAttacher().setMaximumScale(5);

        progressBar = imageLayout.findViewById(R.id.image_progressbar);

        // A null entry leaves the progress bar showing and the image empty.
        if (bitmaps.get(position) != null) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmaps.get(position));
        }
                        
        container.addView(imageLayout);

        // Positions beyond the array, as when the list grows without a call to setBitmaps, are not
        // recorded, and resetScaleImage then skips them.
        if(imageViews != null && imageViews.length > position)
            imageViews[position] = imageView;

        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        container.removeView(view);

        // Runs after removal and also empties every ViewGroup in the page, so the destroyed page's
        // view tree is dismantled.
        unbindDrawables(view);
    }

    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews, so every level of the tree is processed
            // before its links are dropped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void resetScaleImage (int itemPosition) {
        // Does nothing for positions never instantiated or outside the array.
        if (imageViews != null && imageViews.length > itemPosition && imageViews[itemPosition] != null) {

            ImageView imageView = imageViews[itemPosition];
            if(imageView instanceof PhotoView){
                ((PhotoView) imageView).setScale(1);
                ((PhotoView) imageView).setZoomable( getCount() == 1);
            }
        }
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        // A null list leaves the previous view array in place.
        if(bitmaps != null)
            imageViews = new ImageView[bitmaps.size()];
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
        this.onSingleFlingListener = onSingleFlingListener;
    }

    public void setImageScalingType(String imageScalingType) {
        this.imageScalingType = imageScalingType;
    }

    public String getImageScalingType() {
        return imageScalingType;
    }
}
