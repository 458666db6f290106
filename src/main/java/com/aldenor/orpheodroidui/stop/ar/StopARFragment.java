package com.aldenor.orpheodroidui.stop.ar;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopStandInFragment;

/**
 * Stand-in for the augmented reality stop ("Poi AR"): an AR engine and a camera cannot run here, so it shows the stop's title and says what it stands for.
 */
public class StopARFragment extends StopStandInFragment {

    /**
     * Fragments need a public no-argument constructor, so the text id is fixed here.
     */
    public StopARFragment() {
        super(R.string.stop_standin_ar);
    }
}
