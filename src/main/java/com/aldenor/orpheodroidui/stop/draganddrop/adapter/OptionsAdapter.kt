/*
 * Shows each option image as a drop target in a drag-and-drop answer game. fill builds the option
 * and answer lists from a GameAsset and can restore saved state through GameHelper.
 * onBindViewHolder gives each cell an AnswerDropListener whose consumer finds the dropped answer
 * by index and passes it to the external AnswerGameListener to check and process. setAnswerResult
 * and revertAnswer then update the shared ImageOption objects, and these updates end with
 * notifyDataSetChanged so every cell rebinds from that state. A placed answer can be dragged out
 * again through SourceDrag, and a cancelled drag puts it back.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.BorderedImage
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

import kotlinx.android.synthetic.main.stop_draganddrop_option_cell.view.*

class OptionsAdapter : RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    // Options and answers are paired by number: an option's answerIndex is compared with an
    // answer's optionIndex.
    var options: List<ImageOption> = listOf()
    var answers: List<ImageAnswer> = listOf()

    var listener: AnswerGameListener? = null

    private var colorRightAnswer: Int = Color.GREEN
    private var colorWrongAnswer: Int = Color.RED

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = this.options[position]
        holder.itemView.image.setImageBitmap(option.image)
        holder.listener = AnswerDropListener(holder.itemView, position, object : AnswerConsumer {
            override fun isRightAnswer(answerIndex: Int): Boolean {
                // first throws NoSuchElementException if no answer carries this index. The answer
                // is stored on the option before checking, and the result is false when no
                // listener is set.
                val answer = answers.first { it.optionIndex == answerIndex }
                option.userAnswer = answer
                return listener?.checkAnswer(option, answer) ?: false
            }

            override fun isFree(): Boolean {
                // A cell accepts a drop only while it holds no answer.
                return option.userAnswer == null
            }

            override fun consumeAnswer(index: Int) {
                val answer = answers.first { it.optionIndex == index }
                option.userAnswer = answer
                if (listener != null) {
                    listener!!.processAnswer(
                        option,
                        holder.itemView.userAnswerImageView
                    )
                }
                holder.listener =
                    null // remove the drop listener so no other answer can be dropped here
                notifyDataSetChanged()
            }

        })
        // A right answer replaces the option image with the answer's imageResult in the
        // right-answer border and hides the overlay. A wrong answer shows the answer in the
        // overlay and borders the option in the wrong-answer colour.
        if (option.userAnswer != null) {
            holder.itemView.userAnswerImageView.visibility = View.VISIBLE
            if (option.isRight) {
                holder.itemView.image.setImageBitmap(BorderedImage.withBorder(option.userAnswer!!.imageResult,colorRightAnswer, holder.itemView.context.resources))
                holder.itemView.userAnswerImageView.setImageBitmap(null)
                holder.itemView.userAnswerImageView.visibility = View.GONE
                holder.itemView.userAnswerImageView.setOnTouchListener(null)

            }
            else if (!option.isRight) {
                holder.itemView.userAnswerImageView.setImageBitmap(option.userAnswer!!.image)
                holder.itemView.image.setImageBitmap(BorderedImage.withBorder(option.image, colorWrongAnswer, holder.itemView.context.resources))
            }
            // Make the user answer draggable so it can be detached again; a cancelled drag restores it.
            SourceDrag(
                holder.itemView.userAnswerImageView,
                "OptionsAdapter($position)",
                option.userAnswer!!,
                object : AnswerDetachListener {

                    // Holds the answer taken off on detach so dragCanceled can restore it. Each
                    // bind creates a new listener, so this value lives only for one drag source.
                    private var detachedUserAnswer: ImageAnswer? = null

                    // Clearing userAnswer and rebinding shows the cell as empty, so isFree reports
                    // true while the answer is being dragged.
                    override fun answerDetached() {
                        detachedUserAnswer = option.userAnswer
                        option.userAnswer = null
                        notifyDataSetChanged()
                    }

                    // Restores the answer and reports it to the listener again, so the cell
                    // returns to its state from before the drag.
                    override fun dragCanceled() {
                        option.userAnswer = detachedUserAnswer
                        this@OptionsAdapter.listener?.processAnswer(option, holder.itemView.userAnswerImageView)
                        this@OptionsAdapter.notifyDataSetChanged()
                    }

                    override fun getShadowView(view: View): View {
                        return view
                    }
                },
                SimpleStartDragBehavior()
            )

        } else {
            // An empty cell hides the overlay and draws the option with a transparent border.
            holder.itemView.userAnswerImageView.setImageBitmap(null)
            holder.itemView.userAnswerImageView.visibility = View.GONE
            holder.itemView.image.setImageBitmap(
                BorderedImage.withBorder(
                    option.image,
                    borderColor = Color.TRANSPARENT,
                    resources = holder.itemView.context.resources
                )
            )
        }
    }

    override fun getItemCount(): Int {
        return this.options.size
    }

    // attachToRoot is false because the RecyclerView attaches the holder's view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.stop_draganddrop_option_cell, parent, false)
        return ViewHolder(
            view
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Drop listener for this cell; consumeAnswer sets it to null once an answer is placed.
         */
        var listener: AnswerDropListener? = null
    }

    fun setAnswerResult(right: Boolean, optionIndex: Int) {
        // Throws if no option has this index. The isRight flag decides which branch
        // onBindViewHolder takes on the next bind.
        options.first { option -> option.answerIndex == optionIndex }.isRight = right
        notifyDataSetChanged()
    }

    // Empty optionsRaw and answersRaw mean a fresh game built straight from the asset. The `!!` on
    // asset images throws if any image is missing. Answers are converted before options because
    // convertOptionState receives the converted answer list.
    fun fill(gameAsset: GameAsset, optionsRaw: List<OptionRaw>, answersRaw: List<Int>) {
        val options: MutableList<ImageOption> = mutableListOf()
        val answers: MutableList<ImageAnswer> = mutableListOf()
        gameAsset.answer.forEach { a ->
            answers.add(
                ImageAnswer(
                    a.image!!,
                    a.imageResult!!,
                    a.optionIndex,
                    false
                )
            )
        }
        gameAsset.option.forEach { o ->
            options.add(
                ImageOption(
                    o.image!!,
                    o.answerIndex,
                    null,
                    false
                )
            )
        }
        this.options = options
        this.answers = answers
        if(answersRaw.isNotEmpty()) {
            this.answers = GameHelper.convertDetachedAnswers(answersRaw, answers)
        }
        if(optionsRaw.isNotEmpty()) {
            this.options = GameHelper.convertOptionState(optionsRaw, options, this.answers)
        }
        notifyDataSetChanged()
    }

    // Matches the option by answerIndex rather than by reference, then clears both the placed
    // answer and the result, so the cell binds as empty.
    fun revertAnswer(option: ImageOption) {
        options.first { o -> o.answerIndex == option.answerIndex }.userAnswer = null
        options.first { o -> o.answerIndex == option.answerIndex }.isRight = false
        notifyDataSetChanged()
    }

    /**
     * Overrides the default border colors for right and wrong answers
     */
    fun setColors(
        colorRightAnswer: Int,
        colorWrongAnswer: Int
    ) {
        // The colours are not redrawn here; they take effect the next time cells are bound.
        this.colorRightAnswer = colorRightAnswer
        this.colorWrongAnswer = colorWrongAnswer
    }
}
