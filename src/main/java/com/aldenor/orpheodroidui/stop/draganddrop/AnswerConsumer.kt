package com.aldenor.orpheodroidui.stop.draganddrop

/**
 * A place where a dragged answer can be dropped.
 */
interface AnswerConsumer {
    /**
     * Tells whether the answer at this index belongs in this place.
     */
    fun isRightAnswer(answerIndex: Int): Boolean
    fun isFree(): Boolean
    fun consumeAnswer(index: Int)
}
