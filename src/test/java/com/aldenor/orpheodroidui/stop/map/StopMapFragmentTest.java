/*
 * Drives the stop map screens under Robolectric on the sample tour in stubs/content/tour.xml,
 * which loadTour edits by text replacement and makes the current tour. Two tests open MenuActivity
 * on the map tab, one opens a map list stop through StopLauncher, and one draws a single marker on
 * its own. Locations reach the map only through feed, which calls the fragment's private location
 * callback directly, so each test sets every position the map sees. Picasso's provider is
 * registered before each test so marker images can load.
 */
package com.aldenor.orpheodroidui.stop.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.qozix.tileview.markers.MarkerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopMapFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUp() {
        // PicassoProvider gives Picasso.get() its context, and Robolectric does not start content
        // providers by itself, so it is set up before each test.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theMapTabShowsTheMarkersAndTheUserAndATapOpensAStop() throws Exception {
        // An empty edit: replacing empty text with empty text leaves the XML as it is, so the
        // sample tour loads without changes.
        loadTour("", "");
        // The EXTRA_TAB_ID extra opens the menu on the map tab, and setup() takes the activity
        // through create, start and resume so the fragment and its views exist.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(context, MenuActivity.class).putExtra(MenuActivity.EXTRA_TAB_ID, "tab_map")).setup().get();
        // The map tab's fragment is hosted in the menu_content container, so it is fetched from
        // there rather than built here.
        StopMapFragment map = (StopMapFragment) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
        MarkerLayout markerLayout = map.tileView.getMarkerLayout();
        // Two stop markers, then the user's dot.
        ContentServerRule.await(() -> markerLayout.getChildCount() == 3);
        // With the unedited tour the restart button stays hidden;
        // aStartedChainedTourOffersToRestartFromTheMap checks the opposite case.
        assertEquals(View.GONE, menu.findViewById(R.id.action_bar_restart).getVisibility());

        // Markers are looked up by stop id, so the test does not rely on the order of the two stop
        // markers.
        Marker audio = marker(markerLayout, "poi_audio");
        Marker card = marker(markerLayout, "poi_card");
        // poi_audio placed by its geoposition, poi_card by its map_x / map_y.
        assertEquals(38.4, audio.positionXY.x, 0.01);
        assertEquals(25.6, audio.positionXY.y, 0.01);
        assertEquals(16, card.positionXY.x, 0.01);
        assertEquals(48, card.positionXY.y, 0.01);

        // This location puts the dot within 1 px of poi_audio's marker: 38 and 25 against the
        // marker's 38.4 and 25.6.
        feed(map, 48.8606, 2.3376);
        // The dot is the third child, after the two stop markers, and the same view is checked
        // after each later location.
        View user = markerLayout.getChildAt(2);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(38, ((MarkerLayout.LayoutParams) user.getLayoutParams()).x, 1);
        assertEquals(25, ((MarkerLayout.LayoutParams) user.getLayoutParams()).y, 1);
        // The dot keeps its own size on screen, leaving the markers around it seen.
        shadowOf(Looper.getMainLooper()).idle();
        // Compared in pixels against the dimension resource, and then checked to be square.
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.map_user_position_size), user.getWidth());
        assertEquals(user.getWidth(), user.getHeight());
        // A second location moves the same dot to about 6 and 57, each within 1 px.
        feed(map, 48.8601, 2.3371);
        assertEquals(6, ((MarkerLayout.LayoutParams) user.getLayoutParams()).x, 1);
        assertEquals(57, ((MarkerLayout.LayoutParams) user.getLayoutParams()).y, 1);
        // Off the map: no dot.
        feed(map, 48.9, 2.3);
        // The view is kept and only hidden, so later locations can show it again.
        assertEquals(View.GONE, user.getVisibility());

        // The tap goes through the menu activity, and Robolectric records the StopActivity intent
        // instead of launching it.
        card.performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
        // The stop to open travels in the ARG_STOP_ID extra.
        assertEquals("poi_card", started.getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void theMapListStopListsItsStopsAndOpensThem() throws Exception {
        // The keycode 28 property is only an anchor: it is written back unchanged, with
        // map_open_list_on_map added after it wherever it appears.
        loadTour("<Property name=\"keycode\">28</Property>",
                "<Property name=\"keycode\">28</Property><Property name=\"map_open_list_on_map\">true</Property>");
        // A bare Activity is enough to call openStop from; the intent it starts is then used to
        // build the StopActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_map");
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // With map_open_list_on_map set, the stop's content is a StopMapListFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.stop_content) instanceof StopMapListFragment);

        ListView list = activity.findViewById(R.id.stop_map_list_listview);
        // The list holds two items, the stop titles, in this order: Audio stop, then Card stop.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Audio stop", list.getAdapter().getItem(0));
        assertEquals("Card stop", list.getAdapter().getItem(1));
        // Position 1 and id 1 pick the second row, Card stop, so its click must start poi_card.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("poi_card", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void aStartedChainedTourOffersToRestartFromTheMap() throws Exception {
        // chaining_ref poi_card is added next to keycode 9; the keycode text only anchors the
        // edit.
        Tour tour = loadTour("<Property name=\"keycode\">9</Property>",
                "<Property name=\"keycode\">9</Property><Property name=\"chaining_ref\">poi_card</Property>");
        // The stop is visited through ScenarioManager before the menu is built, so the map tab
        // opens on a tour that has already started.
        ScenarioManager.visitStop(context, tour, TourMLManager.getInstance().getStopById(tour, "poi_html"));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(context, MenuActivity.class).putExtra(MenuActivity.EXTRA_TAB_ID, "tab_map")).setup().get();
        View restart = menu.findViewById(R.id.action_bar_restart);
        // Unlike the first test, where it is GONE, the restart button now shows.
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // Only that a dialog opened is checked, not its text or buttons.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMarkerDrawsItsTriggerZoneUnderTheAppsTargetSdk() throws Exception {
        // Android hands Canvas the app's target SDK at start, as this does.
        Method compatibility = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        // setCompatibilityVersion is a hidden static Canvas method, so it is reached by
        // reflection.
        compatibility.setAccessible(true);
        compatibility.invoke(null, context.getApplicationInfo().targetSdkVersion);
        try {
            MarkerAuto marker = new MarkerAuto(context);
            Field trigger = Marker.class.getDeclaredField("trigger");
            trigger.setAccessible(true);
            // The trigger field is private to Marker, so the GPSTrigger is injected to give the
            // marker a zone to draw.
            trigger.set(marker, new GPSTrigger(null, null, 10, 20));
            // There is no assertion: the test passes if drawing the trigger zone onto a 40 x 40
            // bitmap throws nothing.
            marker.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        } finally {
            // The version is static Canvas state, so it is set back in finally, even when drawing
            // throws, to keep it out of later tests.
            compatibility.invoke(null, 0);
        }
    }

    /** The sample tour, with one text replaced, made the current tour. */
    private static Tour loadTour(String from, String to) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8);
        // String.replace changes every occurrence of from, and if from is absent the tour loads
        // unedited without any error; the false makes the Simple XML read non-strict, so elements
        // with no mapping are skipped.
        Tour tour = new Persister().read(Tour.class, xml.replace(from, to), false);
        // Made current on the TourMLManager singleton, which the screens built afterwards read.
        TourMLManager.getInstance().setCurrentTour(tour);
        return tour;
    }

    private static Marker marker(MarkerLayout markerLayout, String stopId) {
        for (int i = 0; i < markerLayout.getChildCount(); i++) {
            View child = markerLayout.getChildAt(i);
            // Only Marker children are checked, so the user's dot is skipped.
            if (child instanceof Marker && ((Marker) child).stop.getId().equals(stopId)) {
                return (Marker) child;
            }
        }
        // An AssertionError fails the test naming the missing stop id, rather than with a null
        // pointer later on.
        throw new AssertionError("no marker for " + stopId);
    }

    /** Hands the map's location callback a fix, as the fused location provider does. */
    private static void feed(MapFragment map, double latitude, double longitude) throws Exception {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // locationCallback is declared in MapFragment, the type the map is passed as, so the field
        // is looked up on that class.
        Field field = MapFragment.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        ((LocationCallback) field.get(map)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }
}
