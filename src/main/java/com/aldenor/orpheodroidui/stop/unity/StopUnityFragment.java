package com.aldenor.orpheodroidui.stop.unity;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopStandInFragment;

/**
 * Stand-in for the Unity stop ("poi custom" with custom_poi_uuid 123456789): a Unity player cannot run here, so it shows the stop's title and says what it stands for.
 */
public class StopUnityFragment extends StopStandInFragment {

    public StopUnityFragment() {
        // The message resource this screen shows under the stop's title.
        super(R.string.stop_standin_unity);
    }
}
