package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.MotionEvent

/**
 * Decides from the touch events on a drag source when its drag starts.
 */
interface StartDragBehaviour {
    /**
     * Calls dragListener when the drag should start; returns whether the event was consumed.
     */
    fun onMotion(motionEvent: MotionEvent, dragListener: () -> Unit): Boolean
}
