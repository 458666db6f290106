package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Starts the drag as soon as the finger touches the view.
 */
class SimpleStartDragBehavior : StartDragBehaviour {

    override fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean {
        // Only the first touch starts the drag; returning true keeps the gesture's following
        // events coming.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            dragListener()
            return true
        }
        return false
    }
}
