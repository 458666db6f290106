/*
 * Supplies list-adapter rows that each show one bitmap from the given list in an inflated layout
 * holding an image view and a progress bar. getView reuses a recycled layout when one is passed in
 * and sets the bitmap. It hides the progress bar unless the bitmap equals a blank 100x100
 * ARGB_8888 bitmap, then attaches a new PhotoViewAttacher with the optional scale type. Only the
 * progress bar of the most recently bound row is kept in a field, and getProgressBar returns it.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	/*
	 * R.layout.image
	 * R.id.image_imageview
	 * R.id.image_progressbar
	 * */
	
	private LayoutInflater mInflater;
    /**
     * Read live by getCount and getView, so it must hold an entry for every position the list asks
     * for.
     */
    private List<Bitmap> bitmaps;
    /**
     * Null leaves the attacher's own scale type untouched.
     */
    private ImageView.ScaleType scaleType;
    
    /**
     * Overwritten on each getView call, so it refers to the progress bar of whichever row was
     * bound last.
     */
    private ProgressBar progressBar;
    
    public ProgressBar getProgressBar() {
		return progressBar;
	}
    
    public ImageAdapter(Context context, List<Bitmap> bitmaps) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bitmaps = bitmaps;
    }
    
    public ImageAdapter(Context context, List<Bitmap> bitmaps, ImageView.ScaleType scaleType) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bitmaps = bitmaps;
        this.scaleType = scaleType;
    }

    public int getCount() {
        return bitmaps.size();
    }

    /**
     * Returns the boxed position itself, not the bitmap.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final RelativeLayout layout;
        final ImageView image;

        if (convertView == null) {
            layout = (RelativeLayout) mInflater.inflate(R.layout.image, parent, false);
            image = layout.findViewById(R.id.image_imageview);
            progressBar = layout.findViewById(R.id.image_progressbar);
            // The ImageView is cached under its id-keyed tag, so recycled layouts look up only
            // their progress bar.
            layout.setTag(R.id.image_imageview, image);
            
            
        } else {
            layout = (RelativeLayout) convertView;
            image = (ImageView) layout.getTag(R.id.image_imageview);
            progressBar = layout.findViewById(R.id.image_progressbar);
        }


        image.setImageBitmap(bitmaps.get(position));
        
        // A fresh blank bitmap is the placeholder to compare against; sameAs needs equal size,
        // config and pixels, so for example a 200x200 bitmap always counts as loaded and hides the
        // progress bar.
        Bitmap blankBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        if(!bitmaps.get(position).sameAs(blankBitmap)) {
	       	Log.d("ImaAda-","Bitmap not default");
	        progressBar.setVisibility(View.GONE);
        }
        
        
        
        
        // A new attacher is created on every bind, recycled layouts included, and it replaces
        // whatever the layout's untagged tag held before.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(image);
        if(scaleType != null) {
        	mAttacher.setScaleType(scaleType);
        }
        layout.setTag(mAttacher);
        
        return layout;
    }
}
