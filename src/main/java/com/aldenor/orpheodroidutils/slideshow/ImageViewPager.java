/*
 * ViewPager whose paging can be switched off with setPagingEnabled; when off, it neither
 * intercepts nor handles touches, so they stay with its children. An IllegalArgumentException
 * thrown by the superclass touch handling is caught and reported as an unhandled event. After a
 * configuration change it reattaches its own adapter on the next message-loop turn so the pages
 * are rebuilt, then returns to the page that was showing.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPager extends ViewPager {

    // When false, the pager ignores all touch events.
    private boolean isPagingEnabled = true;

    public ImageViewPager(Context context){
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the rebuild runs after this callback and the superclass handling have
        // returned.
        post(() -> {
            // Rebuild the pages by resetting the adapter, keeping the current page
            int currentItem = getCurrentItem();
            setAdapter(getAdapter());
            setCurrentItem(currentItem);
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // With paging off, the superclass is not consulted at all.
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException exception) {
            // ignore.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPagingEnabled) {

            // ViewPager may throw IllegalArgumentException on some touch events
            try {
                return super.onTouchEvent(event);

            }catch (IllegalArgumentException e){
                return false;
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.isPagingEnabled = pagingEnabled;
    }
}
