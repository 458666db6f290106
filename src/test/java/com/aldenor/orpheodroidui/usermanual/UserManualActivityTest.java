/*
 * Checks that a custom stop whose custom_poi_uuid is poi_redirect_user_manual opens
 * UserManualActivity. That screen's WebView loads the manual from the app's assets, and the page
 * file exists in the source asset folder.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.app.Activity;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserManualActivityTest {

    @Test
    public void theUserManualStopShowsTheManualPage() throws Exception {
        ScreensTestTour.load("<Stop id=\"poi_manual\" view=\"poi custom\"><Title>Help</Title>"
                + "<PropertySet><Property name=\"custom_poi_uuid\">poi_redirect_user_manual</Property></PropertySet></Stop>");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_manual");
        // StopLauncher routes this custom stop to UserManualActivity, which is built from the
        // intent it started on the host.
        UserManualActivity activity = Robolectric.buildActivity(UserManualActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        WebView webView = activity.findViewById(R.id.user_manual_webview);
        // The shadow WebView records the last loaded URL without rendering it, so the file check
        // confirms the page is really shipped under src/main/assets.
        assertEquals("file:///android_asset/user_manual.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File("src/main/assets/user_manual.html").isFile());
    }
}
