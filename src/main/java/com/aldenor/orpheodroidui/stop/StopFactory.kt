/*
 * Maps a tour stop's view name, or a tab's type, to the screen that shows it. stopFragment and
 * menuFragment build a StopFragment, and stopActivityIntent builds the Intent that opens the
 * hosting activity. Both fragment builders first scan the parallel resource arrays
 * custom_stop_view_names and custom_stop_fragment_classes, so an app can replace a built-in view
 * by naming a fragment class; only when no name matches do they fall back to fixed,
 * case-insensitive string comparisons. Class names read from resources go through
 * stopFragmentFromString, which instantiates them by reflection. Stop data and properties are read
 * through the TourMLManager singleton, and menuFragment may call stopFragment for a list with a
 * single child.
 */
package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.mapbox.mapboxsdk.Mapbox
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.languages.LanguagesActivity
import com.aldenor.orpheodroidui.scenarios.bag.BagMenuFragment
import com.aldenor.orpheodroidui.scenarios.score.ScoreMenuFragment
import com.aldenor.orpheodroidui.scenarios.timeline.TimelineMenuFragment
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity
import com.aldenor.orpheodroidui.stop.ar.StopARFragment
import com.aldenor.orpheodroidui.stop.arvideo.StopARVideoFragment
import com.aldenor.orpheodroidui.stop.card.StopCardFragment
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.StopMatchingFragment
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesFragment
import com.aldenor.orpheodroidui.stop.geocaching.StopGeocachingFragment
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveFragment
import com.aldenor.orpheodroidui.stop.juxtapose.StopJuxtaposeFragment
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardFragment
import com.aldenor.orpheodroidui.stop.list.grid.StopGridFragment
import com.aldenor.orpheodroidui.stop.m360.Stop360Fragment
import com.aldenor.orpheodroidui.stop.map.mapbox.StopMapBoxCustomFragment
import com.aldenor.orpheodroidui.stop.news.StopNewsFragment
import com.aldenor.orpheodroidui.stop.next.StopNextFragment
import com.aldenor.orpheodroidui.stop.player.StopAudioFragment
import com.aldenor.orpheodroidui.stop.player.StopVideoFragment
import com.aldenor.orpheodroidui.stop.qrcode.StopQRCodeFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzPuzzleFragment
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsFragment
import com.aldenor.orpheodroidui.stop.quizz.code.StopQuizzCodeFragment
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowFragment
import com.aldenor.orpheodroidui.stop.target.StopTargetFragment
import com.aldenor.orpheodroidui.stop.unity.StopUnityFragment
import com.aldenor.orpheodroidui.stop.unknown.StopUnknownFragment
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Fragment
import com.aldenor.orpheodroidui.usermanual.UserManualActivity

import java.util.Locale

/**
 * Holds no state of its own: each call reads resources and singletons afresh, so the result
 * follows the current tour and theme at call time.
 */
object StopFactory {


