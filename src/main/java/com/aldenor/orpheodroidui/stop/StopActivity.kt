/*
 * Hosts one tour stop screen: it finds the stop in the current tour by the id in the launch
 * intent, places a StopFragment in stop_content, and passes keys, back presses and chaining to
 * that fragment. A receiver on BROADCAST_ACTION_STOP lets other code resume, pause or finish the
 * screen. The stop is published as TourMLManager's current stop only while the screen is resumed.
 */
package com.aldenor.orpheodroidui.stop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.Application
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.managers.VisioguideManager
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity
import com.aldenor.orpheodroidui.scenarios.ScenarioManager

open class StopActivity : NavigationViewActivity(), IStopActivity {

	protected var stop: Stop? = null
	protected var isIntro: Boolean = false
	protected var tour: Tour? = null
	protected var stopFragment: StopFragment? = null

	private val receiverStop = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// A broadcast without a stop id applies to every open stop screen. With one, only the
			// matching stop reacts, ignoring case, and a screen with no stop compares against an
			// empty id.
			if (intent.hasExtra(BROADCAST_EXTRA_STOP_ID)) {
				val stopId = intent.getStringExtra(BROADCAST_EXTRA_STOP_ID)
				val currentStopId = stop?.id ?: ""
				if (!stopId.equals(currentStopId, ignoreCase = true)) return
			}

