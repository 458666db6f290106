/*
 * Opens the interactive stop through the stop launcher and checks that its title and description
 * appear at once, while its image only arrives later from the local content server.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopInteractiveFragmentTest {

    /**
     * Serves the tour's media over local HTTP so the stop image can be downloaded.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void showsTheStopsTitleDescriptionAndImage() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_interactive");
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        assertEquals("Interactive stop", ((TextView) activity.findViewById(R.id.stop_interactive_title)).getText().toString());
        assertEquals("Touch the image.", ((TextView) activity.findViewById(R.id.stop_interactive_description)).getText().toString());
        ImageView image = activity.findViewById(R.id.stop_interactive_image);
        // The image loads asynchronously, so the test polls until the view has a drawable instead
        // of asserting straight away.
        ContentServerRule.await(() -> image.getDrawable() != null);
    }
}
