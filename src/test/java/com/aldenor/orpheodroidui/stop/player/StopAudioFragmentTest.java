/*
 * Plays the sample tour's poi_audio stop in StopActivity under Robolectric, with MediaTestSupport
 * giving every media file a fixed duration and the tour small text edits. Playback, the gallery
 * turning by timecode and the end-of-media jump are driven by moving the main looper clock
 * forward, not by waiting in real time. One test runs an NTP server and an HTTP server on loopback
 * to check the audio's synchro, and one holds AsyncTask downloads back until the fragment is gone.
 * tearDown puts the shared theme and sync state back after each test.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopAudioFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @After
    public void tearDown() throws Exception {
        // The theme and SyncManager are singletons that outlive a test, so they are emptied after
        // each one.
        MediaTestSupport.reset();
    }

    private StopActivity openAudioStop() throws Exception {
        // Every media file reports 10000 ms, the length the end-of-audio check counts towards.
        MediaTestSupport.setUpMedia(10000);
        // Each pair is a text and its replacement, and loadTour throws if a text is missing; the
        // first pair adds audio_open_poi_when_media_finished after the arrows property, the second
        // gives audio_image_2 a 2000 ms timecode.
        Tour tour = MediaTestSupport.loadTour(
                "<Property name=\"gallery_display_arrows\">true</Property>",
                "<Property name=\"gallery_display_arrows\">true</Property>"
                        + "<Property name=\"audio_open_poi_when_media_finished\">poi_html</Property>",
                "<Asset id=\"audio_image_2\" type=\"image\">",
                "<Asset id=\"audio_image_2\" type=\"image\"><PropertySet><Property name=\"timecode\">2000</Property></PropertySet>");
        // stopActivityIntent is handed an unstarted StopActivity, built only to serve as its
        // Context.
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(StopActivity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_audio"));
        return Robolectric.buildActivity(StopActivity.class, intent).setup().get();
    }

    private static StopAudioFragment fragment(StopActivity activity) {
        // The stop's fragment lives in the stop_content container.
        return (StopAudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
    }

    @Test
    public void playsTheDownloadedAudioPagesTheGalleryByTimecodeAndOpensTheNextStopAtTheEnd() throws Exception {
        StopActivity activity = openAudioStop();
        StopAudioFragment fragment = fragment(activity);
        ImageViewPager pager = activity.findViewById(R.id.stop_audio_viewpager);

        // Waits until the audio plays and the gallery holds its two images, so the pager is on
        // image 0 before the clock moves.
        ContentServerRule.await(() -> fragment.isPlaying() && pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(0, pager.getCurrentItem());

        // Past the second image's timecode, the gallery turns to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 2500 ms is past the 2000 ms timecode; the page turn can still land after the clock
        // moves, so it is awaited.
        ContentServerRule.await(() -> pager.getCurrentItem() == 1);
        // Once the page has turned, the player is at least at that timecode.
        assertTrue(fragment.getCurrentPosition() >= 2000);

        // At the end, the stop that audio_open_poi_when_media_finished names opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        // 2500 + 8000 = 10500 ms of looper time, past the 10000 ms duration, so the media has
        // ended and the end action has started the next stop.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("poi_html", next.getStringExtra("ARG_STOP_ID"));
        assertFalse(fragment.isPlaying());
    }

    @Test
    public void theDescriptionButtonOpensTheDescriptionWhileTheAudioGoesOn() throws Exception {
        StopActivity activity = openAudioStop();
        StopAudioFragment fragment = fragment(activity);
        // Waits until the audio is prepared and playing before the controller is used.
        ContentServerRule.await(fragment::isPlaying);

        // The controller is found by its class under the stop's root layout.
        MediaController controller = MediaTestSupport.findView(activity.findViewById(R.id.stop_audio_root_layout), MediaController.class);
        // The button is found by the text of its string resource, so the check follows the strings
        // the app is running with.
        MediaTestSupport.findButton(controller, RuntimeEnvironment.getApplication().getString(R.string.media_controller_description)).performClick();

        Intent description = shadowOf(activity).getNextStartedActivity();
        // The description opens as a Poi HTML stop whose ARG_HTML carries the commentary text.
        assertEquals("Poi HTML", description.getStringExtra("EXTRA_STOP_TYPE"));
        assertTrue(description.getStringExtra("ARG_HTML").contains("Spoken text of the commentary."));
        // The default of true makes the check fail if the extra is missing as well as if it is
        // true; the audio keeps playing after the click.
        assertFalse(description.getBooleanExtra("EXTRA_STOP_PAUSE_AUDIO", true));
        assertTrue(fragment.isPlaying());
    }

    @Test
    public void withSynchroTheAudioPlaysFromWhereTheVideoIs() throws Exception {
        // This machine answers for the NTP server, whose clock is a minute ahead of the device's,
        // and for the "start video" URL: the video started 4 s ago on the NTP clock.
        long ntpAhead = 60000;
        // On the NTP clock the video started 4000 ms ago: device time plus the 60000 ms lead, less
        // 4000.
        long videoStart = System.currentTimeMillis() + ntpAhead - 4000;
        // Port 0 takes a free loopback port, and try-with-resources closes the socket when the
        // test ends.
        try (DatagramSocket ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The thread answers a single request and then ends.
            Thread ntpServer = new Thread(() -> {
                try {
                    // An NTP packet is 48 bytes.
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    ntp.receive(request);
                    // The server's time is the device clock plus a minute.
                    long now = System.currentTimeMillis() + ntpAhead;
                    ByteBuffer answer = ByteBuffer.allocate(48).put(0, (byte) 0x1C);
                    // Bytes 40 and 44 hold the transmit timestamp: seconds since 1900, which are
                    // Unix seconds plus 2208988800, then the milliseconds as a 32-bit fraction, so
                    // 500 ms becomes 500 * 2^32 / 1000 = 2^31.
                    answer.putInt(40, (int) (now / 1000 + 2208988800L)).putInt(44, (int) ((now % 1000) * (1L << 32) / 1000));
                    // The reply goes back to the address and port the request came from.
                    ntp.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            ntpServer.start();
            // The HTTP server also binds a free loopback port.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/start", exchange -> {
                // The body is the video start as decimal milliseconds on the NTP clock.
                byte[] body = String.valueOf(videoStart).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            try {
                // 20000 ms, so the 4 s offset and the later timecode wait both fall well inside
                // the media.
                MediaTestSupport.setUpMedia(20000);
                // The arrows property is replaced by the two synchro properties, which point at
                // the ports just bound; the timecode edit is the same as in openAudioStop.
                Tour tour = MediaTestSupport.loadTour("<Property name=\"gallery_display_arrows\">true</Property>",
                        "<Property name=\"audio_synchro_ntp_server\">127.0.0.1:" + ntp.getLocalPort() + "</Property>"
                                + "<Property name=\"audio_synchro_url_start_video\">http://127.0.0.1:" + http.getAddress().getPort() + "/start</Property>",
                        "<Asset id=\"audio_image_2\" type=\"image\">",
                        "<Asset id=\"audio_image_2\" type=\"image\"><PropertySet><Property name=\"timecode\">2000</Property></PropertySet>");
                Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(StopActivity.class).get(),
                        TourMLManager.getInstance().getStopById(tour, "poi_audio"));
                StopActivity activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
                StopAudioFragment fragment = fragment(activity);

                ContentServerRule.await(fragment::isPlaying);
                // The video started 4 s ago, so playback begins at least there; the 15000 ms bound
                // leaves room for a slow start-up.
                assertTrue(fragment.getCurrentPosition() >= 4000);
                assertTrue(fragment.getCurrentPosition() < 15000);
                // Then the stop goes on as without synchro: no spinner, and the gallery follows the time codes.
                MediaController controller = MediaTestSupport.findView(activity.findViewById(R.id.stop_audio_root_layout), MediaController.class);
                // The controller's progress bar is gone once synced playback runs.
                assertEquals(View.GONE, controller.getProgressBar().getVisibility());
                ImageViewPager pager = activity.findViewById(R.id.stop_audio_viewpager);
                ContentServerRule.await(() -> pager.getCurrentItem() == 1);
            } finally {
                // The HTTP server is stopped in finally, freeing its port and thread even when an
                // assertion fails.
                http.stop(0);
            }
        }
    }

    @Test
    public void downloadsEndingAfterTheStopIsLeftAreLeftAlone() throws Exception {
        // Tasks given to a PausedExecutorService wait until runAll, so the downloads cannot finish
        // before the fragment is removed.
        PausedExecutorService downloads = new PausedExecutorService();
        // AsyncTasks are sent to that executor from here on.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        StopActivity activity = openAudioStop();
        StopAudioFragment fragment = fragment(activity);
        // commitNow removes the fragment at once rather than on a later looper pass.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        // The audio and images arrive for a stop no longer there.
        downloads.runAll();
        // Work posted to the main looper by the finished downloads is run here.
        shadowOf(Looper.getMainLooper()).idle();
        // Audio that arrives for a removed fragment is not played, and the test also fails if
        // handling it throws.
        assertFalse(fragment.isPlaying());
    }
}
