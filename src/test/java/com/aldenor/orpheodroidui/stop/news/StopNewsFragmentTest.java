/*
 * Opens MenuActivity on the sample tour's news tab and checks what the stop's WebView is given to
 * load. openNewsTab swaps the tour's html property, held in NEWS_HTML, for whatever properties a
 * test passes, makes the result the current tour and returns the WebView from the built menu.
 * Robolectric's ShadowWebView records the last loadDataWithBaseURL and loadUrl calls, which the
 * tests wait for and then inspect.
 */
package com.aldenor.orpheodroidui.stop.news;

import android.content.Intent;
import android.webkit.WebView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopNewsFragmentTest {

    /**
     * Must match the html property in stubs/content/tour.xml character for character, or the
     * replace in openNewsTab finds nothing and the tour loads unedited.
     */
    private static final String NEWS_HTML = "<Property name=\"html\"><![CDATA[<p>New room opening in June.</p>]]></Property>";

    @Test
    public void theNewsTabShowsItsHtmlOnItsBackgroundColour() throws Exception {
        // Passing NEWS_HTML itself replaces the property with itself, so the tour is unchanged.
        WebView webView = openNewsTab(NEWS_HTML);

        // The page may load after setup() returns, so the test waits for the recorded call before
        // reading it.
        ContentServerRule.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // page.data is also the failure message, so a failing run prints the HTML that was
        // actually loaded.
        assertTrue(page.data, page.data.contains("New room opening in June."));
        assertEquals(0xFFFFFFEE, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void aUrlIsLoadedInsteadOfTheHtml() throws Exception {
        // The html property stays and a url property follows it, so with both set the url must be
        // loaded.
        WebView webView = openNewsTab(NEWS_HTML + "<Property name=\"url\">http://localhost/news.html</Property>");

        ContentServerRule.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://localhost/news.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** Opens the menu on the sample tour's news tab, whose stop has these properties instead of its html. */
    private static WebView openNewsTab(String properties) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8)
                .replace(NEWS_HTML, properties);
        // The false makes the XML read non-strict.
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, xml, false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuActivity.EXTRA_TAB_ID, "tab_news");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // Looked up from the menu, so the news tab's fragment must have inflated by the end of
        // setup().
        return menu.findViewById(R.id.stop_html_webview);
    }
}
