/*
 * Text view that paints a progress arc in dispatchDraw, which runs after the text view's own
 * drawing. setProgress stores a percentage and a color. The arc is round-capped, 8 pixels wide and
 * runs clockwise from the top, and nothing is drawn for progress 0 or below. setProgress does not
 * redraw, so a new value shows at the next draw pass.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircleProgress extends AppCompatTextView {

    private int progress;
    private int color = Color.BLACK;

    public CircleProgress(Context context) {
        super(context);

        init();
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Clears the will-not-draw flag so the draw pass is not skipped for this view.
        setWillNotDraw(false);
    }

    public void setProgress(int progress, int color){
        this.progress = progress;
        this.color = color;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (progress > 0) {
            Paint paintArc = new Paint();
            paintArc.setAntiAlias(true);
            paintArc.setStyle(Paint.Style.STROKE);
            paintArc.setColor(color);
            paintArc.setStrokeWidth(8);
            paintArc.setStrokeCap(Paint.Cap.ROUND);

            Paint paintCircle = new Paint();
            paintCircle.setAntiAlias(true);
            paintCircle.setStyle(Paint.Style.FILL);
            paintCircle.setColor(Color.TRANSPARENT);

            // The product and division are integer arithmetic before the float conversion:
            // progress 37 gives 13320 / 100 = 133 degrees, and 100 gives a full 360.
            float centerAngle = (progress * 360) / 100;

            // The 10-pixel inset exceeds half the 8-pixel stroke, so the stroke stays inside the
            // view; a start angle of 270 degrees is the top of the oval.
            canvas.drawArc(new RectF(10f, 10f, getWidth()-10, getHeight()-10), 270f, centerAngle, false, paintArc);
        }


        super.dispatchDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);



    }

}
