/*
 * Base fragment for showing one tour stop: onCreate resolves the stop from the ARG_STOP_ID
 * argument against the current tour and finishes the host activity when no stop matches, then
 * reads the stop's keycode properties. Once the view exists, it sets the action bar title and then
 * applies the scenario chaining rules. Those rules may record a visit, push an unlock bubble and
 * close the activity, or reopen the last visited stop. Subclasses supply content loading,
 * clearing, orientation and pause/resume handling. Arguments set through newInstance are what
 * onCreate reads; without them mStop stays null.
 */
package com.aldenor.orpheodroidui.stop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.menu.IMenuActivity
import com.aldenor.orpheodroidui.scenarios.BubbleManager
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowFragment

abstract class StopFragment : Fragment() {
    /**
     * Host activity when it implements IStopActivity, set in onAttach and cleared in onDetach; it
     * is null otherwise, so each use checks it first.
     */
    @JvmField protected var stopActivityListener: IStopActivity? = null
    @JvmField protected var mTour: Tour? = null
    @JvmField protected var mStop: Stop? = null
    @JvmField protected var dataPersistence: IDataPersistence? = null

    /**
     * Filled by updateDataMenuFragment from the stop's properties and read by updateActionBar when
     * building the title.
     */
    protected var displayKeycodeBeforeTitle: Boolean = false
    protected var keycode: String? = null

