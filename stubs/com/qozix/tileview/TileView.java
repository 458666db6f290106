/*
 * Stand-in for com.qozix.tileview.TileView (qozix TileView 2.x), which no Maven repository here
 * serves. It keeps only the members this app calls: it lays the map image (added as a child, like
 * the library's down-sample) and a MarkerLayout over an area of the size given to setSize, at
 * scale 1, with no tiles, zoom or pan.
 */
package com.qozix.tileview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.markers.MarkerLayout;

public class TileView extends ViewGroup {

    private final MarkerLayout markerLayout;
    private int baseWidth;
    private int baseHeight;

    public TileView(Context context) {
        super(context);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    /** The size of the map image, in pixels at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public float getScale() {
        return 1f;
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    /** Places a view at (x, y) of the map, shifted by its size times the anchors (-0.5 centres it). */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, (int) x, (int) y, anchorX, anchorY);
    }

    public void moveMarker(View view, double x, double y) {
        markerLayout.moveMarker(view, (int) x, (int) y);
    }

    public void setMarkerTapListener(MarkerLayout.MarkerTapListener markerTapListener) {
        markerLayout.setMarkerTapListener(markerTapListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth = MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(baseHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(resolveSize(baseWidth, widthMeasureSpec), resolveSize(baseHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, baseWidth, baseHeight);
        }
    }
}
