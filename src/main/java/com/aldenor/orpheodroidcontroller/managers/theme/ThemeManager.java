package com.aldenor.orpheodroidcontroller.managers.theme;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's theme: the properties of the theme.json file in the app's assets. Values written
 * "#RRGGBB" or "#AARRGGBB" are read as colours.
 */
public class ThemeManager {

    private static ThemeManager instance;

    private JSONObject theme = new JSONObject();

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Loads theme.json from the app's assets; without it the theme stays empty.
     */
    public void load(Context context) {
        try (InputStream input = context.getAssets().open("theme.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            theme = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            theme = new JSONObject();
        }
    }

    /**
     * @return the property's value (a colour as an Integer), or null when the theme lacks it
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        Object value = theme.opt(key);
        if (value instanceof String && ((String) value).startsWith("#")) {
            value = Color.parseColor((String) value);
        }
        return (T) value;
    }

    public String getCmsPublicationId() {
        return theme.optString("cms_publication_id", null);
    }
}
