/*
 * Robolectric tests of StopFactory, which maps a stop's view name to a StopFragment, a tab stop's
 * tab_type to a menu fragment, and a stop to the Intent that opens it. Setup reads the sample tour
 * from stubs/content/tour.xml, appends three tabs, makes the tour current, and builds a
 * CustomStopsActivity whose resources can supply two parallel arrays pairing names with fragment
 * class names. Each routing test checks the built-in mapping first, then switches the custom
 * arrays on and checks that a matching custom entry takes priority while names without an entry
 * keep their default. Mixed-case inputs such as Poi AUDIO and poi card show that names are matched
 * regardless of case.
 */
package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.bag.BagMenuFragment;
import com.aldenor.orpheodroidui.scenarios.score.ScoreMenuFragment;
import com.aldenor.orpheodroidui.scenarios.timeline.TimelineMenuFragment;
import com.aldenor.orpheodroidui.stop.ar.StopARFragment;
import com.aldenor.orpheodroidui.stop.arvideo.StopARVideoFragment;
import com.aldenor.orpheodroidui.stop.map.mapbox.StopMapBoxCustomFragment;
import com.aldenor.orpheodroidui.stop.unity.StopUnityFragment;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.card.StopCardFragment;
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment;
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.stop.list.grid.StopGridFragment;
import com.aldenor.orpheodroidui.stop.news.StopNewsFragment;
import com.aldenor.orpheodroidui.stop.next.StopNextFragment;
import com.aldenor.orpheodroidui.stop.player.StopAudioFragment;
import com.aldenor.orpheodroidui.stop.player.StopVideoFragment;
import com.aldenor.orpheodroidui.stop.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsFragment;
import com.aldenor.orpheodroidui.stop.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StopFactoryTest {

    /** An activity whose custom stop arrays map "Poi AUDIO" and the "keyboard" tab to other fragments. */
    public static class CustomStopsActivity extends Activity {
        /**
         * When true, getResources returns a wrapper that answers the two custom arrays; the tests
         * flip it after setup and expect the next factory call to see them.
         */
        boolean custom;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (!custom) return base;
            // Built from the base's assets, display metrics and configuration so every other
            // resource lookup behaves as before; only getStringArray is overridden.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The arrays are read side by side: entry i of the names goes with entry i of
                    // the classes, so poi audio maps to StopNextFragment and KEYBOARD to
                    // StopHTMLFragment.
                    if (id == R.array.custom_stop_view_names) return new String[]{"poi audio", "KEYBOARD"};
                    if (id == R.array.custom_stop_fragment_classes) {
                        return new String[]{StopNextFragment.class.getName(), StopHTMLFragment.class.getName()};
                    }
                    // Any other array id falls through to the real resources.
                    return super.getStringArray(id);
                }
            };
        }
    }

    private CustomStopsActivity activity;
    private Tour tour;

    @Before
    public void setUp() throws Exception {
        // The sample tour, with three more tabs: a grid, one without type and one without child.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8);
        // tab_grid and tab_empty both have tab_type grid, but only tab_grid has a Connection to a
        // child; tab_plain has a child but no tab_type.
        xml = xml.replace("</Tour>",
                "<Stop id=\"tab_grid\" view=\"Group\"><PropertySet><Property name=\"tab_type\">grid</Property></PropertySet></Stop>"
                        + "<Stop id=\"tab_plain\" view=\"Group\"/>"
                        + "<Stop id=\"tab_empty\" view=\"Group\"><PropertySet><Property name=\"tab_type\">grid</Property></PropertySet></Stop>"
                        + "<Connection srcId=\"tab_grid\" destId=\"poi_grid\"/>"
                        + "<Connection srcId=\"tab_plain\" destId=\"poi_html\"/></Tour>");
        // The false argument turns off strict parsing in Simple XML, so elements the model does
        // not map are skipped instead of failing the read.
        tour = new Persister().read(Tour.class, xml, false);
        TourMLManager.getInstance().setCurrentTour(tour);
        activity = Robolectric.buildActivity(CustomStopsActivity.class).setup().get();
    }

    /**
     * Parses a bare stop that carries only the given view and returns the class of the fragment
     * built for it, or null when the factory gives none.
     */
    private Class<?> stopFragment(String view) throws Exception {
        Stop stop = new Persister().read(Stop.class, "<Stop id=\"s\" view=\"" + view + "\"/>", false);
        StopFragment fragment = StopFactory.stopFragment(activity, stop);
        return fragment == null ? null : fragment.getClass();
    }

    private Class<?> menuFragment(String tabId) {
        // Looks up a tab of the sample tour by id and returns its menu fragment's class, or null
        // when the factory gives none.
        StopFragment fragment = StopFactory.menuFragment(activity, TourMLManager.getInstance().getStopById(tour, tabId));
        return fragment == null ? null : fragment.getClass();
    }

    @Test
    public void stopViewsRouteToTheirFragmentsCustomEntriesFirst() throws Exception {
        // List and group resolve to a class named in a string resource, so the class name is
        // compared rather than a class literal.
        String listClass = activity.getString(R.string.fragment_list);
        assertEquals(listClass, stopFragment("List").getName());
        assertEquals(listClass, stopFragment("group").getName());
        assertEquals(StopGridFragment.class, stopFragment("Poi Grid"));
        assertEquals(activity.getString(R.string.fragment_map), stopFragment("Poi MAP").getName());
        assertEquals(StopAudioFragment.class, stopFragment("Poi AUDIO"));
        assertEquals(StopCardFragment.class, stopFragment("poi card"));
        assertEquals(StopVideoFragment.class, stopFragment("Poi VIDEO"));
        assertEquals(StopHTMLFragment.class, stopFragment("Poi URL"));
        assertEquals(StopNextFragment.class, stopFragment("Poi NEXT"));
        assertEquals(StopQuizzTextsFragment.class, stopFragment("Poi QUIZZ (Texts)"));
        // Alarm yields no fragment because it opens its own activity, as the last test shows; poi
        // custom without a custom_poi_uuid property and an unknown view also yield null.
        assertNull(stopFragment("Poi ALARM"));
        assertNull(stopFragment("poi custom"));
        assertNull(stopFragment("Poi Nothing"));
        assertEquals(StopARFragment.class, stopFragment("Poi AR"));
        assertEquals(StopARVideoFragment.class, stopFragment("POI AR Video"));
        assertEquals(StopMapBoxCustomFragment.class, stopFragment("Poi MapNextGen"));
        // A poi custom stop that carries a custom_poi_uuid property routes to StopUnityFragment,
        // unlike the bare poi custom above.
        Stop unity = new Persister().read(Stop.class, "<Stop id=\"s\" view=\"poi custom\"><PropertySet>"
                + "<Property name=\"custom_poi_uuid\">123456789</Property></PropertySet></Stop>", false);
        assertEquals(StopUnityFragment.class, StopFactory.stopFragment(activity, unity).getClass());

        // A forced type wins over the stop's view.
        Stop html = TourMLManager.getInstance().getStopById(tour, "poi_html");
        // The third argument names a fragment class that overrides the mapping from the stop's own
        // view.
        assertEquals(StopQuizzAnswerFragment.class, StopFactory.stopFragment(activity, html, "StopQuizzAnswerFragment").getClass());

        activity.custom = true;
        // With the custom arrays on, Poi AUDIO matches the custom entry poi audio despite its case
        // and goes to StopNextFragment; card has no custom entry and keeps its default.
        assertEquals(StopNextFragment.class, stopFragment("Poi AUDIO"));
        assertEquals(StopCardFragment.class, stopFragment("Poi CARD"));
    }

    @Test
    public void tabTypesRouteToTheirFragmentsCustomEntriesFirst() {
        // The tab_type of each sample tab picks its menu fragment; list and map again resolve
        // through string resources.
        assertEquals(activity.getString(R.string.fragment_list), menuFragment("tab_list").getName());
        assertEquals(StopKeyboardFragment.class, menuFragment("tab_keyboard"));
        assertEquals(activity.getString(R.string.fragment_map), menuFragment("tab_map").getName());
        assertEquals(ScoreMenuFragment.class, menuFragment("tab_score"));
        assertEquals(BagMenuFragment.class, menuFragment("tab_bag"));
        assertEquals(TimelineMenuFragment.class, menuFragment("tab_timeline"));
        assertEquals(StopQRCodeFragment.class, menuFragment("tab_qrcode"));
        assertEquals(StopNewsFragment.class, menuFragment("tab_news"));
        assertEquals(StopGridFragment.class, menuFragment("tab_grid"));
        // A tab without tab_type falls back to StopUnknownFragment even though it has a child.
        assertEquals(StopUnknownFragment.class, menuFragment("tab_plain"));
        // A grid tab with no connected child yields no fragment at all.
        assertNull(menuFragment("tab_empty"));

        // Menu fragments are retained across rotations, except the list.
        Stop news = TourMLManager.getInstance().getStopById(tour, "tab_news");
        assertTrue(StopFactory.menuFragment(activity, news).getRetainInstance());
        Stop list = TourMLManager.getInstance().getStopById(tour, "tab_list");
        assertFalse(StopFactory.menuFragment(activity, list).getRetainInstance());

        activity.custom = true;
        // The custom KEYBOARD entry matches tab type keyboard and replaces StopKeyboardFragment;
        // score has no custom entry and keeps ScoreMenuFragment.
        assertEquals(StopHTMLFragment.class, menuFragment("tab_keyboard"));
        assertEquals(ScoreMenuFragment.class, menuFragment("tab_score"));
    }

    @Test
    public void stopActivityIntentPicksTheActivityAndTheOverlayTheme() {
        // A video stop opens in StopConfigChangesActivity with the AppThemeOverlay style id as an
        // int extra and the stop id under ARG_STOP_ID.
        Intent video = StopFactory.stopActivityIntent(activity, TourMLManager.getInstance().getStopById(tour, "poi_video"));
        assertEquals(StopConfigChangesActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(R.style.AppThemeOverlay, video.getIntExtra(StopActivity.EXTRA_ACTIVITY_THEME, 0));
        assertEquals("poi_video", video.getStringExtra(StopFragment.ARG_STOP_ID));

        Intent pano = StopFactory.stopActivityIntent(activity, TourMLManager.getInstance().getStopById(tour, "poi_360"));
        assertEquals(StopConfigChangesActivity.class.getName(), pano.getComponent().getClassName());
        // The 360 stop uses the same activity but gets no theme extra.
        assertFalse(pano.hasExtra(StopActivity.EXTRA_ACTIVITY_THEME));

        Intent video360 = StopFactory.stopActivityIntent(activity, TourMLManager.getInstance().getStopById(tour, "poi_video360"));
        assertEquals(StopVideo360Activity.class.getName(), video360.getComponent().getClassName());
        assertEquals(R.style.AppThemeOverlay, video360.getIntExtra(StopActivity.EXTRA_ACTIVITY_THEME, 0));

        Stop html = TourMLManager.getInstance().getStopById(tour, "poi_html");
        // An HTML stop opens in plain StopActivity.
        assertEquals(StopActivity.class.getName(), StopFactory.stopActivityIntent(activity, html).getComponent().getClassName());
        // A forced type chooses the activity too.
        assertEquals(StopConfigChangesActivity.class.getName(),
                StopFactory.stopActivityIntent(activity, html, "Poi VIDEO").getComponent().getClassName());
        // Alarm stops open AlarmActivity instead of a stop screen.
        assertEquals(AlarmActivity.class.getName(),
                StopFactory.stopActivityIntent(activity, TourMLManager.getInstance().getStopById(tour, "poi_alarm")).getComponent().getClassName());
    }
}
