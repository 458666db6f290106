package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application's languages, one button each: the choice becomes the app's language and the
 * tour is loaded again in it. When a language was chosen before, it goes on with it at once,
 * unless the extra "languages_force_display" is set.
 */
public class LanguagesActivity extends AppCompatActivity {

    private static final String EXTRA_FORCE_DISPLAY = "languages_force_display";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences(OrpheoApplication.PREFERENCES_LANGUAGE, Context.MODE_PRIVATE);
        // A language saved earlier skips this screen. chooseLanguage then finishes the activity,
        // so nothing is drawn. The extra forces the list to show anyway, so the language can be
        // changed.
        if (!getIntent().getBooleanExtra(EXTRA_FORCE_DISPLAY, false) && preferences.contains(OrpheoApplication.KEY_LANGUAGE)) {
            chooseLanguage(preferences.getString(OrpheoApplication.KEY_LANGUAGE, null));
            return;
        }

        setContentView(R.layout.languages);
        LinearLayout list = findViewById(R.id.languages_list);
        // With no current application the list is empty and the screen shows no button.
        for (String lang : getLanguages()) {
            Button button = new Button(this);
            // Each language is named in itself ("français", "English").
            Locale locale = new Locale(lang);
            button.setText(locale.getDisplayLanguage(locale));
            button.setOnClickListener(v -> chooseLanguage(lang));
            list.addView(button);
        }
    }

    /**
     * @return the languages of the application's tours, each once, in the application's order
     */
    private List<String> getLanguages() {
        List<String> languages = new ArrayList<>();
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (application != null) {
            for (Application.TourRef tourRef : application.getTourRefList()) {
                // Tours without a language are left out. The contains check keeps each language
                // once, at the place of its first tour.
                if (tourRef.getLang() != null && !languages.contains(tourRef.getLang())) {
                    languages.add(tourRef.getLang());
                }
            }
        }
        return languages;
    }

    /**
     * Saves the language, downloads the current tour in it (the application's first tour in it
     * when there is no current tour) and opens that tour's menu.
     */
    private void chooseLanguage(String lang) {
        // The language is saved before any tour is looked up. A language with no tour is still
        // remembered and skips this screen next time.
        getSharedPreferences(OrpheoApplication.PREFERENCES_LANGUAGE, Context.MODE_PRIVATE).edit()
                .putString(OrpheoApplication.KEY_LANGUAGE, lang).apply();

        Application.TourRef tourRef = findTourRef(lang);
        // No tour in that language, no application, or a null language: the screen just closes.
        if (tourRef == null) {
            finish();
            return;
        }
        new TourMLDownload().downloadTour(this, tourRef.getUri(), new DataFilesPersistence(this), new DownloadHandler() {
            @Override
            public void onDownloadedTour(Tour tour) {
                TourMLManager.getInstance().setCurrentTour(tour);
                openTour(tour.getId());
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Without the network the tour opens as it was saved.
                openTour(tourRef.getId());
            }
        });
    }

    private Application.TourRef findTourRef(String lang) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (application == null || lang == null) {
            return null;
        }
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        Application.TourRef found = null;
        for (Application.TourRef tourRef : application.getTourRefList()) {
            if (!lang.equals(tourRef.getLang())) {
                continue;
            }
            // The current tour wins when it exists in this language. Otherwise the first tour in
            // that language, in the application's order.
            if (currentTour != null && currentTour.getId().equals(tourRef.getId())) {
                return tourRef;
            }
            if (found == null) {
                found = tourRef;
            }
        }
        return found;
    }

    private void openTour(String tourId) {
        // clearStack is true, so the menu replaces every screen of the app. finish also closes
        // this one.
        new TourPresenter().startTourActivity(this, tourId, true, false);
        finish();
    }
}
