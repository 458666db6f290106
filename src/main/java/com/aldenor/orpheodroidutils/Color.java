package com.aldenor.orpheodroidutils;

/**
 * Derives colours from an ARGB colour int: darker or lighter shades, more or less transparent.
 */
public class Color {

    /**
     * Scales the red, green and blue components by the factor, keeping the alpha. A factor below 1
     * darkens the colour, above 1 lightens it; each component is clamped to 0..255.
     */
    public static int alterColor(int color, float factor) {
        // The mask keeps the top byte as 0..255, even though the int is negative whenever alpha is
        // 128 or more.
        int alpha = (color >>> 24) & 0xFF;
        int red = scale((color >> 16) & 0xFF, factor);
        int green = scale((color >> 8) & 0xFF, factor);
        int blue = scale(color & 0xFF, factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Scales the alpha component by the factor, keeping the red, green and blue.
     */
    public static int alterAlpha(int color, float factor) {
        int alpha = scale((color >>> 24) & 0xFF, factor);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static int scale(int component, float factor) {
        // Rounds, then clamps. For example, 200 * 0.8 = 160, and 200 * 1.5 = 300 becomes 255.
        return Math.max(0, Math.min(255, Math.round(component * factor)));
    }
}
