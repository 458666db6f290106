package com.aldenor.orpheodroidui.stop.m360;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
        Activity activity = Robolectric.buildActivity(StopConfigChangesActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.stop_360_webview);

        ContentServerRule.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.contains("/zips/") && url.endsWith("/pano/index.html?lang=en"));
        File index = new File(Uri.parse(url).getPath());
        assertTrue(index.isFile());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(webView, request("file://" + index.getPath())));
        assertNotNull(client.shouldInterceptRequest(webView, request("file://" + index.getParent() + "/../secret.txt")));
        assertEquals(0, client.shouldInterceptRequest(webView, request("file:///etc/hosts")).getData().available());
    }
}
