/*
 * Opens poi_next stops from a tour loaded through ScreensTestTour and checks the next-stop screen:
 * its text, colours, image and scaling, and the stop its button and image open. Each stop is
 * reached through StopLauncher.openStop from a bare host activity, and the intent recorded on the
 * host then builds the StopActivity. The first test waits for Picasso to deliver the image while
 * moving the looper clock forward; the second adds a stop whose poi_ref names no stop and checks
 * that nothing opens from it.
 */
package com.aldenor.orpheodroidui.stop.next;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopNextFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void showsItsTextAndImageAndOpensThePoiRefStop() throws Exception {
        ScreensTestTour.load("");
        // Registered so that Picasso.get() has a context and the stop's image can load.
        Robolectric.setupContentProvider(PicassoProvider.class);

        StopActivity activity = open("poi_next");
        TextView text = activity.findViewById(R.id.stop_next_text);
        assertEquals("Go to the audio stop", text.getText().toString());
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
        // Text colour and the root layout's ColorDrawable are both compared as ARGB values.
        assertEquals(0xFF333333, ((ColorDrawable) activity.findViewById(R.id.stop_next_root_layout).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_bar_home).getVisibility());

        ImageView image = activity.findViewById(R.id.stop_next_image);
        // FIT_CENTER here, against CENTER_CROP for a poi_next_scaling_type of Crop in the second
        // test.
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        // Each poll first moves the looper clock on by 250 ms, so the wait cannot stall while
        // Picasso's work is queued for later.
        ContentServerRule.await(() -> {
            // Picasso hands its images over in batches, after a delay on the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });

        TextView next = activity.findViewById(R.id.stop_next_next);
        // The button shows the title of the stop that poi_ref names.
        assertEquals("Audio stop", next.getText().toString());
        // Clicks start activities that Robolectric records, and each getNextStartedActivity call
        // takes the next recorded intent, so the two checks below read separate intents.
        next.performClick();
        assertEquals("poi_audio", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));

        // Without chaining, the image opens it too.
        image.performClick();
        assertEquals("poi_audio", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void withoutAPoiRefStopTheButtonIsHidden() throws Exception {
        // The added stop's poi_ref names no_such_stop, so there is no stop to open, and its
        // poi_next_scaling_type is Crop.
        ScreensTestTour.load("  <Stop id=\"poi_next_nowhere\" view=\"Poi NEXT\">\n"
                + "    <Title>Nowhere</Title>\n"
                + "    <PropertySet><Property name=\"poi_ref\">no_such_stop</Property>"
                + "<Property name=\"poi_next_scaling_type\">Crop</Property></PropertySet>\n"
                + "  </Stop>\n");

        StopActivity activity = open("poi_next_nowhere");
        assertEquals(View.GONE, activity.findViewById(R.id.stop_next_next).getVisibility());
        // The added stop has no text property, and the text view is hidden too.
        assertEquals(View.GONE, activity.findViewById(R.id.stop_next_text).getVisibility());
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) activity.findViewById(R.id.stop_next_image)).getScaleType());
        activity.findViewById(R.id.stop_next_image).performClick();
        // null means the image click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Goes through StopLauncher, then takes the intent it started on the host to build and set up
     * the StopActivity.
     */
    private static StopActivity open(String stopId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        return Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }
}
