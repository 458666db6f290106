/*
 * Shows a numeric keypad where the visitor types a keycode, then opens the tour stop whose
 * "keycode_keyboard" property holds that number. onCreateView binds the views, and onViewCreated
 * applies theme colors, the background image and the instruction text, then wires the key, erase
 * and OK listeners. The text of txtDisplay is the only input buffer: key presses append to it,
 * erase trims it, and OK reads it and clears it. OK parses the text as a long and either toggles
 * speaker output (code 9999 in visioguide mode) or searches mTour's stops in playCode. A match is
 * opened through the host activity and logged to Firebase Analytics; otherwise an alert dialog is
 * shown.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopKeyboardFragment extends StopFragment {

    /**
     * Per-instance logger; only toggleForceSpeakerByForcingKeyboard writes to it.
     */
    protected Logger LOG = LoggerFactory.getLogger(StopKeyboardFragment.class);

    protected ViewGroup mLayout;
    /**
     * Holds the code being typed; onKeyClicked, onEraseClicked and onPlayClicked all read and
     * rewrite its text, so it is the keypad's state.
     */
    protected OrpheoTextView txtDisplay;
    protected KeyboardView keyboardView;
    protected RelativeLayout codeLayout;


    public StopKeyboardFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater. inflate(R.layout.stop_keyboard, container, false);

        mLayout = view.findViewById(R.id.stop_keyboard_layout);
        txtDisplay = view.findViewById(R.id.stop_keyboard_layout_text);
        keyboardView = view.findViewById(R.id.stop_keyboard_view);
        codeLayout = view.findViewById(R.id.stop_keyboard_layout_text_layout);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init Typeface & Background
        txtDisplay.setTextSize(FontSize.H3);
        // Starts with an empty buffer so the first key press begins a new code.
        txtDisplay.setText("");

        try {

            // If the digit font asset is missing or unreadable, the exception is swallowed and the
            // view keeps its default typeface.
            Typeface mTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/digit.ttf");
            txtDisplay.setTypeface(mTypeface);

        } catch (Exception e) {

            // -> Without New Font

        }

        // Keycode :: Erase
        ImageView eraseIV = view.findViewById(R.id.stop_keyboard_layout_keycode_c);
        eraseIV.setOnClickListener(this::onEraseClicked);

        // Keycode :: OK
        View okView = view.findViewById(R.id.stop_keyboard_layout_container_ok);
        okView.setOnClickListener(this::onPlayClicked);


        // Background Image
        ImageView backgroundIV = view.findViewById(R.id.stop_keyboard_background_imageview);

        DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(view.getContext());

        // Only a theme that defines a keyboard background asset triggers the load. The result
        // arrives in the handler callback; a null source or an undecodable bitmap leaves the image
        // view as it was inflated.
        if (ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image") != null)
        {
            dataFilesPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB)
                {
                    if (sourceDB == null)
                        return;

                    Bitmap bmp = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());

                    if (bmp != null)
                        backgroundIV.setImageBitmap(bmp);
                }
            });
        }


        // Theme :: Background Color
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color", Color.WHITE));

        // Theme :: Keyboard Code Color (+ Erase ImageView)
        int themeCodeColor = ThemeManager.getInstance().getColor("theme_keyboard_code_color", Color.BLACK);
        txtDisplay.setTextColor(themeCodeColor);
        // The erase icon is tinted with the same color as the code text, so the two always match.
        ImageViewCompat.setImageTintList(eraseIV, ResourceUtils.getSelectableColorStateList(themeCodeColor));

        // Theme :: Keyboard Code Background Container Color
        codeLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_code", Color.TRANSPARENT));

        // -> Theme :: Keyboard OK Button
        View mKeyboardOKButton = view.findViewById(R.id.stop_keyboard_layout_keycode_ok);
        mKeyboardOKButton.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_ok_button", Color.TRANSPARENT));

        int themeOkTextColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_ok_button", Color.BLACK);

        // Only a text view can take text color and size; any other view type used for the OK key
        // gets just the background color set above.
        if (mKeyboardOKButton instanceof OrpheoTextView)
        {
            OrpheoTextView mOKTxt = (OrpheoTextView)mKeyboardOKButton;
            mOKTxt.setTextColor(themeOkTextColor);
            mOKTxt.setTextSize(FontSize.H5);
        }


        // Keyboard Description
        OrpheoTextView keyboardDescriptionView = view.findViewById(R.id.stop_keyboard_txt_description);

        // When this stop property is set, the description view is left exactly as inflated, with
        // no text, size or visibility change.
        boolean isDisabledDescription = TourMLManager.getInstance().isProperty(mStop, "keyboard_instruction_disabled");

        // -> Si affichage Description par défaut
        if (!isDisabledDescription)
        {
            keyboardDescriptionView.setTextSize(FontSize.body1);

            // Personnalisation de la description directement dans le Stop Keyboard
            String description = TourMLManager.getInstance().getProperty(mStop, "keyboard_instruction_text");

            // A per-stop instruction text takes precedence; otherwise the default-locale
            // translation is used. If both are empty, the view keeps its inflated visibility.
            if (TextUtils.isEmpty(description))
                description = TranslationManager.getInstance().getTranslationForDefaultLocale(view.getContext(), "stop_keyboard_default_instruction");

            if (!TextUtils.isEmpty(description))
            {
                keyboardDescriptionView.setText(description);
                keyboardDescriptionView.setVisibility(View.VISIBLE);

                // An optional color override; null keeps the view's current text color.
                Integer descriptionColor = TourMLManager.getInstance().getColorProperty(mStop, "keyboard_instruction_text_color");

                if (descriptionColor != null)
                    keyboardDescriptionView.setTextColor(descriptionColor);
            }
        }


        // Keyboard View - Listener
        keyboardView.setOnKeyClickedListener(code -> this.onKeyClicked(code));

        // Theme :: Keys Colors
        int themeTextColorNumbers = ThemeManager.getInstance().getColor("theme_keyboard_text_color_numbers", Color.BLACK);
        keyboardView.setKeyTextColor(themeTextColorNumbers);

        int themeBgColorNumbers = ThemeManager.getInstance().getColor("theme_keyboard_bg_color_numbers", Color.WHITE);
        int themeStrokeColorNumbers = ThemeManager.getInstance().getColor("theme_keyboard_stroke_bg_color_numbers", Color.TRANSPARENT);
        keyboardView.setKeyBackgroundColor(themeBgColorNumbers, themeStrokeColorNumbers);

    }

    @Override
    public int preferredScreenOrientation() {
        // Lets the screen follow the user's rotation setting in every direction.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void refresh() {

        updateActionBar();

        // Redraws only when the fragment is attached (getResources needs a host) and the resource
        // flag is on. Posting with zero delay runs requestLayout after the current message instead
        // of during refresh.
        if(isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout))
            if(mLayout!=null)
                mLayout.postDelayed(() -> mLayout.requestLayout(), 0);
    }

    @Override
    public void resume() {}

    @Override
    public void pause() {}

    @Override
    public void clear() {}


    /**
     * An IMenuActivity host opens the stop itself with mTour and two false flags; any other host
     * starts it through StopLauncher. Without an activity, nothing happens.
     */
    protected void openStop(Stop stop){

        if(getActivity()==null)
            return;

        // If parent activity is IMenuActivity use utility method for opening stop
        if(getActivity() instanceof IMenuActivity)
            ((IMenuActivity)getActivity()).openStop(mTour, stop, false, false);

        // otherwise launch stop activity
        else
            StopLauncher.openStop(getActivity(), stop, mTour);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same keyboard string is passed both as the screen name and as the screen class
        // override.
        if (getActivity() != null)
            FirebaseAnalytics.getInstance(txtDisplay.getContext())
                    .setCurrentScreen(
                            getActivity(),
                            getResources().getString(R.string.analytics_screen_keyboard),
                            getResources().getString(R.string.analytics_screen_keyboard));
    }

    /* ================================================================= */
    /* =  LISTENER                                                       = */
    /* ================================================================= */

    private void onEraseClicked(View view) {

        // Removes the last character, so "123" becomes "12"; an empty buffer is left untouched.
        String content = txtDisplay.getText().toString();

        if(!content.isEmpty())
            txtDisplay.setText(content.substring(0, content.length() - 1));
    }

    private void onKeyClicked(String value) {

        String content = txtDisplay.getText().toString();

        content = content + value;

        // The limit keeps codes to at most 18 characters: with 18 already typed, the next key
        // makes 19 and is dropped whole. Any 18-digit string fits in a long, whose maximum has 19
        // digits.
        if (content.length() < 19)
            txtDisplay.setText(content);
    }

    private void onPlayClicked(View view) {

        String content = txtDisplay.getText().toString();
        // The buffer is cleared before parsing, so an invalid, unmatched or special code still
        // leaves an empty display.
        txtDisplay.setText("");

        if(content.length()>0) {

            long keycode = 0;

            try {

                // Non-numeric text throws and is only printed below. Leading zeros vanish here, so
                // "0042" becomes 42 and matches a stop whose keycode is "42".
                keycode = Long.parseLong(content);

                // Changement manuel de la source Audio (Casque / HP)
                if (keycode == 9999) {

                    // -> Si Mode Visioguide
                    if (VisioguideManager.isVisioguide(view.getContext()))
                        toggleForceSpeakerByForcingKeyboard();

                // Ouverture du Stop relatif au Keycode
                } else {

                    playCode(keycode);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void playCode(long keycode) {

        // A linear search in list order, where the first stop whose property equals the code
        // numerically wins. Stop property "007" therefore matches keycode 7, and a null stop list
        // always ends in the invalid-code dialog.
        Stop foundStop = null;

        if(mTour.getStopList() !=null)
            for(Stop candidate : mTour.getStopList()){

                String property = TourMLManager.getInstance().getProperty(candidate, "keycode_keyboard");

                // A stop whose keycode property is not numeric is skipped.
                if(property!=null)
                    try {
                        if(Long.parseLong(property) == keycode){

                            foundStop = candidate;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // Not a keycode: on to the next stop.
                    }
            }

        // The check comes after the search, so a detached fragment neither opens a stop nor shows
        // a dialog.
        if(getActivity()==null)
            return;

        // Keycode ✔
        if(foundStop!=null) {

            openStop(foundStop);

            // -> LOG :: Select Stop from Keycode
            Bundle bundle = new Bundle();
            // The event records the tour language, the stop's analytics title and the keyboard
            // screen as its origin.
            bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
            bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), foundStop.getGATitle());
            bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_keyboard));

            FirebaseAnalytics.getInstance(txtDisplay.getContext()).logEvent(
                    getResources().getString(R.string.analytics_event_select_poi), bundle);


        // Keycode ✘
        } else {

            onInvalidCode();
        }
    }


    /* ================================================================= */
    /* =  MANAGE SOUND OUTPUT                                            = */
    /* ================================================================= */

    /**
     * Changement manuel de la source Audio (Casque / HP)
     */
    private void toggleForceSpeakerByForcingKeyboard()
    {
        // The cast to OrpheoApplication or the toggle may throw; the exception is printed and the
        // Toast is skipped.
        if (getActivity() != null)
        {
            try
            {
                LOG.debug("TOGGLE OUTPUT SOUND SPEAKER/HEADPHONE");

                ((OrpheoApplication)getActivity().getApplication())
                        .toggleForceSpeaker();

                Toast.makeText(getContext(), "Toggle Force Speaker", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /* ================================================================= */
    /* =  UTILS                                                          = */
    /* ================================================================= */

    protected void onInvalidCode()
    {
        // Alert Dialog
        String defaultTrTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_title");
        // Both texts come from the default locale. The OK button has a null listener, so pressing
        // it only dismisses the dialog.
        String defaultTrMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_message");

        new AlertDialog.Builder(getActivity())
                .setTitle(defaultTrTitle)
                .setMessage(defaultTrMessage)
                .setPositiveButton(getString(R.string.ui_ok), null)
                .show();
    }

}
