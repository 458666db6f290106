/*
 * Text view that, at construction, swaps its typeface for a font loaded from the assets folder
 * "fonts/". It picks the bold or regular font name from string resources according to the current
 * typeface's style. Each loaded typeface is cached in a static field and shared by all instances
 * for the life of the process. If the name resource is empty nothing changes; if loading fails,
 * the typeface of the view that tried is cached instead and reused by later views.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldenor.orpheodroidutils.R;

public class FontTextView extends AppCompatTextView
{
	private static Typeface defaultFont;
	private static Typeface defaultBoldFont;
	
	public FontTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	public FontTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public FontTextView(Context context) 
	{
		super(context);
		init();
	}

	private void init() {
		
		// Skip in the layout editor
		if(this.isInEditMode())
			return;

		// Only a style of exactly BOLD takes the bold path; BOLD_ITALIC or a null typeface go to
		// the regular font.
		if (this.getTypeface() != null && this.getTypeface().getStyle() == Typeface.BOLD)
			setDefaultBoldFont();
		else
			setDefaultFont();
	}
	
	private void setDefaultBoldFont() {
		
		if (defaultBoldFont == null) {
			
			// Get bold font name from resources
			String boldFontName = getResources().getString(R.string.default_asset_font_bold_name);
		    
			if(TextUtils.isEmpty(boldFontName))
				return;
			
		    defaultBoldFont = fontFromAsset("fonts/" + boldFontName);

		    // Fall back to the current typeface if the asset could not be loaded
		    if (defaultBoldFont == null)
			    defaultBoldFont = this.getTypeface();
		}
		
		if (defaultBoldFont != null) {
			// Passing the current style lets setTypeface synthesize bold or italic if the loaded
			// font lacks it.
			this.setTypeface(defaultBoldFont, this.getTypeface().getStyle());
		}
	}

	private void setDefaultFont() {
		
		if (defaultFont == null) {

			// Get font name from resources
			String fontName = getResources().getString(R.string.default_asset_font_name);
			
			if(TextUtils.isEmpty(fontName))
				return;

			defaultFont = fontFromAsset("fonts/" + fontName);

			// Fall back to the current typeface if the asset could not be loaded
			if (defaultFont == null)
				defaultFont = this.getTypeface();
		}
		
		// A null current typeface leaves the text unchanged here, even with a cached font.
		if (defaultFont != null && this.getTypeface() != null) {
			this.setTypeface(defaultFont, this.getTypeface().getStyle());
		}
    }

    private Typeface fontFromAsset(String assetFontName) {

		Typeface font;
		try {
			// Any exception from createFromAsset, such as a missing file, turns into null.
			font = Typeface.createFromAsset(getContext().getAssets(), assetFontName);

		} catch (Exception e) {
			font = null;
		}
		
		return font;
	}
}
