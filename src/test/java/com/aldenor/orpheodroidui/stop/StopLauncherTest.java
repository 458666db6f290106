/*
 * Checks how StopLauncher opens stops from the menu, either by a numeric keycode or by a stop id,
 * against the tour read from stubs/content/tour.xml. Before each test, the tour is made current in
 * TourMLManager and the menu is built. The menu's already-started activities are then cleared, so
 * getNextStartedActivity in a test sees only the intent the launcher queued. openStartedStop
 * builds a StopActivity from that intent and returns the fragment placed in the stop content
 * container, whose class shows which kind of stop was chosen.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment;
import com.aldenor.orpheodroidui.stop.next.StopNextFragment;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopLauncherTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private MenuActivity menu;

    @Before
    public void openTheMenu() throws Exception {
        // Picasso's provider is registered in the test application before any screen that may load
        // images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // With strict set to false, the Simple XML Persister does not fail on elements or
        // attributes of the stub that Tour does not map.
        Tour tour = new Persister().read(Tour.class, new File("stubs/content/tour.xml"), false);
        TourMLManager.getInstance().setCurrentTour(tour);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Its request for the permissions of triggering.
        shadowOf(menu).clearNextStartedActivities();
    }

    /** Starts the stop screen the menu was asked to start and returns its fragment. */
    private Fragment openStartedStop() {
        // Robolectric's getNextStartedActivity takes the intent off the queue, so the second open
        // in a test reads its own intent and not the first one again.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
        // The stop screen is built from the very intent the launcher produced, so it resolves the
        // stop from that intent's extras.
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
    }

    @Test
    public void opensAStopByKeycodeAndById() {
        // Keycode 9 is the "Poi HTML" stop, "poi_next" a "Poi NEXT" stop.
        assertTrue(StopLauncher.openStop(menu, 9));
        assertEquals(StopHTMLFragment.class, openStartedStop().getClass());

        assertTrue(StopLauncher.openStop(menu, "poi_next"));
        assertEquals(StopNextFragment.class, openStartedStop().getClass());
    }

    @Test
    public void refusesAnUnknownKeycodeAndAnInactiveStop() {
        // Both refusals return false, and the null below shows that neither of them queued an
        // intent.
        assertFalse(StopLauncher.openStop(menu, 999));
        assertFalse(StopLauncher.openStop(menu, "poi_inactive"));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
