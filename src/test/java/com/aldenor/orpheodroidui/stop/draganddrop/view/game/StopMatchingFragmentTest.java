/*
 * Drives the drag-and-drop matching stop "poi_matching" inside a StopActivity, with native
 * graphics so target borders can be read back as pixels. openBoard reads the tour XML as text, can
 * strip the lose-text property from it, makes the result current and builds the activity, then
 * waits until both recycler views show two cells. A drag is simulated in two parts: a touch down
 * on the answer image, held until the answer is marked detached, then drag-started, drop and
 * drag-ended events sent to the wrapper layout at the target cell's centre. Answers and targets
 * are looked up by their index fields, so the tests do not depend on the order the adapters list
 * them in.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.DragLocalState;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer;
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.simpleframework.xml.core.Persister;

import io.reactivex.plugins.RxJavaPlugins;

import java.nio.file.Files;
import java.util.ArrayList;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopMatchingFragmentTest {

    /**
     * The property element is removed verbatim from the raw XML. If the stub's text differs from
     * this string, the replace changes nothing.
     */
    private static final String LOSE_TEXT = "<Property name=\"quizz_lose_text\">Try again.</Property>";

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openBoard or by the audio test. Every view helper below reads from its current
     * activity, so after recreate() they see the rebuilt screen.
     */
    private ActivityController<StopActivity> controller;

    /** Opens the sample matching stop (two pairs), with or without its lose text, once its board is shown. */
    private void openBoard(boolean withLoseText) throws Exception {
        // The XML is read as a string so that it can be edited before parsing; parsing is not
        // strict, as in the other tests.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), "UTF-8");
        if (!withLoseText) xml = xml.replace(LOSE_TEXT, "");
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, xml, false));
        controller = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_matching")).setup();
        awaitBoard();
    }

    private void awaitBoard() throws Exception {
        // Two options and two answers, one per pair of the sample stop.
        await(() -> options().getChildCount() == 2 && answers().getChildCount() == 2);
    }

    /** Runs the main looper, its clock going forward, until the condition holds (10 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls against wall-clock time. Each round moves the main looper's clock 50 ms forward
        // and runs whatever falls due, then sleeps 20 ms so work on other threads can advance.
        // After the deadline the condition is checked once more, and a false result fails the test
        // with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private RecyclerView options() {
        return controller.get().findViewById(R.id.optionsRecyclerView);
    }

    private RecyclerView answers() {
        return controller.get().findViewById(R.id.answersRecyclerView);
    }

    private List<ImageOption> optionList() {
        return ((OptionsAdapter) options().getAdapter()).getOptions();
    }

    private List<ImageAnswer> answerList() {
        return ((AnswersAdapter) answers().getAdapter()).getOptions();
    }

    private ImageAnswer answer(int index) {
        // Linear search on the answer's option index. An index that no answer carries fails the
        // test with an AssertionError holding that index.
        for (ImageAnswer answer : answerList()) if (answer.getOptionIndex() == index) return answer;
        throw new AssertionError(index);
    }

    private ImageOption target(int index) {
        // Same search for targets, keyed on the answer index each option expects.
        for (ImageOption option : optionList()) if (option.getAnswerIndex() == index) return option;
        throw new AssertionError(index);
    }

    private View targetCell(int index) {
        // Maps the target to its adapter position, then to the view of the holder laid out there.
        return options().findViewHolderForAdapterPosition(optionList().indexOf(target(index))).itemView;
    }

    /**
     * Holds the answer down until its drag starts, then sends the screen the events of a drag
     * released over the target: started, drop at the target's centre, ended.
     */
    private void dragAnswerOnTarget(int answerIndex, int targetIndex) throws Exception {
        ImageAnswer answer = answer(answerIndex);
        View image = answers().findViewHolderForAdapterPosition(answerList().indexOf(answer))
                .itemView.findViewById(R.id.image);
        // A single down event at (10, 10) in the image's own coordinates with no up event is a
        // hold. Waiting for getDetached marks the moment the screen has started the drag.
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(answer::getDetached);

        View screen = controller.get().findViewById(R.id.wrapperRelativeLayout);
        View target = targetCell(targetIndex);
        // Subtracting the two window positions gives the target's offset inside the screen view,
        // and adding half its size gives its centre. Example: screen at (0, 80) and a 120×120
        // target at (100, 200) give a drop at x = 100 + 60 = 160, y = 120 + 60 = 180.
        int[] screenAt = new int[2];
        int[] targetAt = new int[2];
        screen.getLocationInWindow(screenAt);
        target.getLocationInWindow(targetAt);
        // The local state carries the dragged image and the same answer index the test passed in,
        // so the drop is attributed to that answer.
        DragLocalState state = new DragLocalState(image, false, answerIndex);
        // The three events go in the order a real drag delivers them. The result flag is true only
        // on ACTION_DRAG_ENDED, which reports the drop as accepted.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(state)
                    .setX(targetAt[0] - screenAt[0] + target.getWidth() / 2f)
                    .setY(targetAt[1] - screenAt[1] + target.getHeight() / 2f)
                    .setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
        }
        // Runs the work the drop posted to the main looper before the test checks borders or
        // started activities.
        ShadowLooper.idleMainLooper();
    }

    private int borderColor(int targetIndex) {
        ImageView image = targetCell(targetIndex).findViewById(R.id.image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The top-left pixel of the target's bitmap is read as its border colour.
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void rightAnswersGetAGreenBorderAndWinTheMatchingResult() throws Exception {
        openBoard(true);
        // With one right pair placed, the target turns green and its user-answer overlay stays
        // hidden. No result screen is started yet, because one pair is still open.
        dragAnswerOnTarget(1, 1);
        assertTrue(target(1).isRight());
        assertEquals(Color.GREEN, borderColor(1));
        assertEquals(View.GONE, targetCell(1).findViewById(R.id.userAnswerImageView).getVisibility());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The second right pair completes the board, which starts the quiz answer screen with the
        // "matching" prefix and a victory.
        dragAnswerOnTarget(2, 2);
        Intent result = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("StopQuizzAnswerFragment", result.getStringExtra(StopActivity.EXTRA_STOP_TYPE));
        assertEquals("matching", result.getStringExtra(StopQuizzAnswerFragment.EXTRA_PREFIX));
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }

    @Test
    public void aWrongAnswerGetsARedBorderThenGoesBack() throws Exception {
        openBoard(false);
        // Without a lose text, a wrong pair gets a red border and shows the user's answer on the
        // target.
        dragAnswerOnTarget(2, 1);
        assertEquals(Color.RED, borderColor(1));
        assertEquals(View.VISIBLE, targetCell(1).findViewById(R.id.userAnswerImageView).getVisibility());

        // The wrong answer then goes back by itself: the target's user answer is cleared, the
        // answer is no longer detached, and the border returns to transparent with no result
        // screen.
        await(() -> target(1).getUserAnswer() == null && !answer(2).getDetached());
        assertFalse(target(1).isRight());
        assertEquals(Color.TRANSPARENT, borderColor(1));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aWrongAnswerLosesWhenTheStopHasALoseText() throws Exception {
        openBoard(true);
        // The same wrong pair, with the lose text present, ends the game at once as a loss.
        dragAnswerOnTarget(2, 1);
        Intent result = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("matching", result.getStringExtra(StopQuizzAnswerFragment.EXTRA_PREFIX));
        assertFalse(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, true));
    }

    @Test
    public void theBoardSurvivesRotation() throws Exception {
        openBoard(true);
        dragAnswerOnTarget(1, 1);

        // recreate() destroys the activity and builds a new one. The checks below show the placed
        // right pair and both answers' detached states are restored.
        controller.recreate();
        awaitBoard();
        await(() -> target(1).isRight());
        assertEquals(Color.GREEN, borderColor(1));
        assertTrue(answer(1).getDetached());
        assertFalse(answer(2).getDetached());
    }

    @Test
    public void aQuestionAudioThatCannotBeOpenedIsLoggedNotThrown() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // RxJava errors that reach no subscriber go to this handler instead of the thread's
        // uncaught-exception handler, so they are collected here.
        RxJavaPlugins.setErrorHandler(errors::add);
        String ref = "<AssetRef id=\"matching_2_drag\" usage=\"matching_2_image_to_drag\"/>";
        MediaTestSupport.loadTour(ref, ref + "<AssetRef id=\"m_audio\" usage=\"matching_question_audio\"/>",
                "<Asset id=\"matching_2_drag\"", "<Asset id=\"m_audio\" type=\"matching_question_audio\">"
                        + "<Source format=\"audio/wav\" uri=\"http://localhost:8080/audio.wav\" filesize=\"8044\"/></Asset>"
                        + "<Asset id=\"matching_2_drag\"");
        controller = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_matching")).setup();
        awaitBoard();
        // The wait ends as soon as RxJava reports an error or the GamePresenter tag logs
        // something. The handler is reset before the assertion so that a failure does not leave it
        // installed, and comparing with "[]" prints any collected errors in the failure message.
        await(() -> !errors.isEmpty() || !ShadowLog.getLogsForTag("GamePresenter").isEmpty());
        RxJavaPlugins.reset();
        assertEquals("[]", errors.toString());
    }
}
