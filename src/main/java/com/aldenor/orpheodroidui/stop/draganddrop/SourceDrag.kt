/*
 * Lets a user drag an answer image out of its view. A touch listener hands motion events to the
 * start-drag behaviour, whose callback installs a drag listener, builds a 130dp shadow from the
 * image's bitmap and starts a drag carrying the option index. The AnswerDetachListener hears
 * answerDetached as each drag starts, and dragCanceled when that drag ends without a drop.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.annotation.SuppressLint
import android.graphics.drawable.BitmapDrawable
import android.content.ClipData
import android.util.Log
import android.util.TypedValue
import android.view.DragEvent
import android.view.View
import android.view.View.OnDragListener
import androidx.core.view.ViewCompat
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

class SourceDrag(view: View, val name: String, private val option:ImageAnswer, val listener: AnswerDetachListener, private val startDragBehaviour: StartDragBehaviour) {

    init {
        attachToView(view)
        Log.d("INIT", "SourceDrag $name")
    }

    @SuppressLint("ClickableViewAccessibility", "WrongConstant")
    private fun attachToView(view: View) {
        val dropListener = OnDragListener { v, event ->
            when (event.action) {
                DragEvent.ACTION_DRAG_ENTERED -> {
                    Log.d("\\/", "ACTION_DRAG_ENTERED SourceDrag $name")
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    Log.d("\\/", "ACTION_DRAG_EXITED SourceDrag $name")
                }
                DragEvent.ACTION_DRAG_STARTED -> {
                    Log.d("\\/", "ACTION_DRAG_STARTED SourceDrag $name")
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    Log.d("\\/", "ACTION_DRAG_ENDED SourceDrag $name")
                }
                DragEvent.ACTION_DROP -> {
                    Log.d("\\/", "ACTION_DROP SourceDrag $name")
                }
            }
            // This runs for every event, and the cast expects the drag to have been started with a
            // DragLocalState, as the start-drag callback below does.
            val dragState = event.localState as DragLocalState
            // Only the end of the drag this view began counts, and removing the listener stops
            // this view from receiving later drag events.
            if (event.action == DragEvent.ACTION_DRAG_ENDED && dragState.view == view) {
                v.setOnDragListener(null)
                if (!dragState.isDropped) {
                    listener.dragCanceled()
                }
            }
            // Returning true keeps this view subscribed to the rest of the drag's events,
            // including ACTION_DRAG_ENDED.
            true
        }
        // Drag support is wired only for this behaviour type; for any other type the view gets no
        // listeners and no tag.
        if(startDragBehaviour is ScrollableStartDragBehavior) {
            view.setOnTouchListener { _, motionEvent ->
                startDragBehaviour.onMotion(motionEvent) {

                    view.setOnDragListener(dropListener)
                    val shadowView = listener.getShadowView(view)
                    // getShadowView must return a ScaledView holding a BitmapDrawable, otherwise
                    // these casts throw.
                    val bitmap = ((shadowView as ScaledView).drawable as BitmapDrawable).bitmap
                    val shadowBitmap = bitmap.copy(bitmap.config, false)
                    val dpValue = 130.0f
                    val shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            dpValue, view.getResources().getDisplayMetrics())
                    val parent = View(view.context)
                    // Setting right and bottom on an unattached view gives it a width and height,
                    // which DragShadowBuilder uses as the shadow size; at a density of 2.0, 130dp
                    // becomes 260 pixels square.
                    parent.right = shadowSize.toInt()
                    parent.bottom = shadowSize.toInt()
                    parent.background = BitmapDrawable(parent.resources, shadowBitmap)
                    val clipBoardData = ClipData.newPlainText("index", this.option.optionIndex.toString())
                    val dragShadow = View.DragShadowBuilder(parent)
                    ViewCompat.startDragAndDrop(
                            view,
                            clipBoardData,
                            dragShadow,
                            DragLocalState(view, false, option.optionIndex),
                            0)
                    listener.answerDetached()

                }
            }
            view.tag = "SourceDrag"
        }
    }
}
