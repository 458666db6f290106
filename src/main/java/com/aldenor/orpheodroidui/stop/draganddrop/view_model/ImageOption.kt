package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * This class manage the images' option
 *
 * @param image : the bitmap for the current image dragged/draggable when is dropped
 * @param answerIndex : the id of the answer
 * @param userAnswer : the image answer that Drag and Drop contain
 * @param isRight : a boolean that check if the options' result is the same of the template
 */
data class ImageOption(
        val image : Bitmap,
        val answerIndex : Int,
        var userAnswer : ImageAnswer?,
        var isRight : Boolean)
