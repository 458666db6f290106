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
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream input = context.getAssets().open("theme.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is read before parsing, since JSONObject needs the full text.
            theme = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // A missing or malformed file also drops any theme loaded earlier.
            theme = new JSONObject();
        }
    }

    /**
     * @return the property's number (a colour "#RRGGBB" as its int), or null when the theme lacks
     * it or it is no number
     */
    public Integer getProperty(String key) {
        Object value = theme.opt(key);
        // Only strings starting with "#" are read as colours; other strings give null, even
        // numeric ones such as "12".
        if (value instanceof String && ((String) value).startsWith("#")) {
            return Color.parseColor((String) value);
        }
        // intValue truncates decimals: 1.9 gives 1.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public String getCmsPublicationId() {
        // null when the theme has no cms_publication_id.
        return theme.optString("cms_publication_id", null);
    }

    /**
     * @return the property's text, or null when the theme lacks it
     */
    public String getPropertyString(String key) {
        Object value = theme.opt(key);
        // A JSON true gives "true" and a number gives its text, so any property type is readable
        // here.
        return value == null ? null : value.toString();
    }

    /**
     * @return whether the property is true (true or "true")
     */
    public boolean isProperty(String key) {
        // Both the boolean true and the string "true" in any letter case count.
        return "true".equalsIgnoreCase(getPropertyString(key));
    }

    /**
     * @return the property's colour, or the default when the theme lacks it
     */
    public int getColor(String key, int defaultColor) {
        Integer value = getProperty(key);
        return value != null ? value : defaultColor;
    }

    /**
     * @return the uri of the theme's asset of that name (the property's value), or null
     */
    public String getAssetUri(String key) {
        return getPropertyString(key);
    }
}
