/*
 * A map marker that shows a stop's title as white, centred text on a themed rounded background.
 * The theme supplies text size, fill colour and border colour, and the background is a state-list
 * drawable whose current shape is recoloured in place. setBackgroundSelected switches to a darker
 * or given fill, and updateSize keeps the marker wrapping its text unless that is turned off.
 */
package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.qozix.tileview.markers.MarkerLayout;

/**
 * Represents an auto-zone marker.<br /><br />
 *
 * This marker impacts a marker icon displayed over map in the center of a auto-zone
 * step.<br /><br />
 */

public class MarkerAuto extends Marker {

	/**
	 * Both factors go to Color.alterColor and Color.alterAlpha to derive the selected fill and
	 * border from the theme colours.
	 */
	private static final float selectedColorFactor = 0.7f;
	private static final float selectedAlphaFactor = 0.7f;

	public static final Integer MIN_TEXT_SIZE = 10;

	public static final Integer DEFAULT_TEXT_SIZE = 16;

	public String title;

	private final int themeBackgroundColor;
	private final int borderColor;

	private boolean disableUpdateSize = false;

	public MarkerAuto(Context context) {
		super(context);

		setTransformationMethod(null);
		setEllipsize(null);
		setHorizontallyScrolling(false);

		setGravity(Gravity.CENTER);

		int textSize = DEFAULT_TEXT_SIZE;
		final Integer textSizePref = ThemeManager.getInstance().getProperty("theme_map_marker_text_size");
		// A theme size below MIN_TEXT_SIZE is ignored. Example: a value of 8 falls back to 16 sp,
		// while 12 is used as is.
		if (textSizePref != null && textSizePref >= MIN_TEXT_SIZE) {
			textSize = textSizePref;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		// setPadding takes pixels, but the value comes from the sp number: 16 gives ceil(6.4) = 7
		// px on each side.
		int padding = (int)Math.ceil(textSize * 0.4);
		setPadding(padding,0,padding,0);

		// getTextSize returns pixels after sp conversion, so the minimum box is twice the rendered
		// text height. At a density of 2, 16 sp is 32 px, giving a 64 px square minimum.
		int minWidth = (int)(getTextSize() * 2);
		setMinHeight(minWidth);
		setMinWidth(minWidth);

		setTextColor(android.graphics.Color.WHITE);

		themeBackgroundColor = ThemeManager.getInstance().
								getColor(	"theme_map_marker_bg_color",
																				context.getResources().getColor(R.color.map_poi_bg));

		borderColor = ThemeManager.getInstance().
				getColor("theme_map_marker_border_color", android.graphics.Color.TRANSPARENT);

		// The selector must be set before setBackgroundColor, because the override casts the
		// background to StateListDrawable.
		setBackgroundResource(R.drawable.map_rect_poi_selector);
		setBackgroundColor(themeBackgroundColor);
	}

	public void setTitle(String title) {
		this.title = title;
		setText(title);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Unlike the inherited method, this does not replace the background. It recolours only the
		// shape of the current state and reapplies the themed border stroke.
		StateListDrawable drawable = (StateListDrawable)getBackground();
		GradientDrawable currentShape = (GradientDrawable)drawable.getCurrent();
		currentShape.setColor(color);
		if(getBackground().getCurrent() instanceof GradientDrawable){
			GradientDrawable shape = (GradientDrawable)getBackground().getCurrent();
			int strokeWidth = (int) getResources().getDimension(R.dimen.map_marker_stroke_width);
			shape.setStroke(strokeWidth, borderColor);
			shape.invalidateSelf();
		}
	}

	public void setBackgroundSelected(Integer color) {
		if (color != null) {
			setBackgroundColor(color);
		}
		else if (themeBackgroundColor == android.graphics.Color.BLACK) {
			setBackgroundResource(R.drawable.map_rect_poi_grey);
		}
		else {
			int selectedThemeColor = Color.alterColor(themeBackgroundColor, selectedColorFactor);
			selectedThemeColor = Color.alterAlpha(selectedThemeColor, selectedAlphaFactor);
			setBackgroundColor(selectedThemeColor);
		}
		// This runs after the fill change and overwrites the border that setBackgroundColor just
		// applied with the darkened, translucent selected border.
		if(getBackground().getCurrent() instanceof GradientDrawable) {
			Drawable shape = getBackground().getCurrent();
			int selectedBorderColor = Color.alterColor(borderColor, selectedColorFactor);
			selectedBorderColor = Color.alterAlpha(selectedBorderColor, selectedAlphaFactor);
			int strokeWidth = (int) getResources().getDimension(R.dimen.map_marker_stroke_width);
			((GradientDrawable) shape).setStroke(strokeWidth, selectedBorderColor);
			shape.invalidateSelf();
		}
	}

	@Override
	public void updateSize(float scale) {
		super.updateSize(scale);
		// The scale is still stored by super even when resizing is disabled, so debug circles keep
		// scaling. The cast assumes the marker sits in a MarkerLayout, and null params (not yet
		// attached) are skipped.
		if(!disableUpdateSize){
			MarkerLayout.LayoutParams layoutParams = (MarkerLayout.LayoutParams)getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				setLayoutParams(layoutParams);
			}
		}
	}

	public void setDisableUpdateSize(boolean disableUpdateSize) {
		this.disableUpdateSize = disableUpdateSize;
	}
}
