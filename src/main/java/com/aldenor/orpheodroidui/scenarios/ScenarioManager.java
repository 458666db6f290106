package com.aldenor.orpheodroidui.scenarios;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.graphics.Color;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tour played as a scenario: stops chained one to the next ("chaining_ref"), the stops visited,
 * the score and the bag, saved per tour in shared preferences.
 */
public class ScenarioManager {

    /**
     * One preferences file per tour: tour "42" uses "scenario_42".
     */
    private static final String PREFERENCES = "scenario_";
    private static final String KEY_VISITED = "visited";
    private static final String KEY_LAST_VISITED = "last_visited";
    private static final String KEY_SCORE = "score";

    private static SharedPreferences preferences(Context context, String tourId) {
        // A tour's progress lives only in its own file, so clearing it leaves the other tours
        // alone.
        return context.getSharedPreferences(PREFERENCES + tourId, Context.MODE_PRIVATE);
    }

    /**
     * @return whether the tour is a scenario: one of its stops names the next one ("chaining_ref")
     */
    public static boolean hasChaining(Tour tour) {
        if (tour == null) return false;
        for (Stop stop : tour.getStopList()) {
            // A single chained stop is enough to make the whole tour a scenario.
            if (TourMLManager.getInstance().getProperty(stop, "chaining_ref") != null) return true;
        }
        return false;
    }

    /**
     * @return whether the stop is an object of the bag (property "bag_item")
     */
    public static boolean isBagItem(Stop stop) {
        return TourMLManager.getInstance().isProperty(stop, "bag_item");
    }

    /**
     * @return whether the stop is the tour's introduction: the stop whose keycode the tour's
     * "tour_poi_introduction_keycode" property (or the theme's "theme_intro_poi") gives
     */
    public static boolean isIntro(Tour tour, String stopId) {
        if (tour == null || stopId == null) return false;
        // The theme's keycode is the default; the tour's property overrides it. When several
        // properties match, the last readable one wins. A value that does not parse leaves the
        // previous keycode. Spaces are trimmed, so " 3 " gives 3.
        Integer keycode = ThemeManager.getInstance().getProperty("theme_intro_poi");
        if (tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null) {
            for (Property property : tour.getTourMetaData().getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("tour_poi_introduction_keycode")) {
                    try {
                        keycode = Integer.parseInt(property.getProperty().trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Neither the tour nor the theme gives a keycode: the tour has no introduction.
        if (keycode == null) return false;
        Stop intro = TourMLManager.getInstance().getStopByKeycode(tour, keycode);
        return intro != null && stopId.equals(intro.getId());
    }

    public static boolean isVisited(Context context, String tourId, String stopId) {
        if (context == null) return false;
        return getVisitedStopIds(context, tourId).contains(stopId);
    }

    /**
     * @return the ids of the tour's visited stops, in the order of their first visit
     */
    public static List<String> getVisitedStopIds(Context context, String tourId) {
        String visited = preferences(context, tourId).getString(KEY_VISITED, "");
        // Ids are stored joined by newlines: "a\nb" gives [a, b]. The empty check avoids a list
        // holding one empty id. The list is mutable, so visitStop can add to it.
        return visited.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(visited.split("\n")));
    }

    /**
     * @return whether a stop of the tour was visited already
     */
    public static boolean isTourStarted(Context context, String tourId) {
        if (context == null) return false;
        return !getVisitedStopIds(context, tourId).isEmpty();
    }

    /**
     * @return whether a map of the tour shows the stop: a map stop refers to an asset (a marker)
     * whose "poi_ref" property names the stop
     */
    public static boolean hasMapMarker(Tour tour, Stop stop) {
        if (tour == null || stop == null) return false;
        for (Stop mapStop : tour.getStopList()) {
            // Map stops are those whose view name contains "map", in any case.
            if (mapStop.getView() == null || !mapStop.getView().toLowerCase().contains("map")) continue;
            for (AssetRef assetRef : mapStop.getAssetRefList()) {
                for (Asset asset : tour.getAssetList()) {
                    if (!asset.getId().equals(assetRef.getId()) || asset.getPropertySet() == null) continue;
                    for (Property property : asset.getPropertySet().getList()) {
                        // The property name is compared ignoring case; the stop id must match
                        // exactly.
                        if (property.getName().equalsIgnoreCase("poi_ref") && stop.getId().equals(property.getProperty())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Marks the stop visited; it becomes the tour's last visited stop.
     */
    public static void visitStop(Context context, Tour tour, Stop stop) {
        List<String> visited = getVisitedStopIds(context, tour.getId());
        // A stop visited again is not added twice, keeping the first-visit order. It still becomes
        // the last visited stop.
        if (!visited.contains(stop.getId())) visited.add(stop.getId());
        preferences(context, tour.getId()).edit()
                .putString(KEY_VISITED, TextUtils.join("\n", visited))
                .putString(KEY_LAST_VISITED, stop.getId())
                .apply();
    }

    public static String getLastVisitedStopId(Context context, String tourId) {
        // Null until a stop of the tour is visited.
        return preferences(context, tourId).getString(KEY_LAST_VISITED, null);
    }

    public static int getScore(Context context, String tourId) {
        // 0 before any points are earned.
        return preferences(context, tourId).getInt(KEY_SCORE, 0);
    }

    public static void addToScore(Context context, Tour tour, int points) {
        if (context == null || tour == null) return;
        SharedPreferences preferences = preferences(context, tour.getId());
        // The score is read, added to and written back: 10 plus 5 points saves 15.
        preferences.edit().putInt(KEY_SCORE, preferences.getInt(KEY_SCORE, 0) + points).apply();
    }

    /**
     * Asks whether to start the tour again; if so, forgets its progress and reopens it.
     */
    public static void confirmRestartTour(Context context, Tour tour) {
        if (context == null || tour == null) return;
        new AlertDialog.Builder(context)
                .setMessage(R.string.scenario_restart_message)
                .setPositiveButton(R.string.ui_ok, (dialog, which) -> {
                    // Clears the visited stops, the last visited stop and the score of this tour
                    // only.
                    preferences(context, tour.getId()).edit().clear().apply();
                    // clearStack is false: the menu opens over the current screens.
                    new TourPresenter().startTourActivity(context, tour.getId(), false, false);
                })
                .setNegativeButton(R.string.ui_cancel, null)
                .show();
    }

    /**
     * Colours the button that opens the next chained stop: the stop's "chaining_bg_color" and
     * "chaining_text_color" properties, else the theme's.
     */
    public static void styleChainingButton(Context context, Tour tour, Stop stop, Button button) {
        Integer bgColor = TourMLManager.getInstance().getColorProperty(stop, "chaining_bg_color");
        // Fallback order: the stop's colour, then the theme's colour, then the chaining_button_bg
        // resource.
        if (bgColor == null) bgColor = ThemeManager.getInstance().getColor("theme_chaining_bg_color",
                context.getResources().getColor(R.color.chaining_button_bg));
        Integer textColor = TourMLManager.getInstance().getColorProperty(stop, "chaining_text_color");
        // Fallback order: the stop's colour, then the theme's colour, then white.
        if (textColor == null) textColor = ThemeManager.getInstance().getColor("theme_chaining_text_color", Color.WHITE);
        button.setBackgroundColor(bgColor);
        button.setTextColor(textColor);
    }
}
