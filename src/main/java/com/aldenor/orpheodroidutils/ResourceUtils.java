package com.aldenor.orpheodroidutils;

import android.content.res.ColorStateList;

/**
 * Builds resources for views that show a touch state.
 */
public class ResourceUtils {

    /**
     * Factor applied to the colour for the pressed and focused states.
     */
    private static final float SELECTED_COLOR_FACTOR = 0.8f;

    /**
     * A colour state list that shows a darker shade of the colour while pressed or focused, and
     * the colour itself otherwise.
     */
    public static ColorStateList getSelectableColorStateList(int color) {
        // Each channel becomes 80 %. For example, 0xFF3366CC becomes 0xFF2952A3, and alpha is
        // kept.
        int selectedColor = Color.alterColor(color, SELECTED_COLOR_FACTOR);
        // States match in order and the first match wins. The empty set matches every state, so it
        // must stay last as the default.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        int[] colors = new int[]{selectedColor, selectedColor, color};
        return new ColorStateList(states, colors);
    }
}
