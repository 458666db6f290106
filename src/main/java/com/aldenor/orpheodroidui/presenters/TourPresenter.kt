package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.content.Intent
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.menu.MenuActivity
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity

/**
 * Opens a tour: makes it the current tour (read from the saved content when it is another one)
 * and starts its menu.
 */
class TourPresenter {

    /**
     * @param clearStack the menu replaces every screen of the app
     * @param openIntro the tour's introduction stop opens over the menu
     */
    fun startTourActivity(context: Context?, tourId: String?, clearStack: Boolean, openIntro: Boolean) {
        // A null context or tour id opens nothing.
        if (context == null || tourId == null) return
        // Only another tour is read again. The menu also gets its id (EXTRA_RESTORE_TOUR_ID), so
        // it can reload the tour if none is current when it starts.
        if (TourMLManager.getInstance().currentTour?.id != tourId) {
            DataFilesPersistence(context).getTour(tourId, object : PersistenceHandler() {
                override fun onSuccessLoadTour(tour: Tour?) {
                    TourMLManager.getInstance().currentTour = tour
                }
            })
        }
        val intent = Intent(context, MenuActivity::class.java)
        intent.putExtra(NavigationViewActivity.EXTRA_RESTORE_TOUR_ID, tourId)
        intent.putExtra(MenuActivity.EXTRA_OPEN_INTRO, openIntro)
        // NEW_TASK lets a context that is not an activity start the menu. CLEAR_TASK takes effect
        // only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (clearStack) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
