/*
 * Opens a tour stop in its activity and announces it. The keycode and id overloads look the stop
 * up in the tour and hand it to the Stop overload, returning false when no stop is found. The Stop
 * overload rejects inactive stops and starts the stop activity with the intro and restore-tour
 * extras. It then finishes the caller under chaining and sends a local broadcast with the stop id
 * and trigger flag.
 */
package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.scenarios.ScenarioManager

class StopLauncher {

    companion object {
        @Suppress("unused")
        const val BROADCAST_ON_STOP_OPENED = "BROADCAST_ON_STOP_OPENED"

        @Suppress("unused")
        const val EXTRA_IS_TRIGGERED = "EXTRA_IS_TRIGGERED"
        const val EXTRA_STOP_ID = "EXTRA_STOP_ID"

        private fun onStopOpened(
            context: Context,
            stop: Stop,
            isTriggered: Boolean
        ) {
            // Sent through LocalBroadcastManager, so only receivers in this process that are
            // registered for this action receive it.
            val intent = Intent(BROADCAST_ON_STOP_OPENED)
            intent.putExtra(EXTRA_IS_TRIGGERED, isTriggered)
            intent.putExtra(EXTRA_STOP_ID, stop.id)
            LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent)
        }

        @JvmStatic
        @Suppress("MemberVisibilityCanBePrivate", "unused")
        @JvmOverloads
        fun openStop(
            activity: Activity,
            stopKeycode: Int,
            tour: Tour = TourMLManager.getInstance().currentTour,
            isIntro: Boolean = false,
            isTriggered: Boolean = false
        ): Boolean {

            return TourMLManager.getInstance().getStopByKeycode(tour, stopKeycode)?.let {
                openStop(activity, it, tour, isIntro, isTriggered)
            } ?: false

        }

        @JvmStatic
        @Suppress("MemberVisibilityCanBePrivate", "unused")
        @JvmOverloads
        fun openStop(
            activity: Activity,
            stopUUID: String,
            tour: Tour = TourMLManager.getInstance().currentTour,
            isIntro: Boolean = false,
            isTriggered: Boolean = false
        ): Boolean {
            return TourMLManager.getInstance().getStopById(tour, stopUUID)?.let {
                openStop(activity, it, tour, isIntro, isTriggered)
            } ?: false
        }

        @JvmStatic
        @JvmOverloads
        fun openStop(
            activity: Activity,
            stop: Stop,
            tour: Tour = TourMLManager.getInstance().currentTour,
            isIntro: Boolean = false,
            isTriggered: Boolean = false,
            tourIdToRestore: String = ""
        ): Boolean {

            val intent = StopFactory.stopActivityIntent(activity, stop)
            val poiView = stop.view
            // A stop whose view is "Poi Inactive", in any letter case, is not opened and no
            // broadcast is sent; the intent built just before is dropped.
            if (poiView != null && poiView.equals("Poi Inactive", true)) return false
            intent.putExtra(StopActivity.EXTRA_STOP_IS_INTRO, isIntro)
            intent.putExtra(NavigationViewActivity.EXTRA_RESTORE_TOUR_ID, tourIdToRestore)
            activity.startActivity(intent)
            // Under chaining, a stop opened from another StopActivity replaces it instead of
            // stacking on top.
            if (ScenarioManager.hasChaining(tour) && activity is StopActivity) {
                activity.finish()
            }
            // Broadcast after the start request, and true is returned for every stop that passed
            // the inactive check.
            onStopOpened(activity, stop, isTriggered)
            return true
        }
    }
}
