package com.aldenor.orpheodroidui.stop.map.mapbox;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopStandInFragment;

/**
 * Stand-in for the Mapbox map ("Poi MapNextGen", tab "MapNextGen"): the Mapbox renderer cannot run here, so it shows the stop's title and says what it stands for.
 */
public class StopMapBoxCustomFragment extends StopStandInFragment {

    public StopMapBoxCustomFragment() {
        super(R.string.stop_standin_mapbox);
    }
}
