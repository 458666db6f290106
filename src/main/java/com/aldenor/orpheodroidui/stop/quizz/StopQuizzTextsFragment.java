/*
 * Shows a quiz question with up to four text propositions and an optional question image, styled
 * from theme colors. onCreateView binds the views. onViewCreated styles them, turns green any
 * proposition whose entry in the inherited answers map is true, and collects the proposition texts
 * from the stop's properties into texts. It then starts the stop's asset download, whose callback
 * loads the question image on the UI thread through initializeBitmap and displayImage. Last,
 * initQuizz fills in the texts and click listeners, so texts must be filled before it runs.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.HashMap;

public class StopQuizzTextsFragment extends StopQuizzFragment {
	private ImageView questionImageView;
	private OrpheoTextView textView1, textView2, textView3, textView4;
	private ProgressBar pg;
	/**
	 * Proposition texts keyed "1" to "4", the same keys used in answers and as view tags; a key
	 * with no matching property stays absent.
	 */
	private HashMap<String, String> texts = new HashMap<>();
	/**
	 * Written by the persistence callback in initializeBitmap and read by displayImage; while it
	 * is null, displayImage hides the image view.
	 */
	private Bitmap bitmapQuestion = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stop_quizz_texts, parent, false);
		questionTextView = v.findViewById(R.id.stop_quizz_texts_question);
		questionImageView = v.findViewById(R.id.stop_quizz_texts_question_image);
		textView1 = v.findViewById(R.id.stop_quizz_texts_text1);
		textView2 = v.findViewById(R.id.stop_quizz_texts_text2);
		textView3 = v.findViewById(R.id.stop_quizz_texts_text3);
		textView4 = v.findViewById(R.id.stop_quizz_texts_text4);
		pg = v.findViewById(R.id.stop_quizz_texts_pg);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		questionTextView.setTextSize(FontSize.subtitle1);
		textView1.setTextSize(FontSize.body1);
		textView2.setTextSize(FontSize.body1);
		textView3.setTextSize(FontSize.body1);
		textView4.setTextSize(FontSize.body1);

		int color = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK);
		questionTextView.setTextColor(color);
		textView1.setTextColor(color);
		textView2.setTextColor(color);
		textView3.setTextColor(color);
		textView4.setTextColor(color);

		int colorText = ThemeManager.getInstance().getColor("theme_quizz_proposition_color", Color.WHITE);
		textView1.setBackgroundColor(colorText);
		textView2.setBackgroundColor(colorText);
		textView3.setBackgroundColor(colorText);
		textView4.setBackgroundColor(colorText);

		//Green if good answer
		if(answers != null && !answers.isEmpty()){
			// The null check comes before reading the Boolean, since unboxing a missing entry
			// would throw.
			if(answers.get("1") != null && answers.get("1")){
				animateGreen(textView1);
			}
			if(answers.get("2") != null && answers.get("2")){
				animateGreen(textView2);
			}
			if(answers.get("3") != null && answers.get("3")){
				animateGreen(textView3);
			}
			if(answers.get("4") != null && answers.get("4")){
				animateGreen(textView4);
			}
		}

		LinearLayout layoutPropositions = view.findViewById(R.id.stop_quizz_texts_layout_propositions);
		layoutPropositions.setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", Color.TRANSPARENT));

		pg.setVisibility(View.VISIBLE);
		questionTextView.setMovementMethod(new ScrollingMovementMethod());

		// Property names are matched case-insensitively; if a proposition name appears twice, the
		// later value overwrites the earlier one in texts.
		if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null){
			for(Property property : mStop.getPropertySet().getList()){
				if(property.getName().equalsIgnoreCase("quizz_proposition_text_1")){
					texts.put("1", property.getProperty());
				}else if(property.getName().equalsIgnoreCase("quizz_proposition_text_2")){
					texts.put("2", property.getProperty());
				}else if(property.getName().equalsIgnoreCase("quizz_proposition_text_3")){
					texts.put("3", property.getProperty());
				}else if(property.getName().equalsIgnoreCase("quizz_proposition_text_4")){
					texts.put("4", property.getProperty());
				}
			}
		}
		// Only the image layout is hidden here; the asset download below still runs for the stop's
		// other assets.
		if(TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image") == null){
			view.findViewById(R.id.stop_quizz_texts_question_layout_image).setVisibility(View.GONE);
		}
		DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
			@Override
			public void onStartDownload() {

			}

			@Override
			public void onDownloadedAsset(DownloadAsset downloadAsset) {
				// Any downloaded asset whose usage contains this string is treated as the question
				// image; all other assets are ignored.
				if(downloadAsset.getAssetRef().getUsage().contains("quizz_question_image")){
					// Hops to the UI thread because initializeBitmap ends by touching views, while
					// the fragment still has its activity.
					if(getActivity() != null) getActivity().runOnUiThread(()-> initializeBitmap(downloadAsset.getAsset()));
				}
			}
		});

		// Runs after the property loop, so texts already holds every proposition found.
		initQuizz();
	}

	protected void initializeBitmap(Asset asset){
		// Only the first source of the asset is looked up to build the bitmap.
		if(asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if(source == null){
						return;
					}
					Log.d(getClass().getSimpleName(), "asset.getFilePath() " + source.getFilePath());
					bitmapQuestion = ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath());
				}
			});
		}
		// Hides the progress bar whatever the lookup returned, then shows bitmapQuestion if it has
		// been set.
		displayImage();
	}

	protected void initQuizz(){
		questionTextView.setText(question);

		// A proposition without text keeps its layout text, gets no tag and has no click listener,
		// so it cannot be chosen.
		if(texts.get("1") != null){
			textView1.setText(texts.get("1"));
			// The tag carries the proposition key, "1" to "4", to the inherited
			// onAnswerViewClicked.
			textView1.setTag("1");
			textView1.setOnClickListener(this::onAnswerViewClicked);
		}

		if(texts.get("2") != null){
			textView2.setText(texts.get("2"));
			textView2.setTag("2");
			textView2.setOnClickListener(this::onAnswerViewClicked);
		}

		if(texts.get("3") != null){
			textView3.setText(texts.get("3"));
			textView3.setTag("3");
			textView3.setOnClickListener(this::onAnswerViewClicked);
		}

		if(texts.get("4") != null){
			textView4.setText(texts.get("4"));
			textView4.setTag("4");
			textView4.setOnClickListener(this::onAnswerViewClicked);
		}
	}

	protected void displayImage() {
		this.pg.setVisibility(View.GONE);
		if(bitmapQuestion != null) {
			questionImageView.setImageBitmap(bitmapQuestion);
		} else {
			questionImageView.setVisibility(View.GONE);
		}
	}
}
