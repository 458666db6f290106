package com.aldenor.orpheodroidui.stop.draganddrop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds whether an answer animation is running, so a second one is not started meanwhile.
 */
class AnimationState {
    private val animated = AtomicBoolean(false)

    /**
     * Returns the flag itself, so callers can compareAndSet it to claim the animation.
     */
    fun isAnimated(): AtomicBoolean {
        return animated
    }
}
