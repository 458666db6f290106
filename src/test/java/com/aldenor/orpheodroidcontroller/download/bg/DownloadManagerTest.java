/*
 * Tests the DownloadManager singleton against the stub content server, with the sample tour read
 * from stubs/content/tour.xml before each test. A Recorder handler logs asset, completion and
 * failure events as strings, and each test checks their count, order or content, mostly after
 * waiting for the "all" event. Tests cover one stop's assets, a zip bundle, the progressive and
 * specific tour processes, a source missing on the server, and the progressive count of required
 * assets when the intro stop is next to the root.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.download.process.ProgressiveDownloadProcess;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final DataFilesPersistence persistence = new DataFilesPersistence(context);
    /**
     * One instance for the whole process, so a download process set in one test carries into the
     * next unless restoreProcess resets it.
     */
    private final DownloadManager manager = DownloadManager.getInstance();
    private Tour tour;

    /** Records the events it receives, in order. */
    private static class Recorder extends DownloadAssetHandler {
        /**
         * A synchronized list, so the handler can append while the test reads it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onDownloadedAsset(DownloadAsset downloadAsset) {
            events.add("asset " + downloadAsset.getAsset().getId());
        }

        @Override
        public void onDownloadedAllAssets() {
            events.add("all");
        }

        @Override
        public void onFailureDownloadTask(String downloadTaskId, Throwable e) {
            events.add("failure " + downloadTaskId);
        }
    }

    @Before
    public void readTour() throws Exception {
        // The false argument turns off strict parsing, so XML elements and attributes the Tour
        // class does not map are ignored rather than failing the read.
        tour = new Persister().read(Tour.class, new File("stubs/content/tour.xml"), false);
    }

    @After
    public void restoreProcess() {
        // Tests that switch to "Progressive" or "Specific" rely on this to leave the shared
        // manager in the mode the other tests expect.
        manager.setDownloadProcess("Complete");
    }

    private Stop stop(String id) {
        for (Stop stop : tour.getStopList()) {
            if (stop.getId().equals(id)) return stop;
        }
        // Fails the test at once when the sample tour has no stop with that id.
        throw new AssertionError(id);
    }

    @Test
    public void downloadsEachAssetOfAStopOnceIntoTheAppFiles() throws Exception {
        Recorder recorder = new Recorder();
        manager.downloadStopAssets(context, tour, stop("poi_audio"), persistence, recorder);
        ContentServerRule.await(() -> recorder.events.contains("all"));

        // Five assets, each reported once, then the end.
        assertEquals(6, recorder.events.size());
        // Six distinct strings prove that no asset was reported twice.
        assertEquals(6, new HashSet<>(recorder.events).size());
        assertEquals("all", recorder.events.get(5));
        File image = new File(manager.getPathDownloadAssets(context), "audio_image_1.png");
        // The downloaded copy must have the same byte count as the stub file.
        assertEquals(image.length(), new File("stubs/content/audio_image_1.png").length());
        // Saved sources are keyed by the URL written in the tour, the localhost:8080 address, not
        // the test server's own address.
        assertTrue(persistence.isSourceSaved("http://localhost:8080/audio_image_1.png"));

        // Saved sources are reported at once, without a download.
        Recorder again = new Recorder();
        manager.downloadStopAssets(context, tour, stop("poi_audio"), persistence, again);
        // Read with no await, so this second run must report "all" before the call returns.
        assertEquals("all", again.events.get(again.events.size() - 1));
    }

    @Test
    public void unzipsABundleIntoItsFolder() throws Exception {
        Recorder recorder = new Recorder();
        manager.downloadStopAssets(context, tour, stop("poi_360"), persistence, recorder);
        ContentServerRule.await(() -> recorder.events.contains("all"));

        // The bundle is unpacked under the zip folder with its inner path, pano/index.html, kept.
        assertTrue(new File(manager.getPathDownloadZips(context), "pano/index.html").exists());
    }

    @Test
    public void progressiveTourDownloadCompletesOnceTheRequiredAssetsAreThere() throws Exception {
        manager.setDownloadProcess("Progressive");
        Recorder recorder = new Recorder();
        manager.downloadTourAssets(context, tour, persistence, recorder);
        ContentServerRule.await(() -> recorder.events.contains("all"));
        // The rest keeps downloading: the events so far are read from a copy.
        List<String> events;
        // Copying while holding the list's lock keeps handler appends from changing the list
        // during the copy.
        synchronized (recorder.events) {
            events = new ArrayList<>(recorder.events);
        }

        // card_list and the map markers have no file, so they are there at once; the assets of the
        // stops next to the root are downloaded first, and the rest comes after the end is reported.
        assertEquals(Set.of("asset card_list", "asset map_marker_audio", "asset map_marker_card", "asset map_image", "asset news_bg_image"),
                new HashSet<>(events.subList(0, 5)));
        // The first five events are compared as a set because their order among themselves may
        // vary; the sixth must be the end.
        assertEquals("all", events.get(5));
    }

    @Test
    public void aSourceMissingOnTheServerFailsTheTaskOnce() throws Exception {
        // Relies on the stub server having no gone.png, so this single asset's only source fails.
        Asset asset = new Persister().read(Asset.class,
                "<Asset id='gone' type='image'><Source format='image/png' uri='http://localhost:8080/gone.png'/></Asset>", false);
        Recorder recorder = new Recorder();
        manager.downloadAsset(context, asset, persistence, recorder);
        ContentServerRule.await(() -> !recorder.events.isEmpty());
        // Leaves time for a second failure report to arrive before the list is checked for exactly
        // one.
        Thread.sleep(200);
        ContentServerRule.await(() -> true);

        assertEquals(List.of("failure gone"), recorder.events);
    }

    @Test
    public void aTourWithNothingRequiredCompletesForEachCall() throws Exception {
        manager.setDownloadProcess("Specific");
        // With no asset refs left, "all" must be reported during the call itself, checked just
        // below with no await.
        tour.getTourMetaData().getAssetRefList().clear();
        Recorder first = new Recorder();
        manager.downloadTourAssets(context, tour, persistence, first);
        assertTrue(first.events.contains("all"));
        // The optional assets still come, each once.
        ContentServerRule.await(() -> first.events.size() == tour.getAssetList().size() + 1);

        // A second run, after the optional assets were saved, must still end with "all".
        Recorder again = new Recorder();
        manager.downloadTourAssets(context, tour, persistence, again);
        assertEquals("all", again.events.get(again.events.size() - 1));
    }

    @Test
    public void progressiveCountsAnIntroStopNextToTheRootOnce() throws Exception {
        // Adds the intro stop keycode 38 to the tour's first PropertySet; replaceFirst changes
        // only the first occurrence.
        tour = new Persister().read(Tour.class, Files.readString(Path.of("stubs/content/tour.xml")).replaceFirst("<PropertySet>",
                "<PropertySet><Property name='tour_poi_introduction_keycode'>38</Property>"), false);
        List<DownloadAsset> assets = new ArrayList<>();
        for (Asset asset : tour.getAssetList()) {
            assets.add(new DownloadAsset(asset, null, "t"));
        }
        // poi_map's image and markers, and poi_news's image: poi_news is the intro stop too.
        assertEquals(4, new ProgressiveDownloadProcess().computeTourAssetsInfos(assets, tour).getNbRequiredAssetsToDownload());
    }
}
