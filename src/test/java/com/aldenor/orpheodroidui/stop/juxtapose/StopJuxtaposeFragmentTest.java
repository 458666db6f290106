/*
 * Checks the before/after comparison screen. A slider sets how much of the "before" image shows by
 * changing the percent width, or in vertical mode the percent height, of the before layout.
 * Picasso is registered in setUp so that both images can load from the local content server. The
 * test opens the horizontal stop from the test tour and a vertical stop defined inline, then sends
 * a touch down and a touch up at chosen points and reads the layout params back.
 */
package com.aldenor.orpheodroidui.stop.juxtapose;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.squareup.picasso.PicassoProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopJuxtaposeFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUp() {
        // Picasso takes its context from this content provider, which has to be set up by hand
        // under Robolectric before any image is requested.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theSliderMovesTheSplitBetweenBeforeAndAfter() throws Exception {
        // An extra stop that sets only the orientation and no start position, so it shows the
        // default split.
        ScreensTestTour.load("  <Stop id=\"poi_juxtapose_vertical\" view=\"POI Juxtapose\">\n"
                + "    <Title>Vertical</Title>\n"
                + "    <PropertySet><Property name=\"juxtapose_orientation\">Vertical</Property></PropertySet>\n"
                + "    <AssetRef id=\"juxtapose_before\" usage=\"juxtapose_image_before\"/>\n"
                + "    <AssetRef id=\"juxtapose_after\" usage=\"juxtapose_image_after\"/>\n"
                + "  </Stop>\n");

        // Horizontal, starting at the stop's 40 %.
        StopActivity activity = open("poi_juxtapose");
        awaitImages(() -> ((ImageView) activity.findViewById(R.id.stop_juxtapose_img_before)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.stop_juxtapose_img_after)).getDrawable() != null);
        // The horizontal split is stored as the before layout's percent width. Its start of 0.4
        // comes from poi_juxtapose's own settings.
        assertEquals(0.4f, beforeParams(activity).matchConstraintPercentWidth, 0.001);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_juxtapose_vertical_divider).getVisibility());
        View slider = activity.findViewById(R.id.stop_juxtapose_slider);
        // A touch at 70% of the slider's width moves the split to 0.7. The tolerance of 0.011
        // absorbs pixel rounding.
        touch(slider, slider.getWidth() * 0.7f, slider.getHeight() / 2f);
        assertEquals(0.7f, beforeParams(activity).matchConstraintPercentWidth, 0.011);
        // The slider stops at 90 %.
        touch(slider, slider.getWidth() - 1, slider.getHeight() / 2f);
        assertEquals(0.9f, beforeParams(activity).matchConstraintPercentWidth, 0.001);

        // Vertical, starting at the default 50 %.
        StopActivity vertical = open("poi_juxtapose_vertical");
        // In vertical mode the split is the percent height, and it starts at 0.5 when the stop
        // gives none.
        assertEquals(0.5f, beforeParams(vertical).matchConstraintPercentHeight, 0.001);
        // In vertical mode the horizontal divider is the one shown, which is the reverse of the
        // horizontal case.
        assertEquals(View.VISIBLE, vertical.findViewById(R.id.stop_juxtapose_horizontal_divider).getVisibility());
        View verticalSlider = vertical.findViewById(R.id.stop_juxtapose_slider);
        // A touch at a quarter of the height gives a split of 0.25.
        touch(verticalSlider, verticalSlider.getWidth() / 2f, verticalSlider.getHeight() * 0.25f);
        assertEquals(0.25f, beforeParams(vertical).matchConstraintPercentHeight, 0.011);
    }

    private static StopActivity open(String stopId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Runs the work posted to the main thread during setup, so that layout and image requests
        // have started before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static ConstraintLayout.LayoutParams beforeParams(Activity activity) {
        return (ConstraintLayout.LayoutParams) activity.findViewById(R.id.stop_juxtapose_layout_before).getLayoutParams();
    }

    /**
     * Sends a down event and an up event at the same point, 10 ms apart, with no move in between,
     * so the slider has to act on the press position itself.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for Picasso, whose completions wait for the clock to move. */
    private static void awaitImages(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each poll advances the main looper by 50 ms, which lets Picasso's delayed hand-offs
        // reach the image views.
        ContentServerRule.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }
}
