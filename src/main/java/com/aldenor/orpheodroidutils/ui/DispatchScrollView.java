/*
 * Scroll view that passes each touch event reaching its own onTouchEvent to an optional second
 * view, then scrolls as usual. Touches consumed by a child never reach onTouchEvent and are not
 * forwarded. The other view's return value is ignored and does not stop the scroll.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class DispatchScrollView extends ScrollView {

    public DispatchScrollView(Context context) {
        super(context);
    }

    public DispatchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DispatchScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The same MotionEvent is forwarded without any offset, so its coordinates stay relative
        // to this scroll view.
        if(viewToDispatchTouchEvent != null)
            viewToDispatchTouchEvent.dispatchTouchEvent(event);

        return super.onTouchEvent(event);
    }

    /**
     * Null turns forwarding off.
     */
    private View viewToDispatchTouchEvent;

    public View getViewToDispatchTouchEvent() {
        return viewToDispatchTouchEvent;
    }

    public void setViewToDispatchTouchEvent(View viewToDispatchTouchEvent) {
        this.viewToDispatchTouchEvent = viewToDispatchTouchEvent;
    }
}
