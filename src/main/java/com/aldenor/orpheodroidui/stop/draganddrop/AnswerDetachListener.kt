package com.aldenor.orpheodroidui.stop.draganddrop

import android.view.View

/**
 * Told by a drag source when its answer leaves it and when the drag is cancelled.
 */
interface AnswerDetachListener {
    /**
     * Returns the view drawn under the finger while the given view is dragged.
     */
    fun getShadowView(view: View): View
    fun dragCanceled()
    fun answerDetached()
}