    protected val menuActivityCallback: IMenuActivity?
        get() {
            // Yields the listener only when the host implements both IStopActivity and
            // IMenuActivity.
            if (stopActivityListener is IMenuActivity) {
                return stopActivityListener as IMenuActivity?
            } else {
                return null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()
        if (args != null) {
            // A missing id becomes the empty string and is still passed to getStopById.
            val stopUUID = args.getString(ARG_STOP_ID) ?: ""

            mTour = TourMLManager.getInstance().currentTour
            mStop = TourMLManager.getInstance().getStopById(mTour, stopUUID)
        }

        if (mStop == null) {
            finishActivity()
            return
        }


        // Persistence is created only while a context is attached; dataPersistence stays null
        // otherwise.
        context?.let { dataPersistence = DataFilesPersistence(it) }

        updateDataMenuFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateActionBar()
        // The title is set before chaining runs, because checkChaining may finish the activity or
        // launch another stop.
        checkChaining()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        stopActivityListener = context as? IStopActivity
    }

    override fun onDetach() {
        super.onDetach()
        stopActivityListener = null
    }

    override fun startActivity(intent: Intent?) {
        // An intent with the boolean extra "stack" set to true keeps this activity on the back
        // stack. Otherwise, in a chaining tour, this activity finishes as the new one starts, so
        // chained stops replace each other.
        val isStackActivity = intent?.getBooleanExtra("stack", false) ?: false
        if ((ScenarioManager.hasChaining(mTour)) && (!isStackActivity)) {
            finishActivity()
        }
        super.startActivity(intent)
    }

    /**
     * True for chaining tours, except for bag items and slideshow fragments.
     */
    open val isChainedStop: Boolean
        get() = (ScenarioManager.hasChaining(mTour)
                && !ScenarioManager.isBagItem(mStop)
                && this !is StopSlideShowFragment)


    open val chainingStop: Stop?
        get() {
            // The chaining_ref property holds the id of the next stop in the chain; the result is
            // null when the property is absent or no stop has that id.
            val chainingRef =
                TourMLManager.getInstance().getProperty(mStop, "chaining_ref")

            if (chainingRef != null) {
                return TourMLManager.getInstance().getStopById(mTour, chainingRef)
            }

            return null
        }

    open fun checkChaining() {
        // Without a stop onCreate has already closed the activity, so there is nothing to chain.
        if (mStop != null && ScenarioManager.hasChaining(mTour) && !ScenarioManager.isBagItem(mStop)) {
            // A non-intro stop that is not yet visited and has a map marker is treated as an
            // unlock. Otherwise, and only inside StopActivity, the visit is recorded and the last
            // visited stop is reopened if it differs.
            if (!ScenarioManager.isIntro(mTour, mStop!!.id) && (!ScenarioManager.isVisited(
                    context,
                    mTour!!.id,
                    mStop!!.id
                )) && ScenarioManager.hasMapMarker(mTour, mStop)
            ) {
                // First visit of a stop with a map marker: notify the unlock and close this stop
                ScenarioManager.visitStop(context!!, mTour!!, mStop!!)
                // The bubble carries an intent that reopens this stop, so the user can return to
                // it after it closes.
                BubbleManager.instance.push(
                    context,
                    TranslationManager.getInstance()
                        .getTranslationForDefaultLocale(context, "poi_unlock_notification"),
                    resources.getDrawable(R.drawable.unlocked),
                    StopFactory.stopActivityIntent(activity!!, mStop!!)
                )
                finishActivity()
                return
            } else if (activity is StopActivity) {
                ScenarioManager.visitStop(context!!, mTour!!, mStop!!)

                val lastVisitedStopId = ScenarioManager.getLastVisitedStopId(context!!, mTour!!.id)
                if (lastVisitedStopId != null) {
                    // Comparing ids keeps the current stop from being reopened on top of itself.
                    if (lastVisitedStopId != mStop!!.id) {
                        val lastVisitedStop =
                            TourMLManager.getInstance().getStopById(mTour, lastVisitedStopId)
                        if (lastVisitedStop != null) {
                            // With the default tour in a chaining scenario, openStop also finishes
                            // this StopActivity after starting the other stop.
                            StopLauncher.openStop(activity!!, lastVisitedStop)
                        }
                    }
                }
            }
        }
    }

    open fun openNextStop() {
        // Goes through the overridden startActivity, so in a chaining tour this activity finishes
        // as the next stop opens; nothing happens when there is no chaining_ref target.
        val nextStop = chainingStop
        if (nextStop != null) {
            startActivity(
                StopFactory.stopActivityIntent(
                    activity!!,
                    nextStop
                )
            )
        }
    }


    open fun updateActionBar() {
        // The title is touched only outside a menu host, or when this fragment is the menu's
        // current one.
        if ((this.menuActivityCallback == null) || this.menuActivityCallback!!.isCurrentFragment(
                this
            )
        ) {
            val toolbarTitle = mStop?.title ?: ""
            if (stopActivityListener != null) {
                stopActivityListener!!.orpheoActionBar?.setTitle(toolbarTitle)
            }

            // With a keycode, the resource flag can replace the title with the keycode outright.
            // Otherwise the keycode-before-title flag or stop property gives "12 - Title", or just
            // "12" for an empty title. Without a keycode the stop title stays.
            if (keycode != null) {
                if (resources.getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                    if (stopActivityListener != null) {
                        stopActivityListener!!.orpheoActionBar?.setTitle(keycode)
                    }
                } else if (resources.getBoolean(R.bool.title_display_keycode_before_title) || displayKeycodeBeforeTitle) {
                    if (toolbarTitle.isEmpty()) {
                        if (stopActivityListener != null) {
                            stopActivityListener!!.orpheoActionBar?.setTitle(keycode)
                        }
                    } else {
                        if (stopActivityListener != null) {
                            stopActivityListener!!.orpheoActionBar?.setTitle(keycode + " - " + toolbarTitle)
                        }
                    }
                }
            }
            if (stopActivityListener != null) {
                stopActivityListener!!.orpheoActionBar?.displayBack(true)
            }
        }
    }

    open fun onPauseStop() {
        pause()
    }

    /**
     * Abstract methods specific to the StopFragment
     */
    /**
     * Load the content of the current Stop fragment
     */
    abstract fun refresh()

    /**
     * Clear the content of the current Stop fragment
     */
    abstract fun clear()

    /**
     * Define the orientation of the PoiFragment
     */
    abstract fun preferredScreenOrientation(): Int

    /**
     * Called when the underlying activity is resumed
     */
    abstract fun resume()

    /**
     * Called when the underlying activity is paused
     */
    abstract fun pause()

    protected open fun finishActivity() {
        // Does nothing while the fragment is not attached to an activity.
        if (activity != null) {
            activity!!.finish()
        }
    }

    protected open fun updateDataMenuFragment() {
        // Reset first, so a rerun on a stop without these properties does not keep earlier values.
        displayKeycodeBeforeTitle = false
        keycode = null
        val propertyList = mStop?.propertySet?.list
        if (propertyList != null) {
            for (property in propertyList) {
                // Names match in any letter case, but the value must be exactly "true"; if both
                // keycode and poi_keycode appear, the later one in the list wins.
                if (property.name.equals("poi_display_keycode", ignoreCase = true)) {
                    if (property.property == "true") {
                        displayKeycodeBeforeTitle = true
                    }
                }
                if (property.name.equals("keycode", ignoreCase = true)
                    || property.name.equals("poi_keycode", ignoreCase = true)
                ) {
                    keycode = property.property
                }
            }
        }
    }

    open fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // By default key events are not consumed; subclasses override this to handle them.
        return false
    }

    companion object {
        const val ARG_STOP_ID: String = "ARG_STOP_ID"

        /**
         * Sets the stop id argument on the given fragment.
         *
         * @return The given fragment.
         */
        @JvmStatic
        fun newInstance(fragment: StopFragment, stopId: String): StopFragment {
            // A fresh Bundle replaces any arguments the fragment already had.
            val args = Bundle()
            args.putString(ARG_STOP_ID, stopId)
            fragment.setArguments(args)
            return fragment
        }
    }
}
