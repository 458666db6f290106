/*
 * Runs a drag-and-drop matching game where answer images are dropped onto option slots, acting as
 * the GameView for a GamePresenter that loads the game, checks answers and owns the media player.
 * State flows into two adapters: an options grid and an answers list. Detached answers, option
 * states, media position and the playing flag are written to the saved state and read back in
 * onViewCreated before loadGame runs, and renderGame then hands the restored lists to both
 * adapters' fill. A rejected answer is flown back to the answers list by a temporary ImageView
 * overlaid on the wrapper layout, with the shared AnimationState flag preventing overlapping
 * animations. A wrong answer with defeat enabled, or a bravo callback, ends the stop by launching
 * the answer stop activity and finishing this one.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.OrpheoTextView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopFactory
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswerGameListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.GameHelper
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

class StopMatchingFragment : StopFragment(), AnswerGameListener, GameView {
    private var isPlaying = true
    /**
     * Shared busy flag: true while a return animation runs or after freeze; animateBack does
     * nothing while it is set.
     */
    private val animationState = AnimationState()
    /**
     * Defaults used until colorsInit replaces them with theme colours.
     */
    private var colorRightAnswer = Color.GREEN
    private var colorWrongAnswer = Color.RED
    private val optionsAdapter = OptionsAdapter()
    private val answersAdapter = AnswersAdapter()
    private val presenter = GamePresenter()
    /**
     * Restored option states and detached answer indices, empty on a fresh start; only renderGame
     * reads them, passing them to the adapters.
     */
    private var optionsRaw: List<OptionRaw> = ArrayList()
    private var answersRaw: List<Int> = ArrayList()

    companion object {
        const val RAW_ANSWER = "RAW_ANSWER"
        const val RAW_OPTION = "RAW_OPTION"
        const val SAVED_INSTANCE_IS_PLAYING = "IsPlaying"
        const val SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_matching, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // -1 stands for no saved playback position and is forwarded to loadGame unchanged.
        var previousPosition = -1
        if (savedInstanceState != null) {
            // A missing key yields an empty list rather than null, so renderGame always has a list
            // to pass on.
            optionsRaw = savedInstanceState.getParcelableArrayList<OptionRaw>(RAW_OPTION)?.toMutableList() ?: ArrayList()
            answersRaw = savedInstanceState.getIntegerArrayList(RAW_ANSWER)?.toMutableList() ?: ArrayList()
            previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION, -1)
            // Defaults to false when the key is absent from a restored state.
            isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING, false)
        }
        // Colours go to optionsAdapter here, before loadGame can trigger renderGame to fill it.
        colorsInit()

        // The view must be set before loadGame, which is given this fragment to call back.
        presenter.setView(this)

        // The theme property is nullable, so the answers area background is only overridden when
        // the theme defines it.
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null) {
            val relativeLayout = requireView().findViewById<RelativeLayout>(R.id.answersRelativeLayout)
            relativeLayout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions")!!)
        }

        // Options use a two-column grid in the vertical configuration and a four-column grid in
        // the horizontal one, chosen by a resource boolean.
        if (!resources.getBoolean(R.bool.optionsRecycleViewHorizontal)) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.optionsRecyclerView)
            recyclerView.layoutManager = GridLayoutManager(context, 2)
        } else if (resources.getBoolean(R.bool.optionsRecycleViewHorizontal)) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.optionsRecyclerView)
            recyclerView.layoutManager = GridLayoutManager(context, 4)
        }

        requireView().findViewById<RecyclerView>(R.id.optionsRecyclerView).adapter = optionsAdapter

        // The answers list scrolls horizontally or vertically depending on its own resource flag.
        if (resources.getBoolean(R.bool.answerRecycleViewHorizontal)) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.answersRecyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        } else if (!resources.getBoolean(R.bool.answerRecycleViewHorizontal)) {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.answersRecyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.answersRecyclerView).adapter = answersAdapter
        // Lets each list keep up to 100 recycled views of type 0 for reuse.
        requireView().findViewById<RecyclerView>(R.id.answersRecyclerView).recycledViewPool.setMaxRecycledViews(0, 100)
        requireView().findViewById<RecyclerView>(R.id.optionsRecyclerView).recycledViewPool.setMaxRecycledViews(0, 100)

        // Answers dropped anywhere on the wrapper are sent back to the answers list
        AnswerDropListener(requireView().findViewById(R.id.wrapperRelativeLayout), -1, object : AnswerConsumer {
            // Reports the wrapper as always free, so it accepts any drop.
            override fun isFree(): Boolean {
                return true
            }

            // Returns true for every index, so no drop on the wrapper is treated as wrong.
            override fun isRightAnswer(answerIndex: Int): Boolean {
                return true
            }

            // The dropped answer index goes back to answersAdapter, returning it to the list.
            override fun consumeAnswer(index: Int) {
                answersAdapter.answerReturned(index)
            }
        })

        // Throws if mStop or mTour is null; previousPosition carries the restored media position,
        // or -1.
        presenter.loadGame(mStop!!, mTour!!, previousPosition)

        requireView().findViewById<OrpheoTextView>(R.id.questionTextView).setTextSize(FontSize.subtitle1)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Saves the current adapter contents so a recreated fragment can refill both lists in the
        // same state.
        savedInstanceState.putIntegerArrayList(RAW_ANSWER, GameHelper.getDetachedAnswers(answersAdapter.options))
        savedInstanceState.putParcelableArrayList(RAW_OPTION, GameHelper.getOptionsState(optionsAdapter.options))
        // Stores -1 when there is no media player, matching the default used on restore.
        savedInstanceState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, presenter.mediaPlayer?.currentPosition ?: -1)
        savedInstanceState.putBoolean(SAVED_INSTANCE_IS_PLAYING, presenter.mediaPlayer?.isPlaying ?: false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The adapter calls back into the fragment only while attached; onDetach clears it so a
        // detached fragment gets no callbacks.
        optionsAdapter.listener = this
    }

    override fun onDetach() {
        super.onDetach()
        optionsAdapter.listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also called from redirectToEnd, so it can run twice for one fragment.
        presenter.destroy()
    }

    override fun context(): Context? {
        return context
    }

    override fun setQuestion(question: String) {
        requireView().findViewById<OrpheoTextView>(R.id.questionTextView).text = question
    }

    override fun renderGame(gameAsset: GameAsset) {
        optionsAdapter.fill(gameAsset, optionsRaw = optionsRaw, answersRaw = answersRaw)
        answersAdapter.fill(gameAsset, answersRaw = answersRaw)
    }

    override fun processAnswer(option: ImageOption, imageView: ImageView) {
        // Passes the presenter the current option list along with the dropped view, which
        // revertResult may later animate back.
        presenter.newAnswer(option, optionsAdapter.options, imageView)
    }

    override fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return presenter.checkAnswer(option, answer)
    }

    /**
     * Marks the option right or wrong; a wrong answer ends the game with victory false only when a
     * lose text is configured, otherwise play continues.
     */
    override fun renderResult(isRight: Boolean, optionIndex: Int) {
        optionsAdapter.setAnswerResult(isRight, optionIndex)
        if (!isRight && isDefeatEnabled()) redirectToEnd(false)
    }

    override fun redirectToBravo() {
        redirectToEnd(true)
    }

    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView) {
        // Clears the flag first because animateBack returns early while it is set, including after
        // freeze.
        animationState.isAnimated().set(false)
        animateBack(
            userAnswerImageView = imageView,
            answer = answer,
            option = option
        )
    }

    override fun freeze() {
        // Blocks animateBack until revertResult clears the flag.
        animationState.isAnimated().set(true)
    }

    /**
     * Lifecycle hooks intentionally have no effect for this stop.
     */
    override fun pause() {

    }

    override fun resume() {

    }

    override fun refresh() {

    }

    override fun clear() {

    }

    override fun preferredScreenOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }


    private fun colorsInit() {
        colorRightAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_right_answer", Color.GREEN)
        colorWrongAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_wrong_answer", Color.RED)
        optionsAdapter.setColors(colorRightAnswer, colorWrongAnswer)
    }

    /**
     * Returns screen coordinates; only differences between two such points are used, which gives
     * offsets relative to a layout.
     */
    private fun getPointInWindow(
        view: View
    ): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    private fun animateBack(
        userAnswerImageView: ImageView,
        answer: ImageAnswer,
        option: ImageOption
    ) {
        // Skips when another return animation is running or the fragment is no longer attached to
        // a context.
        if (animationState.isAnimated().get() || context == null) return

        animationState.isAnimated().set(true)

        var leftMargin: Int
        var topMargin: Int

        val imgView = ImageView(context).also { view ->
            view.setImageBitmap(answer.image)
            val srcPosition = getPointInWindow(userAnswerImageView)
            val rlWrapper = requireView().findViewById<RelativeLayout>(R.id.wrapperRelativeLayout)
            val wrapperPosition = getPointInWindow(rlWrapper)

            // The overlay sits exactly over the dropped image: source at (300, 800) and wrapper at
            // (0, 200) give margins 300 and 600.
            leftMargin = srcPosition.x - wrapperPosition.x
            topMargin = srcPosition.y - wrapperPosition.y
            // Same size as the dropped image, so the swap is not visible.
            val params = RelativeLayout.LayoutParams(userAnswerImageView.width, userAnswerImageView.height)
            params.leftMargin = leftMargin
            params.topMargin = topMargin
            view.layoutParams = params
            requireView().findViewById<RelativeLayout>(R.id.wrapperRelativeLayout).addView(view)
        }

        var objectAnimator: ObjectAnimator
        // The start value is the fresh view's translation, 0, and the target is the answers
        // layout's offset from the source: answers x 1200 minus source x 300 moves 900 pixels.
        if (resources.getBoolean(R.bool.animationHorizontal)) {
            objectAnimator = ObjectAnimator.ofFloat(
                imgView,
                "translationX",
                imgView.translationY,
                (getPointInWindow(requireView().findViewById(R.id.answersRelativeLayout)).x - getPointInWindow(
                    userAnswerImageView
                ).x).toFloat()
            )
        } else {
            objectAnimator = ObjectAnimator.ofFloat(
                imgView,
                "translationY",
                imgView.translationX,
                (getPointInWindow(requireView().findViewById(R.id.answersRelativeLayout)).y - getPointInWindow(
                    userAnswerImageView
                ).y).toFloat()
            )
        }
        // The image stays still for 500 ms, then travels for 100 ms.
        objectAnimator.startDelay = 500
        objectAnimator.duration = 100

        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // The option is cleared as movement starts, while the overlay image stands in for
                // it.
                optionsAdapter.revertAnswer(option)
            }

            override fun onAnimationEnd(animation: Animator) {
                // Removes the overlay, puts the answer back in the list and clears the flag so the
                // next wrong answer can animate.
                requireView().findViewById<RelativeLayout>(R.id.wrapperRelativeLayout)?.removeView(
                    imgView
                )
                answersAdapter.returnAnswer(answer)
                animationState.isAnimated().set(false)
            }

            override fun onAnimationCancel(animation: Animator) {
                // Cancellation performs the same cleanup as normal completion so the flag is never
                // left set.
                requireView().findViewById<RelativeLayout>(R.id.wrapperRelativeLayout)
                    .removeView(imgView)
                answersAdapter.returnAnswer(answer)
                animationState.isAnimated().set(false)
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        objectAnimator.start()
    }

    private fun isDefeatEnabled(): Boolean {
        // Defeat applies only when the stop defines a lose text.
        return TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text") != null
    }

    private fun redirectToEnd(victory: Boolean) {
        // Opens the answer stop screen with the outcome and a prefix, then releases the presenter
        // and closes this activity.
        val intent = StopFactory.stopActivityIntent(requireActivity(), mStop!!, "StopQuizzAnswerFragment")
        intent.putExtra("VICTORY", victory)
        intent.putExtra("PREFIX", "matching")
        startActivity(intent)
        presenter.destroy()
        finishActivity()
    }
}
