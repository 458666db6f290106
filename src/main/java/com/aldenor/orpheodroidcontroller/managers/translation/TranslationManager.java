package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

/**
 * Texts of the app by key: the app's string resource of that name, in the device's language.
 */
public class TranslationManager {

    private static TranslationManager instance;

    /**
     * Holds no state; the context is passed to each call.
     */
    public static synchronized TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }

    /**
     * @return the text for the key, or null when there is no context or no such text
     */
    public String getTranslationForDefaultLocale(Context context, String key) {
        if (context == null) return null;
        // getIdentifier returns 0 when there is no string resource of that name, and the key must
        // be the resource name exactly. The language follows the context's configuration.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
