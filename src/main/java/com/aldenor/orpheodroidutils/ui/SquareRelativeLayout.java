/*
 * Relative layout measured square, with the side taken from the height spec by default. The width
 * spec is used instead when the autoSize attribute is nonzero or setAutoWidth(false) was called.
 * The chosen size is turned into an EXACTLY spec and passed for both dimensions in a second
 * measure pass.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidutils.R;

public class SquareRelativeLayout extends RelativeLayout {

    /**
     * A change through setAutoWidth takes effect at the next measure, since the setter does not
     * request a layout.
     */
    private boolean autoWidth = true;

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout, 0, 0);
		try {

			// Get parameters from XML
			this.autoWidth = attributes.getInt(R.styleable.SquareRelativeLayout_autoSize, 0) == 0;

		} finally {
			attributes.recycle();
		}

	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Measured against the original specs first; outside edit mode it is measured again against
	    // the square, so the children are laid out for the square too.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    if(this.isInEditMode())
	        return;

        if(autoWidth) {
            // EXACTLY fixes both sides for the children: a parent height spec of AT_MOST 400
            // measures the layout as 400x400 whatever its content.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY);
            super.onMeasure(heightSpec, heightSpec);
        }
        else {
            int widthSpec =  View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, widthSpec);
        }
	}

    public boolean isAutoWidth() {
        return autoWidth;
    }

    public void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
