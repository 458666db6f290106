package com.aldenor.orpheodroidui.stop.draganddrop.view_model

import android.graphics.Bitmap

/**
 * This class manage the images' answer
 *
 * @param image : the template's image for the current drag and drop
 * @param imageResult : the bitmap for the current image dropped/droppable when is dropped
 * @param optionIndex : the id of the options
 * @param detached : a boolean that check if the choice is dropped
 */
data class ImageAnswer(
        val image : Bitmap,
        val imageResult : Bitmap,
        val optionIndex : Int,
        var detached : Boolean)
