/*
 * Checks the text quiz stop "poi_quizz_texts" from the sample tour, opened fresh in openQuiz
 * before each test. Tapping a proposition lays a coloured overlay on it, green for right and red
 * for wrong; overlayColor finds it as the last child of the proposition's parent. After 1300 ms of
 * main-looper time the quiz may start a result screen. One test rewrites the answer index so two
 * propositions are needed. The last test holds downloads so an image arrives only after the
 * activity is destroyed.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzTextsFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StopActivity activity;

    @Before
    public void openQuiz() throws Exception {
        // Each test reads the tour file anew, so edits another test made to the current tour do
        // not carry over; the non-strict read skips unmapped elements.
        Tour tour = new Persister().read(Tour.class, new File("stubs/content/tour.xml"), false);
        TourMLManager.getInstance().setCurrentTour(tour);
        // setup runs create, start and resume, so the quiz views are filled before any test body
        // runs.
        activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_quizz_texts")).setup().get();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** The colour of the overlay the quiz laid over a proposition, or null if there is none. */
    private Integer overlayColor(View proposition) {
        ViewGroup parent = (ViewGroup) proposition.getParent();
        // With fewer than two children the parent holds only the proposition itself, so there is
        // no overlay.
        if (parent.getChildCount() < 2) return null;
        // The overlay is the last child, and its background must be a ColorDrawable; any other
        // background type makes the cast throw ClassCastException.
        return ((ColorDrawable) parent.getChildAt(parent.getChildCount() - 1).getBackground()).getColor();
    }

    @Test
    public void showsTheQuestionAndWinsWithTheRightProposition() throws Exception {
        assertEquals("What colour is the square?", text(R.id.stop_quizz_texts_question).getText().toString());
        assertEquals("Red", text(R.id.stop_quizz_texts_text1).getText().toString());
        assertEquals("Blue", text(R.id.stop_quizz_texts_text2).getText().toString());
        assertEquals("Green", text(R.id.stop_quizz_texts_text3).getText().toString());
        // Only three propositions: the fourth has no text and cannot be chosen.
        assertFalse(text(R.id.stop_quizz_texts_text4).hasOnClickListeners());
        ImageView image = activity.findViewById(R.id.stop_quizz_texts_question_image);
        // The question image loads asynchronously, so the test waits for its drawable before
        // tapping.
        ContentServerRule.await(() -> image.getDrawable() != null);

        text(R.id.stop_quizz_texts_text2).performClick();
        // Proposition 2, "Blue", is the right answer; it turns green at once, but no result starts
        // until the delay has passed.
        assertEquals(Integer.valueOf(Color.GREEN), overlayColor(text(R.id.stop_quizz_texts_text2)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("StopQuizzAnswerFragment", result.getStringExtra(StopActivity.EXTRA_STOP_TYPE));
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
        // The quiz activity finishes as it hands over to the result screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPropositionTurnsRedAndLosesWhenTheStopHasALoseText() {
        // "Red" is wrong, and the sample quiz has a lose text. After the delay the overlay is
        // removed and a defeat result is started.
        text(R.id.stop_quizz_texts_text1).performClick();
        assertEquals(Integer.valueOf(Color.RED), overlayColor(text(R.id.stop_quizz_texts_text1)));

        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNull(overlayColor(text(R.id.stop_quizz_texts_text1)));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertFalse(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, true));
    }

    @Test
    public void oneOfSeveralRightPropositionsNeitherWinsNorLoses() throws Exception {
        MediaTestSupport.loadTour("\"quizz_answers_index\">2<", "\"quizz_answers_index\">2 3<");
        // The activity from openQuiz is replaced by one built after the answer index became "2 3",
        // so both the second and third propositions must be chosen.
        activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_quizz_texts")).setup().get();
        text(R.id.stop_quizz_texts_text2).performClick();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // One of the two right answers alone starts nothing, not even a defeat.
        assertNull(shadowOf(activity).getNextStartedActivity());

        text(R.id.stop_quizz_texts_text3).performClick();
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // The second right answer completes the set, and the result is a victory.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }

    @Test
    public void anImageArrivingAfterTheQuizIsGoneIsDropped() throws Exception {
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        // The added stop uses the texts quiz view with only a question image, whose download waits
        // in the paused executor.
        ScreensTestTour.load("<Stop id=\"poi_late\" view=\"Poi QUIZZ (Texts)\"><Title>Late</Title>"
                + "<AssetRef id=\"quizz_code_question_image\" usage=\"quizz_question_image\"/></Stop>");
        // The activity is destroyed while the image download is still queued; runAll then
        // completes it, and the test only requires that no exception escapes.
        Robolectric.buildActivity(StopActivity.class, new Intent(context, StopActivity.class)
                .putExtra("ARG_STOP_ID", "poi_late")).setup().pause().stop().destroy();
        downloads.runAll();
    }
}
