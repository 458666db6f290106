/*
 * Checks the quiz result screen, StopActivity shown with the StopQuizzAnswerFragment type, for
 * both victory and defeat. openResult edits the sample tour XML as text, parses it with Simple XML
 * and sets it as the current tour, then passes the stop id, victory flag and optional prefix as
 * extras. openWithAudio instead loads the tour through MediaTestSupport with an answer image and
 * answer audio and holds downloads in a PausedExecutorService. Score and visited stops are read
 * back through ScenarioManager for "tour1".
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simpleframework.xml.core.Persister;

import java.nio.file.Files;
import java.nio.file.Paths;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzAnswerFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the result screen of a stop, the sample tour given extra properties on that quiz. */
    private ActivityController<StopActivity> openResult(String stopId, boolean victory, String prefix,
                                                        String extraProperties) throws Exception {
        // The extra properties are inserted right after the quizz_answer_points property, so they
        // land in the same quiz stop. If the file lacks that exact text, String.replace leaves it
        // unchanged and nothing is added.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), "UTF-8")
                .replace("<Property name=\"quizz_answer_points\">10</Property>",
                        "<Property name=\"quizz_answer_points\">10</Property>" + extraProperties);
        // The third argument false makes Persister read non-strictly, so XML elements the Tour
        // class does not map are skipped instead of failing the parse.
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, xml, false));
        Intent intent = new Intent(context, StopActivity.class)
                .putExtra("ARG_STOP_ID", stopId)
                .putExtra(StopActivity.EXTRA_STOP_TYPE, "StopQuizzAnswerFragment")
                .putExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, victory);
        // Without a prefix the extra is absent. With "matching", the fragment reads the matching
        // quiz's lose properties, as the defeat test shows.
        if (prefix != null) intent.putExtra(StopQuizzAnswerFragment.EXTRA_PREFIX, prefix);
        return Robolectric.buildActivity(StopActivity.class, intent).setup();
    }

    @Test
    public void aVictoryShowsItsTextAndImageAddsItsPointsOnceAndOffersTheNextStop() throws Exception {
        ActivityController<StopActivity> controller = openResult("poi_quizz_texts", true, null,
                "<Property name=\"quizz_answer_next\">poi_quizz_code</Property>");
        StopActivity activity = controller.get();
        assertEquals("Right!", ((TextView) activity.findViewById(R.id.stop_quizz_answer_text)).getText().toString());
        ImageView image = activity.findViewById(R.id.stop_quizz_answer_image);
        // The answer image arrives asynchronously, so the test waits for a drawable before
        // checking the score.
        ContentServerRule.await(() -> image.getDrawable() != null);
        // 10 is the quizz_answer_points value in the sample tour, and the stop named by
        // quizz_answer_next is already marked visited.
        assertEquals(10, ScenarioManager.getScore(context, "tour1"));
        assertTrue(ScenarioManager.isVisited(context, "tour1", "poi_quizz_code"));

        Button next = activity.findViewById(R.id.stop_chaining_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Code quiz", next.getText().toString());
        // The button carries the text "Code quiz", and clicking it starts poi_quizz_code.
        next.performClick();
        assertEquals("poi_quizz_code", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));

        // A rotation re-creates the screen without adding the points again.
        controller.recreate();
        assertEquals(10, ScenarioManager.getScore(context, "tour1"));
    }

    @Test
    public void aMatchingDefeatReadsTheMatchingLoseProperties() throws Exception {
        StopActivity activity = openResult("poi_matching", false, "matching", "").get();
        // With victory false and the matching prefix, the text comes from the lose properties, the
        // image and its progress bar are GONE, and no points are added.
        assertEquals("Try again.", ((TextView) activity.findViewById(R.id.stop_quizz_answer_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.stop_quizz_answer_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stop_quizz_answer_pg).getVisibility());
        assertEquals(0, ScenarioManager.getScore(context, "tour1"));
    }

    /** Opens the text quiz's victory screen, its answer audio given, its downloads held until run. */
    private ActivityController<StopActivity> openWithAudio(PausedExecutorService downloads) throws Exception {
        // The executor is installed before the activity is built, so the downloads started during
        // setup queue in it.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        String image = "<AssetRef id=\"quizz_texts_answer_image\" usage=\"quizz_answer_image\"/>";
        // The second string is the answer image reference followed by the quiz's question audio
        // used as answer audio.
        MediaTestSupport.loadTour(image, image + "<AssetRef id=\"quizz_texts_question_audio\" usage=\"quizz_answer_audio\"/>");
        return Robolectric.buildActivity(StopActivity.class, new Intent(context, StopActivity.class)
                .putExtra("ARG_STOP_ID", "poi_quizz_texts")
                .putExtra(StopActivity.EXTRA_STOP_TYPE, "StopQuizzAnswerFragment")).setup();
    }

    @Test
    public void downloadsEndingAfterTheScreenIsGoneAreDropped() throws Exception {
        PausedExecutorService downloads = new PausedExecutorService();
        // All downloads are still queued when the activity is destroyed; runAll then completes
        // them, and the test only requires that no exception escapes.
        openWithAudio(downloads).pause().stop().destroy();
        downloads.runAll();
        // Without the answer audio, the image comes first.
        openResult("poi_quizz_texts", true, null, "").pause().stop().destroy();
        downloads.runAll();
    }

    @Test
    public void theImageStillComesWhenTheAudioEndsWhilePaused() throws Exception {
        PausedExecutorService downloads = new PausedExecutorService();
        // pause comes before any download runs, so the first finished download arrives while the
        // screen is paused.
        ActivityController<StopActivity> controller = openWithAudio(downloads).pause();
        downloads.runAll();
        // idle runs the main-thread messages that the finished downloads posted.
        shadowOf(getMainLooper()).idle();
        // After resume, a second runAll finishes the download queued after the first. The progress
        // bar must end GONE, which shows the image still came although the earlier result arrived
        // during pause.
        controller.resume();
        downloads.runAll();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.stop_quizz_answer_pg).getVisibility());
    }
}
