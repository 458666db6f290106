/* Stand-in for the PhotoView library's class of this name (com.github.chrisbanes:PhotoView, served by
 * no registry here): only what this app calls. */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable. It places the image by its scale type, then applies a scale kept
 * between the minimum and maximum scales through the image matrix. When zoomable, a pinch zooms
 * and one finger pans; a fling is reported to the fling listener and a tap clicks the view.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private ImageView imageView;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private float minScale = 1f;
    private float maxScale = 3f;
    private boolean zoomable = true;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnScaleChangedListener onScaleChangeListener;
    private OnSingleFlingListener onSingleFlingListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            scaleType = imageView.getScaleType();
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return PhotoViewAttacher.this.imageView.performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!zoomable || scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return onSingleFlingListener != null && onSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = clamp(scale * detector.getScaleFactor()) / scale;
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                if (onScaleChangeListener != null) {
                    onScaleChangeListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (zoomable) {
            scaleDetector.onTouchEvent(event);
            // While zoomed or pinching, the parent (a pager, a scroll view) must not take the touch.
            ViewParent parent = view.getParent();
            if (parent != null && (event.getPointerCount() > 1 || getScale() > 1f)) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    /**
     * Places the current drawable again by the scale type, at scale 1. FIT_XY, FIT_START and
     * FIT_END are placed like FIT_CENTER.
     */
    public void update() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth() > 0 && viewHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            float scale = Math.min(viewWidth() / width, viewHeight() / height);
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                scale = Math.max(viewWidth() / width, viewHeight() / height);
            } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                scale = Math.min(1f, scale);
            } else if (scaleType == ImageView.ScaleType.CENTER) {
                scale = 1f;
            }
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((viewWidth() - width * scale) / 2f, (viewHeight() - height * scale) / 2f);
        }
        suppMatrix.reset();
        applyMatrix();
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Sets how the image is placed at scale 1. MATRIX is ignored, as the attacher owns the matrix.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType != null && scaleType != ImageView.ScaleType.MATRIX && scaleType != this.scaleType) {
            this.scaleType = scaleType;
            update();
        }
    }

    public boolean isZoomable() {
        return zoomable;
    }

    /**
     * Turning zoom off also returns the image to scale 1.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            suppMatrix.reset();
            applyMatrix();
        }
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Scales the image about the view's centre, kept between the minimum and maximum scales.
     */
    public void setScale(float scale) {
        suppMatrix.setScale(clamp(scale), clamp(scale), imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        applyMatrix();
    }

    public void setMinimumScale(float minimumScale) {
        this.minScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maxScale = maximumScale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener onScaleChangeListener) {
        this.onScaleChangeListener = onScaleChangeListener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
        this.onSingleFlingListener = onSingleFlingListener;
    }

    private float clamp(float scale) {
        return Math.max(minScale, Math.min(maxScale, scale));
    }

    private float viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private float viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    /**
     * Keeps the image over the view (centred along a side where it is smaller than the view), then
     * sets the image matrix.
     */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        if (drawable != null && viewWidth() > 0 && viewHeight() > 0) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            suppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth()), offset(rect.top, rect.bottom, viewHeight()));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        imageView.setImageMatrix(drawMatrix);
    }

    private static float offset(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        return start > 0 ? -start : (end < viewSize ? viewSize - end : 0);
    }
}
