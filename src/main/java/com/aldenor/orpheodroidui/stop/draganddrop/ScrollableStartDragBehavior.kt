/*
 * Starts a drag only after a long press. Touch downs and ups are pushed into a subject, and the
 * debounced stream calls the drag listener when a DOWN stays unchanged for 500 ms. The listener
 * called is the one from the latest onMotion call. Moves and other actions return false and are
 * left unhandled.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

class ScrollableStartDragBehavior(val context: Context): StartDragBehaviour {

    enum class MotionState {DOWN, UP}
    private val motionStateSubject: Subject<MotionState> = BehaviorSubject.create()

    private var dragListener: (() -> Unit) = { }

    init {
        // a DOWN that is held for 500 ms without a following UP starts the drag
        motionStateSubject.debounce(500, TimeUnit.MILLISECONDS).filter{
            // An UP within 500 ms restarts the debounce, so only the UP comes through and is
            // filtered out. For example, a 200 ms tap never starts a drag.
            motionState -> return@filter motionState == MotionState.DOWN
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { motionState ->
            motionStateSubject.onNext(MotionState.UP);
            dragListener()
        }
    }

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        Log.d("MOTION", motionEvent.action.toString());
        this.dragListener = dragListener
        when(motionEvent.action){
            MotionEvent.ACTION_DOWN -> {Log.d("MOTION", "DOWN"); motionStateSubject.onNext(MotionState.DOWN)}
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {Log.d("MOTION", "UP"); motionStateSubject.onNext(MotionState.UP)}
            else -> return false
        }

        return true
    }
}
