/*
 * Robolectric test of the timeline tab: two stops of the test tour are visited through
 * ScenarioManager, MenuActivity is opened on tab_timeline, and the tab's ListAdapter must hold
 * exactly those stops in the order they were visited. Tapping a row must start a screen for the
 * stop in that row.
 */
package com.aldenor.orpheodroidui.scenarios.timeline;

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
public class TimelineMenuFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTimelineTabListsTheStopsVisitedAndOpensThem() throws Exception {
        Tour tour = ScreensTestTour.load("");
        TourMLManager manager = TourMLManager.getInstance();
        // The order of these two calls is the order the list must show: poi_quizz_texts first,
        // poi_audio second.
        ScenarioManager.visitStop(context, tour, manager.getStopById(tour, "poi_quizz_texts"));
        ScenarioManager.visitStop(context, tour, manager.getStopById(tour, "poi_audio"));

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(context, MenuActivity.class).putExtra(MenuActivity.EXTRA_TAB_ID, "tab_timeline")).setup().get();
        RecyclerView list = menu.findViewById(R.id.stop_list_recyclerview);
        // Ids are compared rather than titles, since both stops come from the test tour and only
        // their ids appear here.
        List<String> ids = new ArrayList<>();
        for (Stop stop : ((ListAdapter) list.getAdapter()).getStops()) {
            ids.add(stop.getId());
        }
        assertEquals(List.of("poi_quizz_texts", "poi_audio"), ids);

        // Position 1 is the second stop visited, so this checks the tap opens the stop of the
        // tapped row and not simply the first one.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        // Only the stop id is checked, because the activity that opens depends on the stop's view
        // type.
        assertEquals("poi_audio", opened.getStringExtra("ARG_STOP_ID"));
    }
}
