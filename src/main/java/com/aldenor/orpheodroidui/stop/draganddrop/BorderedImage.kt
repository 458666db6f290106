/*
 * Frames a bitmap with a solid border 12 dp wide by filling a larger bitmap with the border color
 * and drawing the source inside it, offset by the border width.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue

class BorderedImage{
    companion object{
        fun withBorder(bmp: Bitmap, borderColor: Int, resources: Resources): Bitmap{
            val borderSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, resources.displayMetrics)
            // At density 2.0 the border is 24 px, so a 100x50 bitmap becomes 148x98.
            val borderedBmp = Bitmap.createBitmap((bmp.width + borderSizePx * 2).toInt(), (bmp.height + borderSizePx * 2).toInt(), bmp.config)
            val canvas = Canvas(borderedBmp)
            canvas.drawColor(borderColor)
            canvas.drawBitmap(bmp, borderSizePx, borderSizePx, null)

            return borderedBmp
        }
    }

}
