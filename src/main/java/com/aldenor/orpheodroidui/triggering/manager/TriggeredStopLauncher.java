package com.aldenor.orpheodroidui.triggering.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.StopLauncher;

/**
 * Opens a stop marked as triggered, through StopLauncher and the app's activity in front, which it
 * follows while started.
 */
public class TriggeredStopLauncher implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private Activity resumedActivity;

    public TriggeredStopLauncher(Context context) {
        application = (Application) context.getApplicationContext();
    }

    public void start() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        application.unregisterActivityLifecycleCallbacks(this);
        resumedActivity = null;
    }

    /**
     * @return false when no activity of the app is in front or the stop can't be opened
     */
    public boolean openStop(Stop stop, Tour tour) {
        return resumedActivity != null && StopLauncher.openStop(resumedActivity, stop, tour, false, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
