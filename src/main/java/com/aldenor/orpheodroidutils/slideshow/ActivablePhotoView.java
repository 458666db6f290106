/*
 * Wraps a PhotoView so that taps act as clicks until a gesture with two pointers switches zoom on;
 * the constructor starts it unzoomable. While zoom is off, every touch event is consumed without
 * reaching PhotoView, and the stored listener fires on each ACTION_UP. Nothing in this class turns
 * zoom off again, so after the first two-pointer touch, events pass to PhotoView.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * PhotoView whose zoom stays disabled until a two-finger touch; while zoom is disabled,
 * releasing a touch triggers the click listener.
 */
public class ActivablePhotoView extends PhotoView{

	/**
	 * Kept locally because dispatchTouchEvent delivers the click itself instead of relying on the
	 * superclass gesture handling.
	 */
	protected View.OnClickListener mOnClickListener;
	
	public ActivablePhotoView(Context context, AttributeSet attr) {
		super(context, attr);

		setZoomable(false);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		this.mOnClickListener = onClickListener;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// Zoom is enabled before the click check below, so once a second pointer appears, the
		// gesture's later ACTION_UP produces no click.
		if (event.getPointerCount() == 2) {
			if (!this.isZoomable())
				this.setZoomable(true);
		}
		
		if(mOnClickListener != null && !this.isZoomable()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				mOnClickListener.onClick(this);
			}
		}
		
		if (this.isZoomable()) {
			return super.dispatchTouchEvent(event);
		}
		else {
			// Consuming the event here keeps PhotoView from seeing touches while zoom is off.
			return true;
		}
	}
	

	
}
