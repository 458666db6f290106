/*
 * Checks how the audio stop's player reacts to show time codes, a sync requirement and the
 * headset, on the poi_audio stop opened by openAudioStop. ShowController.sendTimeCode pushes a
 * time code for a stop id, the theme set through MediaTestSupport turns on the headphone check,
 * and the headset is switched on Robolectric's AudioManager or unplugged by broadcast.
 * openAudioStop fills the activity, fragment and controller fields each test then uses, and
 * tearDown resets the shared theme and sync state.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.showcontroller.ShowController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopPlayerFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Set by openAudioStop, which each test calls first.
     */
    private StopActivity activity;
    private StopAudioFragment fragment;
    private MediaController controller;

    @After
    public void tearDown() throws Exception {
        MediaTestSupport.reset();
    }

    /** Opens the audio stop, with the given edits of the tour, until its audio is prepared. */
    private void openAudioStop(String... edits) throws Exception {
        // 20000 ms, so the 3000, 5000 and 9000 ms time codes all fall inside the media.
        MediaTestSupport.setUpMedia(20000);
        // With no edits the loop in loadTour does nothing and the tour loads unchanged.
        Tour tour = MediaTestSupport.loadTour(edits);
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_audio"));
        activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
        fragment = (StopAudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
        controller = MediaTestSupport.findView(activity.findViewById(R.id.stop_audio_root_layout), MediaController.class);
        // The progress bar goes away once the audio is prepared; this is the point each test
        // starts from, whether or not playback has begun.
        ContentServerRule.await(() -> controller.getProgressBar().getVisibility() == View.GONE);
    }

    private static String message(Dialog popup) {
        // Reads the dialog's text from the framework's android.R.id.message view.
        return ((TextView) popup.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aTimeCodeForTheStopSeeksThePlayerAndLocksPause() throws Exception {
        openAudioStop();
        assertTrue(fragment.isPlaying());

        // A time code for another stop must be ignored: had the 9000 ms one been applied, the
        // position would have reached 9000.
        ShowController.sendTimeCode("other_stop", 9000);
        ShowController.sendTimeCode("poi_audio", 5000);
        ContentServerRule.await(() -> fragment.getCurrentPosition() >= 5000);
        assertTrue(fragment.getCurrentPosition() < 9000);

        // With a time code in force, clicking the play button does not pause the player.
        controller.getPlayButton().performClick();
        assertTrue(fragment.isPlaying());
    }

    @Test
    public void aStopThatRequiresSyncRefusesToPlayUntilATimeCodeArrives() throws Exception {
        // sync_required takes the place of the arrows property.
        openAudioStop("<Property name=\"gallery_display_arrows\">true</Property>",
                "<Property name=\"sync_required\">true</Property>");
        assertFalse(fragment.isPlaying());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("This stop plays in sync with the show. Wait for the show to start.", message(popup));

        ShowController.sendTimeCode("poi_audio", 3000);
        ContentServerRule.await(fragment::isPlaying);
        assertTrue(fragment.getCurrentPosition() >= 3000);
        // The arriving time code also closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void withoutAHeadsetPlayShowsThePopup() throws Exception {
        // Set before the stop opens so the headphone check applies from the start, and Robolectric
        // reports no wired headset until told otherwise.
        MediaTestSupport.setTheme("{\"theme_player_disable_if_no_headphone\": true}");
        openAudioStop();
        assertFalse(fragment.isPlaying());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Please plug in your headphones.", message(popup));
        // Dismissed so that the next check sees the popup raised again by the click.
        popup.dismiss();

        controller.getPlayButton().performClick();
        assertFalse(fragment.isPlaying());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // Once the wired headset reads as on, the same click plays.
        controller.getPlayButton().performClick();
        assertTrue(fragment.isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetPausesEvenASyncedStop() throws Exception {
        openAudioStop();
        ShowController.sendTimeCode("poi_audio", 5000);
        ContentServerRule.await(() -> fragment.getCurrentPosition() >= 5000);

        // A state of 0 in ACTION_HEADSET_PLUG means the headset was unplugged.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // The broadcast is delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The stop pauses even though its time code keeps the play button from pausing it.
        assertFalse(fragment.isPlaying());
        assertEquals("Please plug in your headphones.", message(ShadowDialog.getLatestDialog()));
    }
}