			// Each flag is checked on its own, so one broadcast can carry several actions, applied
			// in the order resume, pause, finish.
			if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_RESUME, false)) {
				stopFragment?.resume()
			}
			if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_PAUSE, false)) {
				stopFragment?.onPauseStop()
			}
			if (intent.getBooleanExtra(BROADCAST_ACTION_STOP_FINISH, false)) {
				finish()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// setTheme only affects views inflated after it, so it runs before super.onCreate.
		if (intent.hasExtra(EXTRA_ACTIVITY_THEME)) setTheme(intent.extras!!.getInt(EXTRA_ACTIVITY_THEME))
		super.onCreate(savedInstanceState)
	}

	override fun initActivity(application: Application?, savedInstanceState: Bundle?) {
		setContentView(R.layout.stop_base)

		initNavigationView(R.id.navigation_view, R.id.drawer_layout)

		val stopId = intent.extras?.getString(StopFragment.ARG_STOP_ID) ?: ""
		// Without a stop id the screen stays empty: no fragment, no pause broadcast and no
		// receiver registration.
		if (stopId.isEmpty()) return

		isIntro = intent.getBooleanExtra(EXTRA_STOP_IS_INTRO, false)

		setupScoreAction()

		tour = TourMLManager.getInstance().currentTour
		stop = TourMLManager.getInstance().getStopById(tour, stopId)

		// On a fresh start the fragment is created and given the launch extras. After recreation
		// the fragment manager has already restored it, so it is only looked up.
		if (null == savedInstanceState) {
			stopFragment = instantiateContentFragment()
			// Extras are merged only if the factory set an arguments bundle; a fragment with null
			// arguments gets none.
			intent.extras?.let { intentExtras -> stopFragment?.arguments?.putAll(intentExtras) }
			// commitNow attaches the fragment at once, so it is in place before the chaining
			// button and the orientation are read.
			stopFragment?.let { frag ->
				supportFragmentManager
						.beginTransaction()
						.replace(R.id.stop_content, frag)
						.commitNow()
			}

			setupChainingButton()
			// With no fragment, full-user rotation is used.
			requestedOrientation = stopFragment?.preferredScreenOrientation() ?: ActivityInfo.SCREEN_ORIENTATION_FULL_USER
		} else {
			stopFragment = supportFragmentManager.findFragmentById(R.id.stop_content) as? StopFragment
			setupChainingButton()
		}

		// The flag defaults to true, so other stop screens are paused unless the launcher opts
		// out. The broadcast goes out before this screen's receiver is registered, so the screen
		// does not pause itself.
		if (intent?.extras?.getBoolean(EXTRA_STOP_PAUSE_AUDIO, true) == true) {
			val broadcastIntent = Intent(BROADCAST_ACTION_STOP)
			broadcastIntent.putExtra(BROADCAST_ACTION_STOP_PAUSE, true)
			sendBroadcast(broadcastIntent)
		}

		// From Android 13 a runtime receiver must state whether it is exported. Exported means
		// broadcasts from other apps can reach it too.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(receiverStop, IntentFilter(BROADCAST_ACTION_STOP), Context.RECEIVER_EXPORTED)
		else registerReceiver(receiverStop, IntentFilter(BROADCAST_ACTION_STOP))
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		if (VisioguideManager.isVisioguide(this)) {
			// When the visioguide setting disables the power button, losing focus, as to a system
			// dialog, sends a broadcast asking system dialogs to close.
			if (resources.getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
				val closeDialog = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
				sendBroadcast(closeDialog)
			}
		}
	}

	override fun updateBackButtonVisibility() {
		// Intro stops and chained stops show a close button instead of back.
		if (isIntro || stopFragment?.isChainedStop == true) {
			actionBar.displayBack(false)
			actionBar.displayClose(true)
		} else {
			super.updateBackButtonVisibility()
		}
	}

	override fun onResume() {
		super.onResume()
		TourMLManager.getInstance().currentStop = stop
	}

	override fun onPause() {
		super.onPause()
		TourMLManager.getInstance().currentStop = null
	}

	override fun onDestroy() {
		try {
			// Unregistering throws IllegalArgumentException if the receiver was never registered,
			// as when initActivity returned early without a stop id.
			unregisterReceiver(receiverStop)
		} catch (ignored: IllegalArgumentException) {
		}
		stopFragment?.clear()
		super.onDestroy()
	}

	override fun onBackPressed() {
		super.onBackPressed()
		stopFragment?.clear()
	}

	override fun shouldLockScreenToPortrait(): Boolean {
		val preferredOrientation = stopFragment?.preferredScreenOrientation()
		// Only user-driven orientations defer to the base portrait lock. A fixed orientation, or a
		// missing fragment (null), gives false.
		return if (preferredOrientation == ActivityInfo.SCREEN_ORIENTATION_USER || preferredOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
			super.shouldLockScreenToPortrait()
		} else false
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		// The fragment gets the first chance at each key event, and returning true consumes it.
		if (stopFragment?.onKeyDown(keyCode, event) == true)  return true
		return super.onKeyDown(keyCode, event)
	}

	/**
	 * Creates the fragment showing the current stop; subclasses may override it.
	 */
	protected open fun instantiateContentFragment(): StopFragment? {
		// This needs stop to be set: the !! throws if the id matched no stop in the current tour.
		return StopFactory.stopFragment(this, this.stop!!, intent.getStringExtra(EXTRA_STOP_TYPE))
	}

	private fun setupChainingButton() {
		val button = findViewById<Button?>(R.id.stop_chaining_next)
		stopFragment?.let {
			val chainingStop = it.chainingStop
			if (button != null && chainingStop != null) {
				button.visibility = View.VISIBLE
				// A chaining_label property on the stop overrides the next stop's title as the
				// button text.
				val label = TourMLManager.getInstance().getProperty(stop, "chaining_label")
				button.text = label ?: chainingStop.title
				ScenarioManager.styleChainingButton(this, tour, stop, button)
				button.setOnClickListener {
					// stopFragment is read when the button is clicked, not when the listener is
					// created.
					stopFragment?.openNextStop()
				}
			}
		}
	}

	companion object {
		//Parameters
		const val EXTRA_STOP_IS_INTRO = "EXTRA_STOP_IS_INTRO"
		const val EXTRA_STOP_PAUSE_AUDIO = "EXTRA_STOP_PAUSE_AUDIO"
		const val EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE"

		const val EXTRA_ACTIVITY_THEME = "EXTRA_ACTIVITY_THEME"

		//Receiver constants
		const val BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP"
		const val BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME"
		const val BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE"
		const val BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH"
		const val BROADCAST_EXTRA_STOP_ID = "BROADCAST_EXTRA_STOP_ID"
	}
}
