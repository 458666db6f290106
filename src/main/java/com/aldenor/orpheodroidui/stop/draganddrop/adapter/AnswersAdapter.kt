/*
 * Shows the answer images in a RecyclerView and keeps each answer's detached flag in step with
 * drags. fill builds the list from the game asset and restores saved detached indices. Binding
 * attaches a SourceDrag whose callbacks flip the flag, and answerReturned or returnAnswer clear
 * it. Every change calls notifyDataSetChanged, and a detached answer is bound with an empty image.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.ScaledView
import com.aldenor.orpheodroidui.stop.draganddrop.ScrollableStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

class AnswersAdapter : RecyclerView.Adapter<AnswersAdapter.ViewHolder>()  {

    var options: List<ImageAnswer> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswersAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.stop_draganddrop_answer_cell, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return options.size
    }


    /**
     * Each asset answer must have image and imageResult set, since the !! throws otherwise; an
     * empty answersRaw leaves every answer not detached.
     */
    fun fill(gameAsset: GameAsset, answersRaw: List<Int>){

        var answers = ArrayList<ImageAnswer>()
        for ( answer in gameAsset.answer) {
            answers.add(ImageAnswer(answer.image!!, answer.imageResult!!, answer.optionIndex, false))
        }
        options  = answers
        if(answersRaw.isNotEmpty()){
            options = GameHelper.convertDetachedAnswers(answersRaw, answers)
        }
        notifyDataSetChanged()
    }

    @SuppressLint("WrongConstant")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        Log.d("BIND-VIEW", "position ${position} holder id ${holder.itemView.hashCode()}")
        val option = options[position]
        holder.itemView.findViewById<ScaledView>(R.id.image).setImageBitmap(option.image)

        // The tag check keeps a view that already carries the SourceDrag tag from getting a second
        // drag handler.
        if( holder.itemView.tag != "SourceDrag" ) {

            SourceDrag(holder.itemView.findViewById<ScaledView>(R.id.image), "AnswerAdapter($position)", option, listener = object: AnswerDetachListener {
                override fun getShadowView(view: View): View {
                    return view.findViewById(R.id.image)
                }

                // Called when the drag ends without a drop, so the image is shown again.
                override fun dragCanceled() {
                    option.detached = false
                    notifyDataSetChanged()
                }

                override fun answerDetached() {
                    option.detached = true
                    notifyDataSetChanged()
                }
            }, ScrollableStartDragBehavior(holder.itemView.context))


        }

        // This runs after the drag hookup, so a detached answer leaves an empty slot instead of
        // the bitmap set above.
        if(option.detached) {
            holder.itemView.findViewById<ScaledView>(R.id.image).setImageBitmap(null)
        }else{
            holder.itemView.findViewById<ScaledView>(R.id.image).setImageBitmap(option.image)
        }
    }


    fun answerReturned(index: Int){
        // Throws NoSuchElementException if no answer has this optionIndex.
        options.first{it.optionIndex ==index}.detached = false
        notifyDataSetChanged()
    }


    /**
     * Does the same as answerReturned, matching on the given answer's optionIndex.
     */
    fun returnAnswer(answer: ImageAnswer){
        options.first{ answer.optionIndex == it.optionIndex }.detached = false
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
