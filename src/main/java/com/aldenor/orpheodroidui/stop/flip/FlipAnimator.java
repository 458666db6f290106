package com.aldenor.orpheodroidui.stop.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A 3D flip around the vertical axis: the first view turns away and, half way, the second view
 * takes its place and turns in.
 */
public class FlipAnimator extends Animation {

    /**
     * In milliseconds; the first half turns the first view away, the second half turns the second
     * view in.
     */
    private static final long DURATION = 600;

    private final View fromView;
    private final View toView;
    private final float centerX;
    private final float centerY;
    private Camera camera;
    private boolean forward = true;

    public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
        this.fromView = fromView;
        this.toView = toView;
        this.centerX = centerX;
        this.centerY = centerY;
        setDuration(DURATION);
        // The last frame is not kept; at the end the second view stands flat anyway.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Turns the other way round; the flip still goes from the first view to the second.
     */
    public void reverse() {
        forward = false;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Made here, not in the constructor, because initialize runs before the first frame.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // E.g. at 0.25 the first view is turned 45 degrees; at 0.75 the second is at -45, reaching
        // 0 at the end; the sign for the direction is applied after.
        float degrees = 180f * interpolatedTime;
        // Half way the views swap, and the second one turns in from the edge.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The translations on both sides make the turn happen around (centerX, centerY) instead of
        // the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
