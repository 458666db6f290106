package com.aldenor.orpheodroidui;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * The app's text sizes (a Material type scale), in scaled pixels.
 */
public enum FontSize {
    H3(48),
    H5(24),
    H6(20),
    subtitle1(16),
    subtitle2(14),
    body1(16),
    button(14),
    caption(12);

    private final float sp;

    FontSize(float sp) {
        this.sp = sp;
    }

    /**
     * @return the size in pixels on this device
     */
    public float getSize() {
        // Uses the system display metrics, including the user's font scale; e.g. body1 at 16 sp
        // with density 2 and scale 1 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}
