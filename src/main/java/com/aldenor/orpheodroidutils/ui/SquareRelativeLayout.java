package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidutils.R;

/**
 * RelativeLayout forced to a square after measuring. With autoWidth the side comes from the height
 * spec, otherwise from the width spec.
 */
public class SquareRelativeLayout extends RelativeLayout {

    private boolean autoWidth = true;

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray imgview = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout, 0, 0);
		try {

			// Get parameters from XML
			this.autoWidth = imgview.getInt(R.styleable.SquareRelativeLayout_autoSize, 0) == 0;

		} finally {
			imgview.recycle();
		}

	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Children are measured against the original specs before the size is overridden, so their
	    // layout does not account for the square.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    if(this.isInEditMode())
	        return;

        if(autoWidth) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height, height);
        }
        else {
            int width =  View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width);
        }
	}

    public boolean isAutoWidth() {
        return autoWidth;
    }

    /**
     * This takes effect on the next measure pass; no relayout is requested here.
     */
    public void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }
}
