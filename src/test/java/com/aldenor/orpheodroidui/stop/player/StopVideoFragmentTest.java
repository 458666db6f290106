/*
 * Drives the video stop inside StopConfigChangesActivity under Robolectric. Each test loads a tour
 * through MediaTestSupport, opens stop "poi_video" with open, fires the surface callbacks with
 * createSurface, then waits on the fragment's player state. Time moves only when the main looper
 * is idled in wait, so subtitle timings are checked at exact offsets. Where the order of lifecycle
 * steps and finished downloads matters, downloads are held in a PausedExecutorService.
 * MediaTestSupport.reset runs after each test so shadow media state does not reach the next one.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopConfigChangesActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopVideoFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @After
    public void tearDown() throws Exception {
        MediaTestSupport.reset();
    }

    private static ActivityController<StopConfigChangesActivity> open(Tour tour) {
        // A throwaway Activity only serves as the Context for building the intent; the stop itself
        // is looked up by its id in the given tour.
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_video"));
        // setup drives the activity through create, start and resume, so the fragment is attached
        // when open returns.
        return Robolectric.buildActivity(StopConfigChangesActivity.class, intent).setup();
    }

    private static StopVideoFragment fragment(Activity activity) {
        // The stop fragment sits in the R.id.stop_content container. After recreate a new instance
        // is there, so callers look it up again instead of keeping the old reference.
        return (StopVideoFragment) ((StopConfigChangesActivity) activity).getSupportFragmentManager().findFragmentById(R.id.stop_content);
    }

    /** What the device does once the window is shown: the video surface is created. */
    private static void createSurface(Activity activity) {
        SurfaceView surface = activity.findViewById(R.id.stop_video_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a handler that registers or removes a callback during
        // surfaceCreated does not disturb the iteration over the holder's live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private static void wait(int ms) {
        // idleFor advances the paused main looper's clock by ms and runs every main-thread message
        // that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTheVideoWithItsSubtitlesByTimeAndKeepsThePositionWhenRecreated() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        ActivityController<StopConfigChangesActivity> controller = open(MediaTestSupport.loadTour());
        createSurface(controller.get());
        StopVideoFragment fragment = fragment(controller.get());
        ContentServerRule.await(fragment::isPlaying);

        TextView subtitles = controller.get().findViewById(R.id.stop_video_subtitles);
        // The offsets add up after playback starts: the first subtitle is checked at 100 ms and
        // the second at 500 ms. At 1100 ms no subtitle is shown, and the view is INVISIBLE rather
        // than GONE.
        wait(100);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        assertEquals("Welcome to the museum.", subtitles.getText().toString());
        wait(400);
        assertEquals("Look at the painting.", subtitles.getText().toString());
        wait(600);
        assertEquals(View.INVISIBLE, subtitles.getVisibility());

        // The position is read before recreate, and the rebuilt fragment must be at or past it
        // rather than back at zero. The surface is created again because the new activity has a
        // new SurfaceView.
        long position = fragment.getCurrentPosition();
        controller.recreate();
        createSurface(controller.get());
        StopVideoFragment recreated = fragment(controller.get());
        ContentServerRule.await(recreated::isPlaying);
        assertTrue(recreated.getCurrentPosition() >= position);
    }

    @Test
    public void playsAYouTubeVideoThroughTheStandIn() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        // A one-element array lets the lambda store the shadow of the created player, since a
        // lambda may capture only effectively final locals.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        ActivityController<StopConfigChangesActivity> controller = open(MediaTestSupport.loadTour(
                "<AssetRef id=\"video_video_media\" usage=\"video_media\"/>", "",
                "<Property name=\"video_scaling_type\">fit</Property>",
                "<Property name=\"youtube_url\">https://youtu.be/clip</Property>"));

        // No createSurface call is made here: the test only waits for playback and then checks
        // that the player was given the content server's clip.mp4 as its data source.
        ContentServerRule.await(fragment(controller.get())::isPlaying);
        assertEquals(DataSource.toDataSource(server.baseUrl + "clip.mp4"), player[0].getDataSource());
    }

    @Test
    public void aVideoDownloadedOnceTheStopIsStoppedOrLeftWaitsForItsStart() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        // Counts each MediaPlayer created, so the test can tell whether a finished download made a
        // player while the stop was stopped.
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players[0]++);
        // Downloads submitted through AsyncTask queue in this executor and run only at runAll,
        // which lets the test choose the lifecycle point where they finish.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        Tour tour = MediaTestSupport.loadTour();

        // Downloaded once the stop is stopped: the player waits for its start.
        ActivityController<StopConfigChangesActivity> stopped = open(tour);
        createSurface(stopped.get());
        stopped.pause().stop();
        // The count is taken after stop, so only players made once the download finished would
        // raise it.
        int created = players[0];
        downloads.runAll();
        wait(100);
        assertEquals(created, players[0]);
        stopped.start();
        // The duration matches only once the player has been prepared with the downloaded media
        // after start; 10000 is the value given to setUpMedia.
        ContentServerRule.await(() -> fragment(stopped.get()).getDuration() == 10000);

        // Downloaded anew once the stop is gone.
        for (File saved : new File(stopped.get().getFilesDir(), "persistence/sources").listFiles()) saved.delete();
        ActivityController<StopConfigChangesActivity> gone = open(tour);
        createSurface(gone.get());
        // This download finishes after destroy; the test passes as long as runAll lets no
        // exception escape.
        gone.pause().stop().destroy();
        downloads.runAll();
    }

    @Test
    public void aSubtitleSizeThatIsNoNumberStillPlaysTheVideo() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        ActivityController<StopConfigChangesActivity> controller = open(MediaTestSupport.loadTour(
                "<Property name=\"video_srt_font_size\">16</Property>", "<Property name=\"video_srt_font_size\">big</Property>"));
        createSurface(controller.get());
        ContentServerRule.await(fragment(controller.get())::isPlaying);
    }
}
