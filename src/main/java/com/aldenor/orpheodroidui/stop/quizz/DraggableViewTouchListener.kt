package com.aldenor.orpheodroidui.stop.quizz

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Starts a drag only on a mostly vertical move and invokes the start, drag and drop callbacks in
 * that order.
 */
class DraggableViewTouchListener : View.OnTouchListener {

    var onStartDragListener: ((View) -> Unit)? = null
    var onDragListener: ((View, MotionEvent) -> Unit)? = null
    var onDropListener: ((View, MotionEvent) -> Unit)? = null

    private var downPosition = PointF(0f, 0f)
    private var isDragging = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = PointF(event.rawX, event.rawY)
                // Each gesture starts undecided, even after a drag that was cancelled.
                isDragging = false
                // Must return true, to receive other events
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) {
                    // Check if we should catch it as drag event
                    val diffX = downPosition.x - event.rawX
                    val diffY = downPosition.y - event.rawY
                    // An equal horizontal and vertical distance counts as vertical, so the drag
                    // starts.
                    if (abs(diffX) > abs(diffY)) {
                        // If we detect more horizontal move, not touch it
                        return false
                    }
                    onStartDragListener?.invoke(v)
                    isDragging = true
                }
                onDragListener?.invoke(v, event)
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Reset before the drop callback, so the next gesture starts undecided even if the
                // callback fails.
                isDragging = false
                onDropListener?.invoke(v, event)
                return true
            }
        }
        // Other actions, including ACTION_CANCEL, are not consumed and leave isDragging unchanged
        // until the next ACTION_DOWN.
        return false
    }
}
