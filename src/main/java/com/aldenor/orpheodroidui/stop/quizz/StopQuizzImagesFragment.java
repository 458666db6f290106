/*
 * Shows a quiz whose propositions are up to four images. `onCreateView` binds the question view,
 * the four image views and the progress bar. `onViewCreated` styles the question, then looks up
 * each proposition's asset. A proposition with no asset is hidden; one with an asset is made
 * clickable and its bitmap is loaded. A counter shared with the load callbacks hides the progress
 * bar once every started load has answered. Answers already found are shown green again, and rows
 * left with no visible proposition are collapsed.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;

/**
 * Quiz stop whose up to four propositions are the stop's images (asset usages
 * quizz_proposition_image_1 to 4); a proposition is clickable only when its image exists.
 */
public class StopQuizzImagesFragment extends StopQuizzFragment {
	/**
	 * Slot i holds proposition i + 1, matching the asset usages numbered 1 to 4.
	 */
	private final ImageView[] imageViews = new ImageView[4];
	private ProgressBar pg;
	/**
	 * The number of bitmap loads started and not yet answered, counted up in the loop and down in
	 * each callback.
	 */
	private int imagesToLoad = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stop_quizz_images, parent, false);
		questionTextView = v.findViewById(R.id.stop_quizz_images_question);
		imageViews[0] = v.findViewById(R.id.stop_quizz_images_image1);
		imageViews[1] = v.findViewById(R.id.stop_quizz_images_image2);
		imageViews[2] = v.findViewById(R.id.stop_quizz_images_image3);
		imageViews[3] = v.findViewById(R.id.stop_quizz_images_image4);
		pg = v.findViewById(R.id.stop_quizz_images_pg);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		questionTextView.setTextSize(FontSize.subtitle1);
		questionTextView.setTextColor(ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK));
		// Lets a question longer than its view be scrolled within it.
		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		questionTextView.setText(question);

		LinearLayout layoutPropositions = view.findViewById(R.id.stop_quizz_images_layout_propositions);
		layoutPropositions.setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", Color.TRANSPARENT));
		int colorProposition = ThemeManager.getInstance().getColor("theme_quizz_proposition_color", Color.WHITE);

		for (int i = 0; i < imageViews.length; i++) {
			final ImageView imageView = imageViews[i];
			// The index starts at 0 but the propositions start at 1: slot 0 gets "1", which names
			// the asset usage, serves as the view's tag and is the key looked up in `answers`.
			String tag = String.valueOf(i + 1);
			Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_proposition_image_" + tag);
			// A proposition without an image is hidden and can never be chosen.
			if (asset == null) {
				((View) imageView.getParent()).setVisibility(View.GONE);
				continue;
			}
			imageView.setBackgroundColor(colorProposition);
			imageView.setTag(tag);
			// Only propositions with an image get a click listener, so a hidden slot can never
			// answer.
			imageView.setOnClickListener(this::onAnswerViewClicked);

			imagesToLoad++;
			AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), asset, bitmap -> {
				if (bitmap != null) {
					// A failed load leaves the view empty but still counts as answered below.
					imageView.setImageBitmap(bitmap);
				}
				// The progress bar goes once every image has answered.
				imagesToLoad--;
				if (imagesToLoad == 0) {
					pg.setVisibility(View.GONE);
				}
			});

			// Green again after a recreation if this answer was already found
			if (answers != null && answers.get(tag) != null && answers.get(tag)) {
				animateGreen(imageView);
			}
		}
		// When no proposition has an image, no load starts and no callback would ever hide the
		// bar, so it is hidden here.
		if (imagesToLoad == 0) {
			pg.setVisibility(View.GONE);
		}

		// A row whose two propositions are hidden leaves no empty space.
		for (int i = 0; i < layoutPropositions.getChildCount(); i++) {
			// Each child of the propositions layout is taken to be a row holding propositions.
			ViewGroup row = (ViewGroup) layoutPropositions.getChildAt(i);
			boolean empty = true;
			for (int j = 0; j < row.getChildCount(); j++) {
				// One visible proposition is enough to keep the row.
				if (row.getChildAt(j).getVisibility() != View.GONE) {
					empty = false;
				}
			}
			if (empty) {
				row.setVisibility(View.GONE);
			}
		}
	}
}
