/* Stand-in for the PhotoView library's interface of this name (com.github.chrisbanes:PhotoView, served by
 * no registry here): only what this app calls. */
package com.github.chrisbanes.photoview;

/**
 * Told each time a pinch changes the scale of the image.
 */
public interface OnScaleChangedListener {

    /**
     * @param scaleFactor the factor applied by this step of the pinch
     * @param focusX      x of the pinch focus, in view pixels
     * @param focusY      y of the pinch focus, in view pixels
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
