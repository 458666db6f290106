/* Stand-in for the PhotoView library's interface of this name (com.github.chrisbanes:PhotoView, served by
 * no registry here): only what this app calls. */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

/**
 * Told when a one-finger fling happens on the image.
 */
public interface OnSingleFlingListener {

    /**
     * @return true when the fling was handled
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
