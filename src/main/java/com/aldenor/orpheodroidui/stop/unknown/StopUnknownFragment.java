/*
 * Stands in for a stop by inflating the stop_unknown layout, and while it is the current fragment
 * it sets the action bar title to "Poi ref not found" and hides the back button; its lifecycle
 * hooks do nothing.
 */
package com.aldenor.orpheodroidui.stop.unknown;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopFragment;

public class StopUnknownFragment extends StopFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_unknown, container, false);
    }

    @Override
    public void updateActionBar() {
        // Only the fragment currently shown by the menu activity may change the shared action bar.
        if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {
            IOrpheoActionBar actionBar = getMenuActivityCallback().getOrpheoActionBar();
            TextView tv = actionBar.getTitleTextView();
            // The title is replaced only when the stop and its title are both non-null; otherwise
            // the previous text stays.
            if (mStop != null && mStop.getTitle() != null)
                tv.setText("Poi ref not found");
            actionBar.displayBack(false);
        }
    }

    @Override public void refresh() {
        // Nothing to do for the moment ...
    }

    @Override public void pause() {
        // Nothing to do for the moment ...
    }

    @Override public void clear() {
        // Nothing to do for the moment ...
    }

    @Override public void resume() {
        // Nothing to do for the moment ...
    }


    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