    /**
     *
     * @param forceStopType use this option to display correct view configurations depending on the type you asked (default to the stop view type)
     */
    @JvmStatic
    @JvmOverloads
    fun stopFragment(activity: Activity, stop: Stop, forceStopType: String? = null): StopFragment? {

        // An explicit forceStopType wins over the stop's own view. Every comparison below ignores
        // case, so "poi audio" and "Poi AUDIO" pick the same fragment.
        val stopView = forceStopType ?: stop.view
        val stopId = stop.id

        // Get 'custom_stop_fragment_classes' values
        val customStopFragmentClasses = activity.resources.getStringArray(R.array.custom_stop_fragment_classes)
        // The two arrays are read as parallel lists: the view name at index i is served by the
        // class name at index i, so the class array needs an entry for every index the name array
        // reaches.
        val customStopViewNames = activity.resources.getStringArray(R.array.custom_stop_view_names)


        // Only look for a custom stop if the 'custom stops' lists are not empty
        if (customStopFragmentClasses.isNotEmpty() && customStopViewNames.isNotEmpty()) {
            // forEachIndexed is inline, so the return inside exits stopFragment itself. With
            // duplicate names the first one wins, and a custom name shadows any built-in view of
            // the same name. Example: names ["Poi AUDIO"] with one class entry at index 0 send a
            // stop whose view is "poi audio" to that class instead of StopAudioFragment.
            customStopViewNames.forEachIndexed { index, viewName ->

                if (viewName != null && viewName.equals(stopView, true)) {
                    // Get 'custom stop fragment name' value
                    val customStopFragmentClassName = customStopFragmentClasses[index]
                    return stopFragmentFromString(activity, customStopFragmentClassName, stopId)
                }
            }
        }


        // Default view

        if (stopView.equals("List", true) || stopView.equals("Poi List", true) || stopView.equals("Group", true) || stopView.equals("List Item", true)) {
            // Four view names share one list screen whose class name comes from the fragment_list
            // string, so a build can change the list screen without touching this code.
            val customStopClassName = activity.getString(R.string.fragment_list)
            return stopFragmentFromString(activity, customStopClassName, stopId)

        } else if (stopView.equals("Poi Grid", true)) {

            return StopFragment.newInstance(StopGridFragment(), stopId)

        } else if (stopView.equals("Poi MAP", true) || stopView.equals("MAP", true)) {

            // A stop flagged with the map_open_list_on_map property gets the map-with-list class,
            // and any other map stop gets the plain map class; both names come from string
            // resources.
            val customStopClassName = if (TourMLManager.getInstance().isProperty(stop, "map_open_list_on_map")) activity.getString(R.string.fragment_map_list) else activity.getString(R.string.fragment_map)
            return stopFragmentFromString(activity, customStopClassName, stopId)

        } else if (stopView.equals("Poi MapNextGen", true)) {
            return StopFragment.newInstance(StopMapBoxCustomFragment(), stopId)

        } else if (stopView.equals("Poi Interactive", true)) {

            return StopFragment.newInstance(StopInteractiveFragment(), stopId)

        } else if (stopView.equals("Poi AUDIO", true)) {

            return StopFragment.newInstance(StopAudioFragment(), stopId)

        } else if (stopView.equals("Poi CARD", true)) {
            
            return StopFragment.newInstance(StopCardFragment(), stopId)

        } else if (stopView.equals("Poi SLIDESHOW", true)) {

            return StopFragment.newInstance(StopSlideShowFragment(), stopId)

        } else if (stopView.equals("Poi VIDEO", true)) {

            return StopFragment.newInstance(StopVideoFragment(), stopId)

        } else if (stopView.equals("Poi AR", true)) {

            return StopFragment.newInstance(StopARFragment(), stopId)

        } else if (stopView.equals("Poi 360", true) || stopView.equals("Poi KRPANO", true)) {

            // Two view names share the 360 fragment; stopActivityIntent likewise gives both of
            // them the StopConfigChangesActivity host.
            return StopFragment.newInstance(Stop360Fragment(), stopId)

        } else if (stopView.equals("Poi VIDEO 360", true)) {

            return StopFragment.newInstance(StopVideo360Fragment(), stopId)

        } else if (stopView.equals("Poi HTML", true) || stopView.equals("Poi URL", true)) {

            return StopFragment.newInstance(StopHTMLFragment(), stopId)

        } else if (stopView.equals("Poi QUIZZ (Texts)", true)) {

            return StopFragment.newInstance(StopQuizzTextsFragment(), stopId)

        } else if (stopView.equals("Poi QUIZZ (Images)", true)) {

            return StopFragment.newInstance(StopQuizzImagesFragment(), stopId)

        } else if (stopView.equals("Poi QUIZZ (Matching)", true)) {

            return StopFragment.newInstance(StopMatchingFragment(), stopId)

        } else if (stopView.equals("Poi QUIZZ (Puzzle)", true)) {

            return StopFragment.newInstance(StopQuizzPuzzleFragment(), stopId)

        } else if (stopView.equals("Poi QUIZZ (Code)", true)) {

            return StopFragment.newInstance(StopQuizzCodeFragment(), stopId)

        } else if (stopView.equals("poi flip images", true) || stopView.equals("poi flip image", true)) {

            return StopFragment.newInstance(StopFlipImagesFragment(), stopId)

        } else if (stopView.equals("poi custom", true)) {
            // Only a custom_poi_uuid equal, ignoring case, to the fixed value below yields
            // StopUnityFragment. Any other or missing value leaves the chain and reaches return
            // null.
            val customPOIUUID = TourMLManager.getInstance().getProperty(stop, "custom_poi_uuid")
            if (customPOIUUID != null && customPOIUUID.equals("123456789", true)) {
                return StopFragment.newInstance(StopUnityFragment(), stopId)
            }

        } else if (stopView.equals("Poi ALARM", true)) {
            // nothing to do


        } else if (stopView.equals("Poi NEXT", true)) {
            return StopFragment.newInstance(StopNextFragment(), stopId)

        } else if (stopView.equals("Poi GEOCACHING", true)) {
            return StopFragment.newInstance(StopGeocachingFragment(), stopId)

        } else if (stopView.equals("Poi QRCode", true)) {
            return StopFragment.newInstance(StopQRCodeFragment(), stopId)

        } else if (stopView.equals("Poi Target", true)) {
            return StopFragment.newInstance(StopTargetFragment(), stopId)
        } else if (stopView.equals("POI AR Video", true)) {
            return StopFragment.newInstance(StopARVideoFragment(), stopId)

        } else if (stopView.equals("StopQuizzAnswerFragment", true)) {
            return StopFragment.newInstance(StopQuizzAnswerFragment(), stopId)

        } else if (stopView.equals("keyboard", true)) {
            // "keyboard" has no Poi prefix, matching the tab type of the same name handled in
            // menuFragment.
            return StopFragment.newInstance(StopKeyboardFragment(), stop.id)

        } else if (stopView.equals("POI Score", true)) {
            return StopFragment.newInstance(ScoreMenuFragment(), stop.id)

        } else if (stopView.equals("POI Juxtapose", true)) {
            return StopFragment.newInstance(StopJuxtaposeFragment(), stop.id)

        }

        // Reached for unmatched views and for branches that build nothing. These include Poi
        // ALARM, which stopActivityIntent serves with AlarmActivity instead, and poi custom with
        // another uuid.
        return null
    }

