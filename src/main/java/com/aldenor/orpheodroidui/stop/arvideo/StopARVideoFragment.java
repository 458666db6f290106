package com.aldenor.orpheodroidui.stop.arvideo;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopStandInFragment;

/**
 * Stand-in for the augmented reality video stop ("POI AR Video"): an AR engine and a camera cannot run here, so it shows the stop's title and says what it stands for.
 */
public class StopARVideoFragment extends StopStandInFragment {

    /**
     * Fragments need a public no-argument constructor, so the text id is fixed here.
     */
    public StopARVideoFragment() {
        super(R.string.stop_standin_ar_video);
    }
}
