/*
 * Builds a digit keypad in code as a vertical column of four rows: 1 to 9 in three rows of three,
 * then 0 alone. Each key is a TextView whose click sends its digit string to the one listener set
 * with setOnKeyClickedListener, if one is set. All keys are kept in a list, so their text color
 * and background can be restyled together after construction.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric keypad: rows of digit keys that report the digit pressed to one listener.
 */
public class KeyboardView extends LinearLayout {

    private static final String[][] ROWS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"0"}};

    /**
     * Every key in creation order, read by the two styling methods.
     */
    private final List<TextView> keys = new ArrayList<>();
    private OnKeyClickedListener onKeyClickedListener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        for (String[] digits : ROWS) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER);
            // The last row's single key keeps the width of one key in a row of three.
            row.setWeightSum(3);
            for (String digit : digits) {
                TextView key = new TextView(context);
                key.setText(digit);
                key.setGravity(Gravity.CENTER);
                key.setTextSize(28);
                // The lambda captures the key's own digit and reads the listener at click time, so
                // a listener set after construction still gets the clicks.
                key.setOnClickListener(v -> {
                    if (onKeyClickedListener != null) {
                        onKeyClickedListener.onKeyClicked(digit);
                    }
                });
                // Width 0 with weight 1 out of the row's sum of 3 gives each key a third of the
                // row: on a 300 px row, 100 px before margins.
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                // 4 dp on every side, so neighbouring keys are 8 dp apart.
                int margin = (int) (4 * getResources().getDisplayMetrics().density);
                params.setMargins(margin, margin, margin, margin);
                row.addView(key, params);
                keys.add(key);
            }
            // Height 0 with weight 1 gives each of the four rows a quarter of the keypad's height.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setOnKeyClickedListener(OnKeyClickedListener listener) {
        onKeyClickedListener = listener;
    }

    public void setKeyTextColor(int color) {
        for (TextView key : keys) {
            key.setTextColor(color);
        }
    }

    public void setKeyBackgroundColor(int bgColor, int strokeColor) {
        // The 1 dp stroke is cut down to whole pixels: density 2.75 gives 2 px.
        int stroke = (int) (getResources().getDisplayMetrics().density);
        for (TextView key : keys) {
            // Each key gets its own drawable, because one Drawable holds one set of bounds and
            // cannot serve several views at once.
            GradientDrawable background = new GradientDrawable();
            background.setColor(bgColor);
            background.setStroke(stroke, strokeColor);
            key.setBackground(background);
        }
    }

    /**
     * Called with the digit of the key pressed.
     */
    public interface OnKeyClickedListener {
        /**
         * Always one of the strings "0" to "9", taken from ROWS.
         */
        void onKeyClicked(String code);
    }
}
