package com.aldenor.orpheodroidui.scenarios.bag;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.list.StopListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "bag" menu tab: the bag items (stops with "bag_item") the visitor has collected, that is
 * visited, in the tour's order; a click opens the item's stop.
 */
public class BagMenuFragment extends StopListFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Items may have been collected while another screen was on top.
        refresh();
    }

    @Override
    public void refresh() {
        // Before the list exists or the tour is set there is nothing to fill; onResume tries again
        // later.
        if (listAdapter == null || mTour == null) {
            return;
        }
        List<Stop> items = new ArrayList<>();
        // The list keeps the tour's stop order, not the order in which the items were collected.
        for (Stop stop : mTour.getStopList()) {
            if (ScenarioManager.isBagItem(stop) && ScenarioManager.isVisited(getContext(), mTour.getId(), stop.getId())) {
                items.add(stop);
            }
        }

        // Theme colours win; the app's resource colours are only the fallback.
        int bgColor = ThemeManager.getInstance().getColor("theme_list_item_bg_color", getResources().getColor(R.color.list_item_bg));
        int textColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", getResources().getColor(R.color.list_item_text));
        listAdapter.initWith(items, false, false, bgColor, textColor, getThumbnailFormat(mStop));
    }
}
