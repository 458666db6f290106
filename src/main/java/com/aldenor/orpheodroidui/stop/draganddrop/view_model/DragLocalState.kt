package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.view.View

/**
 * This class manage the dragAndDrop's utils
 */
data class DragLocalState(
        val view: View,
        var isDropped: Boolean = false,
        val answerIndex : Int)
