package com.aldenor.orpheodroidui.triggering.manager;

import android.app.Activity;
import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.stop.StopLauncher;

/**
 * Opens a stop marked as triggered, through StopLauncher and the app's activity in front, which
 * OrpheoApplication follows.
 */
public class TriggeredStopLauncher {

    private final OrpheoApplication application;

    public TriggeredStopLauncher(Context context) {
        // The cast throws ClassCastException unless the app's Application class is
        // OrpheoApplication.
        application = (OrpheoApplication) context.getApplicationContext();
    }

    /**
     * @return false when no activity of the app is in front or the stop can't be opened
     */
    public boolean openStop(Stop stop, Tour tour) {
        Activity resumedActivity = application.getResumedActivity();
        // When the app has no activity in front, StopLauncher is not called and false comes back.
        return resumedActivity != null && StopLauncher.openStop(resumedActivity, stop, tour, false, true);
    }
}