    /**
     * Builds the fragment for a tab. The tab's tab_type property picks the screen, but the
     * fragment is bound to the first child of tabStop, not to tabStop itself. Returns null when
     * the tab has no children.
     */
    @JvmStatic
    fun menuFragment(activity: Activity, tabStop: Stop?): StopFragment? {
        val type = TourMLManager.getInstance().getProperty(tabStop, "tab_type")
        val tour = TourMLManager.getInstance().currentTour
        val childrens = TourMLManager.getInstance().getNextStops(tour, tabStop)
        val stop: Stop? = childrens.firstOrNull()
        if (stop != null) {

            var stopFragment: StopFragment? = null
            // Get 'custom_stop_fragment_classes' values
            val customStopFragmentClasses = activity.resources.getStringArray(R.array.custom_stop_fragment_classes)
            val customStopViewNames = activity.resources.getStringArray(R.array.custom_stop_view_names)
            // Only look for a custom stop if the 'custom stops' lists are not empty
            if (customStopFragmentClasses.isNotEmpty() && customStopViewNames.isNotEmpty()) {
                for ((index, viewName) in customStopViewNames.withIndex()) {

                    // This is the same override scan as in stopFragment, but keyed on the tab type
                    // rather than a stop view. The break keeps the first match.
                    if (viewName != null && viewName.equals(type, true)) {
                        // Get 'custom stop fragment name' value
                        val customStopName = customStopFragmentClasses[index]
                        stopFragment = stopFragmentFromString(activity, customStopName, stop.id)
                        break
                    }
                }
            }

            // Direct vue

            if (stopFragment == null) {
                // A tab without tab_type is shown with StopUnknownFragment rather than null, as is
                // any unrecognised type in the final else.
                if (type == null) {
                    stopFragment = StopFragment.newInstance(StopUnknownFragment(), stop.id)

                } else if (type.equals("MapNextGen", true)) {
                    stopFragment = StopFragment.newInstance(StopMapBoxCustomFragment(), stop.id)

                }  else if (type.equals("map", true) || type.equals("mapbox", true)) {

                    // Either of the two property names marks a Mapbox map. This check runs before
                    // the list-on-map flag, so a stop carrying both opens the Mapbox fragment.
                    if (TourMLManager.getInstance().getProperty(stop, listOf("map_mapbox_ID", "mapbox_uuid")) != null) {
                        var mapbox_access_token = activity.resources.getString(R.string.mapbox_access_token)
                        // The token from resources is the default, and a non-null
                        // settings_mapbox_access_token from the theme replaces it.
                        if (ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") != null) {
                            mapbox_access_token = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token")
                        }
                        // The Mapbox SDK has to be initialised with a token before any map view is
                        // created, so this runs before the fragment class is instantiated.
                        Mapbox.getInstance(activity, mapbox_access_token)
                        val customStopFragmentClassName = activity.resources.getString(R.string.fragment_mapbox)
                        val stopId = stop.id
                        stopFragment = stopFragmentFromString(activity, customStopFragmentClassName, stopId)

                    } else if (TourMLManager.getInstance().isProperty(stop, "map_open_list_on_map")) {
                        val customStopFragmentClassName = activity.resources.getString(R.string.fragment_map_list)
                        val stopId = stop.id
                        stopFragment = stopFragmentFromString(activity, customStopFragmentClassName, stopId)

                    } else {
                        val customStopFragmentClassName = activity.resources.getString(R.string.fragment_map)
                        val stopId = stop.id
                        stopFragment = stopFragmentFromString(activity, customStopFragmentClassName, stopId)
                    }

                } else if (type.equals("list", true)) {
                    val subchilds = TourMLManager.getInstance().getNextStops(tour, stop)
                    // With exactly one grandchild and the menu_list_directly_open_poi_if_only_one
                    // flag on, the tab skips the list and shows that grandchild through
                    // stopFragment, using the grandchild's own view. Example: one grandchild with
                    // view "Poi VIDEO" opens StopVideoFragment directly. That call can return
                    // null, which then reaches the final return.
                    if (subchilds.size == 1 && activity.resources.getBoolean(R.bool.menu_list_directly_open_poi_if_only_one)) {
                        stopFragment = stopFragment(activity, subchilds[0])

                    } else {
                        val customStopFragmentClassName = activity.getString(R.string.fragment_list)
                        val stopId = stop.id
                        // This branch returns at once, so the setRetainInstance call below does
                        // not reach a fragment built here.
                        return stopFragmentFromString(activity, customStopFragmentClassName, stopId)

                    }
                } else if (type.equals("grid", true)) {
                    stopFragment = StopFragment.newInstance(StopGridFragment(), stop.id)

                } else if (type.equals("poi html", true) || type.equals("poi url", true)) {
                    // In a tab, html and url types map to StopNewsFragment. In stopFragment, the
                    // corresponding Poi HTML and Poi URL views give StopHTMLFragment.
                    stopFragment = StopFragment.newInstance(StopNewsFragment(), stop.id)

                } else if (type.equals("keyboard", true)) {
                    stopFragment = StopFragment.newInstance(StopKeyboardFragment(), stop.id)

                } else if (type.equals("qrcode_view", true) || type.equals("qrcode", true)) {
                    stopFragment = StopFragment.newInstance(StopQRCodeFragment(), stop.id)

                } else if (type.equals("score", true)) {
                    stopFragment = StopFragment.newInstance(ScoreMenuFragment(), stop.id)

                } else if (type.equals("bag", true)) {
                    stopFragment = StopFragment.newInstance(BagMenuFragment(), stop.id)

                } else if (type.equals("timeline", true)) {
                    stopFragment = StopFragment.newInstance(TimelineMenuFragment(), stop.id)

                } else {
                    stopFragment = StopFragment.newInstance(StopUnknownFragment(), stop.id)

                }
            }


            if (stopFragment != null) {
                // A retained fragment keeps its instance when the activity is recreated on a
                // configuration change.
                stopFragment.setRetainInstance(true)
            }
            return stopFragment
        }
        return null
    }


