package com.aldenor.orpheodroidui.stop.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.triggering.manager.SyncManager;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test support for the media stops: the sample tour with text edits made current, a theme, media
 * that Robolectric's MediaPlayer accepts, and the shared state put back after a test.
 */
public final class MediaTestSupport {

    private MediaTestSupport() {
    }

    /** Loads stubs/content/tour.xml with each (text, replacement) pair replaced, as the current tour. */
    public static Tour loadTour(String... edits) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8);
        // Edits come in pairs, so an odd count reads past the end once the last text is found.
        for (int i = 0; i < edits.length; i += 2) {
            // An edit whose text is absent fails at once, rather than letting a test run on the
            // unedited tour.
            if (!xml.contains(edits[i])) throw new IllegalArgumentException("Not in the tour: " + edits[i]);
            // Replaces every match of the text, not only the first.
            xml = xml.replace(edits[i], edits[i + 1]);
        }
        Tour tour = new Persister().read(Tour.class, xml, false);
        TourMLManager.getInstance().setCurrentTour(tour);
        return tour;
    }

    /** Every media file lasts the given time and prepares at once; Picasso works. */
    public static void setUpMedia(int durationMs) {
        // The 0 is the preparation delay, so every data source is prepared as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void setTheme(String json) throws Exception {
        // Set by reflection so the theme applies without being loaded from content.
        ReflectionHelpers.setField(ThemeManager.getInstance(), "theme", new JSONObject(json));
    }

    /** Empties the theme and forgets the sync data received. */
    public static void reset() throws Exception {
        setTheme("{}");
        // Clearing the singleton drops the received sync data, so the next test starts from a new
        // manager.
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
    }

    /** The first button under the view showing that text. */
    public static Button findButton(View view, String text) {
        // contentEquals is used because getText returns a CharSequence. The search is depth-first,
        // with a view checked before its children.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that class under the view. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
