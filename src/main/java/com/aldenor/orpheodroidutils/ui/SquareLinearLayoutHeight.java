/*
 * Linear layout made square by passing its height spec as both measure specs, so the width follows
 * the height: an EXACTLY 200-pixel height gives a 200x200 layout whatever width the parent
 * offered.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayoutHeight extends LinearLayout {
    public SquareLinearLayoutHeight(Context context) {
        super(context);
    }

    public SquareLinearLayoutHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLinearLayoutHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
