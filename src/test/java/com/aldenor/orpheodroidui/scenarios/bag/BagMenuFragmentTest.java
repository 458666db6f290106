/*
 * Robolectric test of the bag tab, which marks stops visited through ScenarioManager, opens
 * MenuActivity on tab_bag, and checks the stops the tab's ListAdapter holds. Two bag stops are
 * added to the test tour and only one is visited, while a visited stop without the bag_item
 * property is also present, so the list must keep stops that are both visited and flagged. Tapping
 * the single row must start StopActivity for that stop.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.list.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BagMenuFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theBagTabListsTheItemsCollectedAndOpensThem() throws Exception {
        // Both extra stops carry bag_item true, so visiting alone decides which one appears;
        // poi_audio used below comes from the test tour itself.
        Tour tour = ScreensTestTour.load(
                "<Stop id=\"bag_key\" view=\"Poi Interactive\"><Title>Golden key</Title>"
                        + "<PropertySet><Property name=\"bag_item\">true</Property></PropertySet></Stop>"
                        + "<Stop id=\"bag_coin\" view=\"Poi Interactive\"><Title>Old coin</Title>"
                        + "<PropertySet><Property name=\"bag_item\">true</Property></PropertySet></Stop>");
        TourMLManager manager = TourMLManager.getInstance();
        // The key is collected, the coin is not; the audio stop is visited but is no bag item.
        ScenarioManager.visitStop(context, tour, manager.getStopById(tour, "bag_key"));
        ScenarioManager.visitStop(context, tour, manager.getStopById(tour, "poi_audio"));

        // EXTRA_TAB_ID picks the tab the menu opens on, here the one routed to the bag fragment.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(context, MenuActivity.class).putExtra(MenuActivity.EXTRA_TAB_ID, "tab_bag")).setup().get();
        RecyclerView list = menu.findViewById(R.id.stop_list_recyclerview);
        List<String> titles = new ArrayList<>();
        // Reads the adapter's stops rather than the drawn rows, so the check does not depend on
        // the row layout.
        for (Stop stop : ((ListAdapter) list.getAdapter()).getStops()) {
            titles.add(stop.getTitle());
        }
        assertEquals(List.of("Golden key"), titles);

        // Position 0 is Golden key, the only item; its view holder exists because setup() has
        // already laid out the list.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), opened.getComponent().getClassName());
        // The stop id travels under the literal extra key ARG_STOP_ID.
        assertEquals("bag_key", opened.getStringExtra("ARG_STOP_ID"));
    }
}
