package com.aldenor.orpheodroidui.stop.map;

/**
 * A position on the map image, in pixels from its top-left corner.
 */
public class XYPosition {
    public double x;
    public double y;

    public XYPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
