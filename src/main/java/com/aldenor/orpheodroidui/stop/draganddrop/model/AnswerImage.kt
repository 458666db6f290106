/*
 * Pairs two nullable bitmaps with an integer option index.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.graphics.Bitmap

data class AnswerImage(val image:Bitmap?, val imageResult:Bitmap?, val optionIndex:Int){
}
