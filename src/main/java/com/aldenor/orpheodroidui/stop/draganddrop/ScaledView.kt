/*
 * An image view whose whole drawing is scaled by scaleFactor around the top-left corner. Save and
 * restore keep the scale from affecting later drawing on the same canvas.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ScaledView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1): AppCompatImageView(context, attrs, defStyleAttr) {
    var scaleFactor = 1.0f

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleFactor, scaleFactor)
        super.onDraw(canvas)
        canvas.restore()
    }
}
