package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Receives the answers dropped on the options of the board.
 */
interface AnswerGameListener {
    /**
     * Returns whether the dropped answer is the right one for this option.
     */
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean
    fun processAnswer(option: ImageOption, imageView: ImageView)
}
