/*
 * Wraps a horizontal scroll view with a lock flag that callers flip through setScrollingEnabled,
 * and it starts unlocked. While it is locked, both touch hooks return false without reaching the
 * base class, so no scroll gesture starts and the view neither consumes nor intercepts touches.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class LockableHorizontallScrollView extends HorizontalScrollView implements ILockableScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = true;

    public LockableHorizontallScrollView(Context context) {
        super(context);
    }

    public LockableHorizontallScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableHorizontallScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    @Override
    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Do not scroll if not enabled for scrolling
        return mScrollable && super.onTouchEvent(ev);
    }

    /**
     * The short-circuit skips super while locked, so touches are never taken away from child
     * views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

}
