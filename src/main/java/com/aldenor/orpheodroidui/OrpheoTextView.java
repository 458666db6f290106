package com.aldenor.orpheodroidui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.aldenor.orpheodroidutils.ui.FontTextView;

/**
 * The app's text view: a FontTextView whose size can be one of the app's FontSize values.
 */
public class OrpheoTextView extends FontTextView {

    public OrpheoTextView(Context context) {
        super(context);
    }

    public OrpheoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrpheoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextSize(FontSize fontSize) {
        // getSize is already in pixels, so the size is set in PX; the default unit is sp and would
        // apply the font scale a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.getSize());
    }
}
