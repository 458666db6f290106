/*
 * Turns a view into a drop target for the answer slot at a given position. The constructor
 * installs a drag listener that logs every drag action. On a drop, the listener passes the dragged
 * answer index to the AnswerConsumer and marks the drag's local state as dropped.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.util.Log
import android.view.DragEvent
import android.view.View
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState

class AnswerDropListener(view: View, val position: Int, val answerConsumer: AnswerConsumer) {

    init {
        attachToView(view)
    }

    private fun attachToView(view: View) {
        view.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(view: View, event: DragEvent): Boolean {

                when(event.action){
                    DragEvent.ACTION_DRAG_STARTED -> {Log.d("AnswerDropListener", "ACTION_DRAG_STARTED $position")}
                    DragEvent.ACTION_DRAG_ENTERED -> {Log.d("AnswerDropListener", "ACTION_DRAG_ENTERED $position")}
                    DragEvent.ACTION_DRAG_EXITED -> {Log.d("AnswerDropListener", "ACTION_DRAG_EXITED $position")}
                    DragEvent.ACTION_DROP -> {Log.d("AnswerDropListener", "ACTION_DROP $position")}
                    DragEvent.ACTION_DRAG_ENDED -> {Log.d("AnswerDropListener", "ACTION_DRAG_ENDED $position")}
                }

                // For actions other than a drop, the listener returns the consumer's isFree(). A
                // false on ACTION_DRAG_STARTED stops this view from receiving that drag's events,
                // so no drop is delivered here.
                return if (event.action == DragEvent.ACTION_DROP) {
                    // The drag's localState must be a DragLocalState, or this cast throws.
                    answerConsumer.consumeAnswer((event.localState as DragLocalState).answerIndex)
                    (event.localState as DragLocalState).isDropped = true
                    true
                } else {
                    //if the target is free to be plugged, it must return TRUE
                    answerConsumer.isFree()
                }
            }

        })
    }
}
