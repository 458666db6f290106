/*
 * Image view forced square after normal measuring. By default the side equals the size in the
 * height spec; when the autoSize attribute is set to any nonzero value, it equals the size in the
 * width spec. In the layout editor the regular measurement is kept.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.aldenor.orpheodroidutils.R;

public class SquareImageView extends AppCompatImageView {

    /**
     * True means the side follows the height; instances built from code alone keep this default.
     */
    private boolean autoWidth = true;

	public SquareImageView (Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {

		super(context, attrs);

		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareImageView, 0, 0);
		try {

			// Get parameters from XML
			this.autoWidth = attributes.getInt(R.styleable.SquareImageView_autoSize, 0) == 0;

		} finally {
			attributes.recycle();
		}
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if(this.isInEditMode())
		    return;

        if(autoWidth) {
		    // Takes the spec's size whatever its mode, so an AT_MOST height contributes its upper
		    // bound rather than the content height.
		    int height = View.MeasureSpec.getSize(heightMeasureSpec);
		    setMeasuredDimension(height, height);
        }
        else {
            int width =  View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width);
        }
	}

}
