/*
 * Converts game state between view-model objects and plain index lists: options to OptionRaw
 * records and back, and answers to the indices of their detached entries and back.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

class GameHelper {
    companion object {
        fun getOptionsState(optionsList: List<ImageOption>): ArrayList<OptionRaw> {
            return arrayListOf<OptionRaw>().apply {
                this.addAll(optionsList.map {
                    // A missing userAnswer gives a null index.
                    return@map OptionRaw(it.answerIndex, it.userAnswer?.let {
                        it.optionIndex
                    }, it.isRight)
                })
            }
        }

        /**
         * The output follows the order of rawOptionList and reuses the matching ImageOption
         * objects, changing them in place; first throws if an answerIndex has no match, while an
         * unknown user answer index becomes null.
         */
        fun convertOptionState(rawOptionList: List<OptionRaw>, imageOptionList: List<ImageOption>, answerList: List<ImageAnswer>): List<ImageOption> {
            val newOptions = mutableListOf<ImageOption>()
            for (rawOption in rawOptionList) {
                val option = imageOptionList.first { it.answerIndex == rawOption.answerIndex }
                option.isRight = rawOption.isRight
                option.userAnswer = answerList.firstOrNull { it.optionIndex == rawOption.userAnswerIndex }
                newOptions.add(option)
            }
            return newOptions
        }

        fun getDetachedAnswers(answerList: List<ImageAnswer>): ArrayList<Int> {
                return ArrayList(answerList.filter{it.detached}.map { it.optionIndex })
        }

        /**
         * Changes and returns the same list; with answers 0, 1 and 2 and rawDetached [2], only
         * answer 2 ends up detached.
         */
        fun convertDetachedAnswers(rawDetached: List<Int>, answerList: List<ImageAnswer>): List<ImageAnswer> {
            answerList.forEach { it.detached = rawDetached.contains(it.optionIndex) }
            return answerList
        }

    }
}
