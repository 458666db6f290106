/*
 * Checks the HTML stop screen in its three modes: inline HTML, a URL shown in the page view, and a
 * URL handed to the system browser. Each test first loads the shared test tour and then builds a
 * StopActivity from the intent that the stop launcher starts on a throwaway host activity. The
 * transcript test skips the launcher and builds its own intent, so that it can pass the HTML text
 * and the accessibility flag as extras and then check the text-zoom buttons against their bounds.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopHTMLFragmentTest {

    /**
     * Two extra URL stops. Only the second sets url_open_external_browser to true, so the two
     * differ only in whether the page is loaded in place or sent out to a browser.
     */
    private static final String URL_STOPS =
            "  <Stop id=\"poi_url\" view=\"Poi URL\"><Title>Site</Title>\n"
            + "    <PropertySet><Property name=\"url\">http://localhost/page.html</Property></PropertySet></Stop>\n"
            + "  <Stop id=\"poi_url_out\" view=\"Poi URL\"><Title>Outside</Title>\n"
            + "    <PropertySet><Property name=\"url\">http://localhost/out.html</Property>"
            + "<Property name=\"url_open_external_browser\">true</Property></PropertySet></Stop>\n";

    @Test
    public void theHtmlStopShowsItsHtmlAndBackClosesIt() throws Exception {
        // The empty string adds no stops, so poi_html must already be in the test tour.
        ScreensTestTour.load("");
        StopActivity activity = open("poi_html");

        WebView webView = activity.findViewById(R.id.stop_html_webview);
        // Inline HTML reaches the page view through loadDataWithBaseURL rather than through a URL,
        // so the text is read back from the shadow's last data load.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Opening hours: 10am to 6pm."));
        // 0xFFFFFFFF is opaque white, which is the int -1 in Java.
        assertEquals(0xFFFFFFFF, shadowOf(webView).getBackgroundColor());
        // The zoom bar stays hidden unless the accessibility extra is passed, as the transcript
        // test does.
        assertEquals(View.GONE, activity.findViewById(R.id.stop_html_layout_accessibility).getVisibility());

        // The action bar's back button has to close the whole activity, and not just pop the
        // fragment.
        activity.findViewById(R.id.action_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aUrlStopLoadsItsUrlOrHandsItToTheBrowser() throws Exception {
        ScreensTestTour.load(URL_STOPS);
        StopActivity site = open("poi_url");
        // A plain URL stop loads its address directly into the page view with loadUrl.
        assertEquals("http://localhost/page.html", shadowOf((WebView) site.findViewById(R.id.stop_html_webview)).getLastLoadedUrl());

        // With the external-browser property, the stop screen closes itself at once and leaves the
        // page to an ACTION_VIEW intent that carries the same URL.
        StopActivity outside = open("poi_url_out");
        assertTrue(outside.isFinishing());
        Intent browser = shadowOf(outside).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/out.html", browser.getDataString());
    }

    @Test
    public void aTranscriptWithAccessibilityZoomsItsTextWithinBounds() throws Exception {
        ScreensTestTour.load("");
        // As the audio stop opens its transcript.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Stop audio = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), "poi_audio");
        // The audio stop is opened under the "Poi HTML" view, so the HTML fragment shows the
        // transcript text from ARG_HTML instead of the stop's own content.
        Intent intent = StopFactory.stopActivityIntent(host, audio, "Poi HTML")
                .putExtra(StopHTMLFragment.ARG_HTML, "Spoken text")
                .putExtra(StopHTMLFragment.ARG_ENABLE_ACCESSIBILITY, true);
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_html_layout_accessibility).getVisibility());

        WebView webView = activity.findViewById(R.id.stop_html_webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Spoken text"));
        Button increase = activity.findViewById(R.id.stop_html_btn_increase_text);
        Button decrease = activity.findViewById(R.id.stop_html_btn_decrease_text);
        // The test fixes only the bounds, 200 on the way up and 50 on the way down, not the step.
        // A button at its bound turns disabled, and the opposite button is enabled again.
        for (int i = 0; i < 5; i++) increase.performClick();
        assertEquals(200, webView.getSettings().getTextZoom());
        assertFalse(increase.isEnabled());
        for (int i = 0; i < 7; i++) decrease.performClick();
        assertEquals(50, webView.getSettings().getTextZoom());
        assertFalse(decrease.isEnabled());
        assertTrue(increase.isEnabled());
    }

    /**
     * Opens a stop the way the app does: StopLauncher starts an intent from a bare host activity,
     * and that captured intent is then used to build and set up the StopActivity.
     */
    private static StopActivity open(String stopId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        return Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }
}
