package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * The screen that GamePresenter drives: the board, its results and the end of the game.
 */
interface GameView {
    /**
     * Nullable, so callers must check it before use.
     */
    fun context(): Context?
    fun setQuestion(question: String)
    fun renderGame(gameAsset: GameAsset)
    /**
     * optionIndex is the index of the option the result is shown on.
     */
    fun renderResult(isRight: Boolean, optionIndex: Int)
    fun redirectToBravo()
    fun showProgress()
    fun hideProgress()
    fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView)
    fun freeze()
}
