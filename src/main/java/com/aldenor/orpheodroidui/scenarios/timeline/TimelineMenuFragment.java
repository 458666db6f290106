package com.aldenor.orpheodroidui.scenarios.timeline;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.list.StopListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "timeline" menu tab: the stops the visitor has visited, in the order of the visits; a click
 * opens the stop again.
 */
public class TimelineMenuFragment extends StopListFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Stops may have been visited while another screen was on top.
        refresh();
    }

    @Override
    public void refresh() {
        // Before the list exists or the tour is set there is nothing to fill; onResume tries again
        // later.
        if (listAdapter == null || mTour == null) {
            return;
        }
        List<Stop> visited = new ArrayList<>();
        // The list takes the order of these ids as they are stored.
        for (String stopId : ScenarioManager.getVisitedStopIds(getContext(), mTour.getId())) {
            Stop stop = TourMLManager.getInstance().getStopById(mTour, stopId);
            // Ids with no matching stop in this tour are skipped.
            if (stop != null) visited.add(stop);
        }

        int bgColor = ThemeManager.getInstance().getColor("theme_list_item_bg_color", getResources().getColor(R.color.list_item_bg));
        int textColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", getResources().getColor(R.color.list_item_text));
        listAdapter.initWith(visited, false, false, bgColor, textColor, getThumbnailFormat(mStop));
    }
}
