/*
 * Runs a code-entry quiz in which the stop's answer property defines both the field pattern and
 * the keys on offer. Each key press fills the next slot, and validation is enabled only when every
 * slot is filled. A case-insensitive match starts the answer activity with true. A mismatch starts
 * it with false when defeat is enabled, and otherwise clears the field. Without an answer property
 * the activity is finished and no setup is done, so the views stay unconfigured.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class StopQuizzCodeFragment extends StopQuizzFragment {
    private static final String LOG_TAG = "StopQuizzCodeFragment";

    private static final String PROP_IMAGE = "quizz_question_image";
    private static final String PROP_IMAGE_SCALING = "quizz_question_image_scaling";
    private static final String PROP_ANSWER = "quizz_code_answer";
    private static final String PROP_VALIDATE_TEXT = "quizz_code_validate_text";
    private static final String PROP_VALIDATE_TEXT_COLOR = "quizz_code_validate_text_color";
    private static final String PROP_VALIDATE_BG_COLOR = "quizz_code_validate_bg_color";
    private static final String PROP_FIELD_TEXT_COLOR = "quizz_code_field_text_color";
    private static final String PROP_FIELD_BG_COLOR = "quizz_code_field_bg_color";
    private static final String PROP_EXTRA_KEYS = "quizz_code_extra_keys";
    private static final String PROP_KEY_TEXT_COLOR = "quizz_code_key_text_color";
    private static final String PROP_KEY_BG_COLOR = "quizz_code_key_bg_color";

    private String answerText;
    private CodeField inputField;
    private TextView validateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_quizz_code, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Extract answer text, if any
        answerText = TourMLManager.getInstance().getProperty(mStop, PROP_ANSWER);

        // Stops here so that setupInputField and the others never see a null answerText.
        if (answerText == null) {
            Log.w(LOG_TAG, "No answer text defined in field '" + PROP_ANSWER + "'");
            finishActivity();
            return;
        }

        // The input field is set up before the keyboard and button, because their listeners and
        // updateValidateButton read inputField.
        setupQuestion(view);
        setupInputField(view);
        setupKeyboard(view);
        setupValidateButton(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on resume because restored field text may now fill every slot; without an
        // answer, setup was skipped and there is no button.
        if (validateButton != null) {
            updateValidateButton();
        }
    }

    /**
     * Reads asset and property to load question image and text.
     */
    private void setupQuestion(View view) {
        // Stop title (question)
        OrpheoTextView question = view.findViewById(R.id.stop_quizz_code_question);
        question.setText(this.question);
        question.setTextSize(FontSize.subtitle1);

        // Image
        ImageView imageView = view.findViewById(R.id.stop_quizz_code_image);

        // Scale property
        String scale = TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING);

        // The comparison is case-sensitive: any other value, null included, gives FIT_CENTER.
        if ("CROP".equals(scale)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Image
        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE);

        if (asset == null) {
            // Hide quiz image field
            imageView.setVisibility(View.GONE);
        } else {
            // Load quiz image
            AssetPresenter.INSTANCE.loadBitmapInto(
                    view.getContext(),
                    dataPersistence,
                    asset,
                    imageView
            );
        }
    }

    private void setupInputField(View view) {
        inputField = view.findViewById(R.id.stop_quizz_code_field);
        inputField.setPattern(answerText);

        inputField.setAreaBackgroundColor(TourMLManager.getInstance().getColorProperty(
                mStop,
                PROP_FIELD_BG_COLOR
        ));
        inputField.setTextColor(TourMLManager.getInstance().getColorProperty(
                mStop,
                PROP_FIELD_TEXT_COLOR
        ));
    }

    private void setupKeyboard(View view) {
        CodeKeyboard keyboard = view.findViewById(R.id.stop_quizz_code_keyboard);

        String extraKeys = TourMLManager.getInstance().getProperty(mStop, PROP_EXTRA_KEYS);

        // The keys are the answer plus the optional extra keys, cleaned and sorted. For example,
        // "LE-CHAT" with extras "XA" gives the keys "ACEHLTX".
        keyboard.setKeys(
                sortAndCleanKeys(answerText + (extraKeys != null ? extraKeys : "")),
                TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_BG_COLOR),
                TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_TEXT_COLOR)
        );

        // Each press fills a slot and then re-checks whether the field is complete.
        keyboard.setKeyListener(key -> {
            inputField.appendCharacter(key);
            updateValidateButton();
        });
    }

    private void setupValidateButton(View view) {
        validateButton = view.findViewById(R.id.stop_quizz_code_validate);
        validateButton.setTextSize(FontSize.button.getSize());

        String buttonText = TourMLManager.getInstance().getProperty(mStop, PROP_VALIDATE_TEXT);

        if (buttonText != null) {
            validateButton.setText(buttonText);
        }

        ColorUtils.setBackgroundColor(
                validateButton,
                TourMLManager.getInstance().getColorProperty(mStop, PROP_VALIDATE_BG_COLOR)
        );

        ColorUtils.setTextColor(
                validateButton,
                TourMLManager.getInstance().getColorProperty(mStop, PROP_VALIDATE_TEXT_COLOR)
        );

        ColorUtils.setTextColor(
                validateButton,
                TourMLManager.getInstance().getColorProperty(mStop, PROP_VALIDATE_TEXT_COLOR)
        );

        validateButton.setOnClickListener(v -> {
            // getText includes the fixed characters, so it is compared with the whole answer;
            // ignoring case lets upper-cased slots match an answer written in lower case.
            if (answerText.equalsIgnoreCase(inputField.getText())) {
                startAnswerActivity(true);
            } else if (isDefeatEnabled()) {
                startAnswerActivity(false);
            } else {
                // Clear input field
                inputField.clear();
                updateValidateButton();
            }
        });

        // Sets the starting state; with empty slots the button is disabled unless the pattern has
        // no letters at all.
        updateValidateButton();
    }

    private void updateValidateButton() {
        // Enabled only when every slot is filled; for "A-B" that means getText has length 3. Half
        // alpha marks the disabled state.
        validateButton.setEnabled(inputField.getText().length() == answerText.length());
        validateButton.setAlpha(validateButton.isEnabled() ? 1f : 0.5f);
    }

    /**
     * Clean and sort keys.
     * This is needed because a key can be present into the answer keys and into the extra keys.
     * Also, the keyboard is sorted.
     */
    private static char[] sortAndCleanKeys(String fullKeys) {
        // Fixed characters never get a key, including any that appear in the extra keys.
        for (String spChar : CodeField.SPECIAL_CHARS) {
            fullKeys = fullKeys.replace(spChar, "");
        }

        // Splits into single characters and drops duplicates; a letter that appears in both the
        // answer and the extras gets one key.
        HashSet<String> uniqueKeys = new HashSet<>(Arrays.asList(fullKeys.split("")));

        List<String> sortedKeys = new ArrayList<>(uniqueKeys);
        // Natural String order sorts by character code, so upper-case keys come before lower-case
        // ones. Empty input gives no keys.
        Collections.sort(sortedKeys);

        StringBuilder builder = new StringBuilder();

        for (String key : sortedKeys) {
            builder.append(key);
        }

        return builder.toString().toCharArray();
    }

    @Override
    public int preferredScreenOrientation() {
        // Lets the screen follow the device orientation in every direction the user allows.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