    /**
     * Alarm stops and the two recognised custom redirects return their own Intents early, without
     * the stop id extra. All other views fall through to the host choice below.
     */
    @JvmStatic
    @JvmOverloads
    fun stopActivityIntent(activity: Activity, stop: Stop, forceStopType: String? = null): Intent {
        val stopView = forceStopType ?: stop.view
        if (stopView.equals("Poi ALARM", true)) {

            val intent = Intent(activity, AlarmActivity::class.java)
            // CLEAR_TOP closes any activities above an existing AlarmActivity in the task, and
            // NEW_TASK lets it start as a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent

        } else if (stopView.equals("poi custom", true)) {
            val cutomPoiUUID = TourMLManager.getInstance().getProperty(stop, "custom_poi_uuid")
            if (cutomPoiUUID != null) {
                if (cutomPoiUUID.equals("poi_redirect_user_manual", true)) {
                    return Intent(activity, UserManualActivity::class.java)

                } else if (cutomPoiUUID.equals("poi_redirect_languages", true)) {
                    // The calling activity is finished here as a side effect of building the
                    // Intent, before the caller has started anything with it.
                    activity.finish()
                    val intent = Intent(activity, LanguagesActivity::class.java)
                    intent.putExtra("languages_force_display", true)
                    return intent
                }
            }
        }


        // Lowercased without locale rules, so that the "I" of "VIDEO" gives "i" under any locale.
        val intent = when (stopView.lowercase(Locale.ROOT)) {
            "poi video" -> Intent(activity, StopConfigChangesActivity::class.java)
            "poi 360" -> Intent(activity, StopConfigChangesActivity::class.java)
            "poi krpano" -> Intent(activity, StopConfigChangesActivity::class.java)
            "poi video 360" -> Intent(activity, StopVideo360Activity::class.java)
            else -> Intent(activity, StopActivity::class.java)
        }


        // forceStopType is stored even when null, so a receiver reading EXTRA_STOP_TYPE gets null
        // for a stop opened with its own view.
        intent.putExtra(StopActivity.EXTRA_STOP_TYPE, forceStopType)
        intent.putExtra(StopFragment.ARG_STOP_ID, stop.id)

        // Only the two video views carry the AppThemeOverlay style id; other views add no theme
        // extra.
        if (stopView.equals("Poi VIDEO", true) || stopView.equals("Poi VIDEO 360", true)) {
            intent.putExtra(StopActivity.EXTRA_ACTIVITY_THEME, R.style.AppThemeOverlay)
        }

        return intent
    }




    /////////
    // Utils
    /////////

    private fun stopFragmentFromString(context: Context, customStopName: String, stopId: String): StopFragment {

        // Fragment.instantiate creates the class by reflection through its public no-argument
        // constructor. It throws if the class is missing or cannot be built.
        val stopFragment: Fragment = Fragment.instantiate(context, customStopName)

        if (stopFragment is StopFragment) {
            return StopFragment.newInstance(stopFragment, stopId)
        } else {
            // A class that exists but is not a StopFragment is rejected here. A wrong entry in the
            // custom arrays or fragment strings therefore fails as soon as that stop is opened.
            throw ClassCastException("Custom stop '$customStopName' should extends StopFragment")
        }
    }

}
