package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;

import java.util.Locale;

/**
 * The app: sets up the server setting and the theme at start, holds the app's language and follows
 * its activity in front from its start.
 */
public class OrpheoApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Preferences file and key of the language the visitor chose. */
    public static final String PREFERENCES_LANGUAGE = "language";
    /**
     * The key in that preferences file; its value is a language code.
     */
    public static final String KEY_LANGUAGE = "lang";

    /** Debug mode: screens show technical details instead of their content. */
    public static boolean isDebugModeEnabled = false;

    private Activity resumedActivity;

    /** A language of the app, by its code ("en", "fr"...). */
    public static class Language {
        private final String lang;

        public Language(String lang) {
            this.lang = lang;
        }

        public String getLang() {
            return lang;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so the launcher can read the checked server.
        ServerManager.getInstance().init(this);
        ThemeManager.getInstance().load(this);
        // Registered here so that the resumed activity is tracked from the very first one.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * @return the app's activity in front, or null when none is
     */
    public Activity getResumedActivity() {
        return resumedActivity;
    }

    /**
     * @return the language the visitor chose, else the device's
     */
    public Language getLanguage() {
        // Read again on every call, so a change of language applies at once; with no choice saved,
        // a French device gives "fr".
        return new Language(getSharedPreferences(PREFERENCES_LANGUAGE, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, Locale.getDefault().getLanguage()));
    }

    /**
     * Switches the sound between the loudspeaker and the headphones.
     */
    public void toggleForceSpeaker() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Flips the current state of the device's audio routing, so two calls restore it.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one held, so a late pause of another
        // activity leaves the current one in place.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
