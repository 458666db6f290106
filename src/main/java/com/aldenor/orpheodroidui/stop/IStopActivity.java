package com.aldenor.orpheodroidui.stop;

import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;

/**
 * What a stop screen's fragment asks of the activity hosting it.
 */
public interface IStopActivity {

    /**
     * Lets a fragment reach the host's action bar without knowing the activity's class.
     */
    IOrpheoActionBar getOrpheoActionBar();
}
