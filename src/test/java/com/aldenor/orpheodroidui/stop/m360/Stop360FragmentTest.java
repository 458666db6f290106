/*
 * Checks the 360 stop, which downloads a zipped bundle, unzips it into app storage, and loads its
 * index page in a WebView with the tour language as a query parameter. The WebView client serves
 * no response, letting the file load normally, for a file inside the bundle, and answers other
 * paths with a response of its own, including one that climbs out of the bundle with "..". A
 * second test holds the download on a paused executor so that the stop screen can be left, or
 * destroyed, before the download ends. The test then checks that nothing is loaded into the page
 * view afterwards.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopConfigChangesActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Stop360FragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * A minimal subresource GET request with no headers, just enough to call the client's
     * shouldInterceptRequest with a chosen URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsTheUnzippedBundleInItsLanguageAndRefusesFilesOutsideIt() throws Exception {
        Tour tour = MediaTestSupport.loadTour();
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_360"));
        // The 360 stop runs in the activity that handles configuration changes itself.
        Activity activity = Robolectric.buildActivity(StopConfigChangesActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.stop_360_webview);

        // The download and unzip run in the background, so the test polls until a URL has been
        // loaded.
        ContentServerRule.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The bundle is unzipped under a "zips" folder, and the page is opened as pano/index.html
        // with lang=en.
        assertTrue(url, url.startsWith("file://") && url.contains("/zips/") && url.endsWith("/pano/index.html?lang=en"));
        File index = new File(Uri.parse(url).getPath());
        assertTrue(index.isFile());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Null means that the WebView loads the file itself, which is the outcome for a file
        // inside the bundle.
        assertNull(client.shouldInterceptRequest(webView, request("file://" + index.getPath())));
        // A path that goes up out of the bundle with ".." is answered by the client instead of
        // being left to the WebView.
        assertNotNull(client.shouldInterceptRequest(webView, request("file://" + index.getParent() + "/../secret.txt")));
        // A file outside the bundle gets a response with an empty body.
        assertEquals(0, client.shouldInterceptRequest(webView, request("file:///etc/hosts")).getData().available());
    }

    @Test
    public void aDownloadEndingAfterTheStopIsLeftLoadsNothing() throws Exception {
        // AsyncTask work is queued on this executor and runs only when runAll is called, so the
        // download can be finished at a chosen moment.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(MediaTestSupport.loadTour(), "poi_360"));

        // Left, and the screen gone, before the bundle is downloaded.
        ActivityController<StopConfigChangesActivity> gone = Robolectric.buildActivity(StopConfigChangesActivity.class, intent).setup();
        gone.get().onBackPressed();
        // The screen is fully destroyed before the queued download runs.
        gone.pause().stop().destroy();
        downloads.runAll();

        // Downloaded anew, and left, the screen still closing, when the bundle is there.
        for (File saved : new File(gone.get().getFilesDir(), "persistence/sources").listFiles()) saved.delete();
        Activity leaving = Robolectric.buildActivity(StopConfigChangesActivity.class, intent).setup().get();
        // This time the screen is only closing, not destroyed, when the download finishes.
        leaving.onBackPressed();
        downloads.runAll();
        // Delivers the download's result to the main thread. The page view must still have loaded
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((WebView) leaving.findViewById(R.id.stop_360_webview)).getLastLoadedUrl());
    }
}
