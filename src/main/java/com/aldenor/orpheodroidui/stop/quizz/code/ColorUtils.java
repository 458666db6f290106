/*
 * Color helpers that do nothing for a null color, so callers can pass optional property colors
 * directly.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class ColorUtils {
    public static void setBackgroundColor(View view, Integer color) {
        if (color != null) {
            // From Lollipop on, the color tints the existing background and keeps its shape; on
            // older versions the background is replaced with a flat color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setBackgroundTintList(ColorStateList.valueOf(color));
            } else {
                view.setBackgroundColor(color);
            }
        }
    }

    public static void setTextColor(TextView view, Integer color) {
        if (color != null) {
            view.setTextColor(color);
        }
    }
}
