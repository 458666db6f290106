/*
 * What a tab fragment needs from the menu screen beyond IStopActivity: whether it is the fragment
 * now shown, the app's action bar, and a way to open a stop of the tour.
 */
package com.aldenor.orpheodroidui.menu;

import androidx.fragment.app.Fragment;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.stop.IStopActivity;

/**
 * The tour's menu screen as its tab fragments see it.
 */
public interface IMenuActivity extends IStopActivity {

    boolean isCurrentFragment(Fragment fragment);

    IOrpheoActionBar getOrpheoActionBar();

    void openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered);
}
