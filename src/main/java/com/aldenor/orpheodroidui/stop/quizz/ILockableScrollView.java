package com.aldenor.orpheodroidui.stop.quizz;

/**
 * A scroll view whose scrolling can be switched off and on.
 */
public interface ILockableScrollView {

    /**
     * False stops scrolling and true allows it again.
     */
    void setScrollingEnabled(boolean enabled);

    boolean isScrollable();
}
