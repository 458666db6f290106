/*
 * Wraps a possibly null value so it can travel as one object.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

data class Optional<T>(val value: T? = null)
