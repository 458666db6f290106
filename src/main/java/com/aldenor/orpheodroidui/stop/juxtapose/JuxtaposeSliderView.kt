/*
 * Draws a white line across the view with a round handle on it, and moves both to the finger. A
 * touch sets the progress to the touched percent of the width, or of the height when vertical.
 * setProgress clamps the value to 0..max, stores it, calls the listener and redraws. onDraw places
 * the line at that same percent of the current size, so the handle follows the finger whatever the
 * view's size.
 */
package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Before/after slider laid over the two images: a handle that the finger drags along the width
 * (or the height), whose progress is the percent of the length where it stands, from 0 to max.
 */
class JuxtaposeSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class Orientation { Horizontal, Vertical }

    /**
     * Upper bound used by setProgress. Touches compute percents, so a max below 100 stops the
     * handle early: with max 50, a touch at 80% gives 50.
     */
    private var maxProgress = 100
    private var currentProgress = 0
    private var orientation = Orientation.Horizontal
    private var listener: ((Int) -> Unit)? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // Sizes are scaled by display density, so the 3 dp line is 9 px on a density-3 screen.
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val handleRadius = 16 * resources.displayMetrics.density

    fun setOnProgressChangeListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setMax(max: Int) {
        maxProgress = max
        // Lowering max below the current progress moves the handle and notifies the listener.
        // Raising max changes nothing.
        if (currentProgress > max) setProgress(max)
    }

    /** Sets the progress, kept between 0 and max, and tells the listener. */
    fun setProgress(progress: Int) {
        currentProgress = progress.coerceIn(0, maxProgress)
        // The listener is called on every call, even when the value is unchanged, so it fires on
        // each move event.
        listener?.invoke(currentProgress)
        invalidate()
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val length = if (orientation == Orientation.Horizontal) width else height
                // A length of 0 means the view is not laid out yet, and such a touch leaves the
                // progress alone.
                if (length > 0) {
                    val position = if (orientation == Orientation.Horizontal) event.x else event.y
                    // Example: a touch at x = 270 on a 360 px wide view gives 270 * 100 / 360 =
                    // 75.
                    setProgress((position * 100 / length).toInt())
                }
                // Keeps a scrolling parent from taking over the drag. Returning true on the down
                // event keeps the following move events coming here.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        // Other actions, such as lifting the finger, go to the default handling.
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (orientation == Orientation.Horizontal) {
            // The drawn position always divides by 100, not by max, matching how touches turn
            // positions into progress.
            val x = width * currentProgress / 100f
            canvas.drawLine(x, 0f, x, height.toFloat(), linePaint)
            canvas.drawCircle(x, height / 2f, handleRadius, handlePaint)
        } else {
            val y = height * currentProgress / 100f
            canvas.drawLine(0f, y, width.toFloat(), y, linePaint)
            canvas.drawCircle(width / 2f, y, handleRadius, handlePaint)
        }
    }
}
