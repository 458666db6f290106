/*
 * Robolectric tests for the 360-degree video stop, using MediaTestSupport's media setup and
 * ShadowMediaPlayer. The first test checks that the factory routes the stop to
 * StopVideo360Activity and that playback starts from a clip.mp4 source. It then checks that the
 * on-screen controller pauses and restarts the player. The other two tests hold background loads
 * in a PausedExecutorService so they can place them against lifecycle steps. One checks that a
 * user pause survives recreation; the other checks that leaving the stop before loading finishes
 * creates no MediaPlayer. tearDown resets the shared media setup after every test.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;
import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopVideo360FragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @After
    public void tearDown() throws Exception {
        // MediaTestSupport is configured by static calls in each test, so it is reset after each
        // test to keep the next one independent.
        MediaTestSupport.reset();
    }

    @Test
    public void theVideoReachesTheVrViewAndPlaysAndPausesThroughTheController() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        // A one-slot array lets the create listener store the shadow, since a lambda can only
        // capture effectively final locals.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Tour tour = MediaTestSupport.loadTour();
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_video360"));
        // The generic stop factory must choose the 360 activity for this stop type.
        assertEquals(StopVideo360Activity.class.getName(), intent.getComponent().getClassName());
        StopVideo360Activity activity = Robolectric.buildActivity(StopVideo360Activity.class, intent).setup().get();
        StopVideo360Fragment fragment = (StopVideo360Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);

        // Playback starts asynchronously, so the test waits for isPlaying before reading the
        // player's data source.
        ContentServerRule.await(fragment::isPlaying);
        // The data source's private dataSource field is read through ReflectionHelpers. Only its
        // ending is checked, and the full value is the assertion message.
        String source = ReflectionHelpers.getField(player[0].getDataSource(), "dataSource");
        assertTrue(source, source.endsWith("clip.mp4"));

        // A tap on the video shows the controller; its button pauses, then plays again.
        VrVideoView videoView = activity.findViewById(R.id.video_view);
        // Tapping the video view shows the MediaController, which is then found by type inside the
        // 360 container.
        videoView.performClick();
        MediaController controller = MediaTestSupport.findView(activity.findViewById(R.id.stop_video_360_container), MediaController.class);
        assertTrue(controller.isShowing());
        Button play = (Button) controller.getPlayButton();
        // While the video plays, the button shows the pause label. Each click toggles both the
        // fragment and the shadow player: PAUSED after the first click, STARTED after the second.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.media_controller_pause), play.getText().toString());
        play.performClick();
        assertFalse(fragment.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        play.performClick();
        assertTrue(fragment.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    /**
     * The controller is returned rather than the activity, so tests can drive pause, stop, destroy
     * and recreate themselves.
     */
    private static ActivityController<StopVideo360Activity> open() throws Exception {
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(MediaTestSupport.loadTour(), "poi_video360"));
        return Robolectric.buildActivity(StopVideo360Activity.class, intent).setup();
    }

    /**
     * The fragment is looked up through controller.get() each time, so after recreate it returns
     * the new fragment, not the destroyed one.
     */
    private static StopVideo360Fragment fragment(ActivityController<StopVideo360Activity> controller) {
        return (StopVideo360Fragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.stop_content);
    }

    @Test
    public void aVideoPausedByTheUserStaysPausedWhenTheScreenIsRecreated() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        // Every AsyncTask now waits in this executor until runNext or runAll, which lets the test
        // decide when loads happen.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<StopVideo360Activity> controller = open();
        loads.runAll();
        ContentServerRule.await(fragment(controller)::isPlaying);
        // The user's pause, through the controller's button, before the screen is recreated.
        MediaTestSupport.findView(controller.get().findViewById(R.id.stop_video_360_container), MediaController.class).getPlayButton().performClick();

        // recreate tears down and rebuilds the activity. The new instance's loads are queued, and
        // runAll executes them.
        controller.recreate();
        loads.runAll();
        StopVideo360Fragment recreated = fragment(controller);
        // A positive duration shows the new fragment has prepared the video, so the not-playing
        // check comes after loading, not before it.
        ContentServerRule.await(() -> recreated.getDuration() > 0);
        assertFalse(recreated.isPlaying());
    }

    @Test
    public void aVideoLoadedOnceTheStopIsLeftStartsNoPlayer() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        // A counter in an array, so the create listener can count every MediaPlayer made during
        // the test.
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players[0]++);
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);

        // Left once downloaded, before its loading.
        ActivityController<StopVideo360Activity> downloaded = open();
        // Only the first queued task runs before the screen is torn down. The rest run after
        // destroy and must not create a player.
        loads.runNext();
        downloaded.pause().stop().destroy();
        loads.runAll();
        // Left before it is downloaded anew.
        for (File saved : new File(downloaded.get().getFilesDir(), "persistence/sources").listFiles()) saved.delete();
        open().pause().stop().destroy();
        loads.runAll();
        // Idling the main looper runs callbacks posted by the background work, so a late player
        // creation would still be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, players[0]);
    }
}
