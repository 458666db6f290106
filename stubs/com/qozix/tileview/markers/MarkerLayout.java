/*
 * Stand-in for com.qozix.tileview.markers.MarkerLayout (qozix TileView 2.x, not served here):
 * the layer of a TileView that places marker views at map positions. Only the members this app
 * calls are kept.
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    private MarkerTapListener markerTapListener;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public View addMarker(View view, int x, int y, Float anchorX, Float anchorY) {
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                x, y, anchorX, anchorY);
        view.setOnClickListener(v -> {
            if (markerTapListener != null) {
                LayoutParams params = (LayoutParams) v.getLayoutParams();
                markerTapListener.onMarkerTap(v, params.x, params.y);
            }
        });
        addView(view, layoutParams);
        return view;
    }

    public void moveMarker(View view, int x, int y) {
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        layoutParams.x = x;
        layoutParams.y = y;
        view.setLayoutParams(layoutParams);
    }

    public void setMarkerTapListener(MarkerTapListener markerTapListener) {
        this.markerTapListener = markerTapListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = params.x + (int) (width * (params.anchorX == null ? -0.5f : params.anchorX));
            int top = params.y + (int) (height * (params.anchorY == null ? -1f : params.anchorY));
            child.layout(left, top, left + width, top + height);
        }
    }

    /** Told when a marker is tapped, with the marker's map position. */
    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public Float anchorX;
        public Float anchorY;

        public LayoutParams(int width, int height, int left, int top, Float anchorX, Float anchorY) {
            super(width, height);
            this.x = left;
            this.y = top;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
