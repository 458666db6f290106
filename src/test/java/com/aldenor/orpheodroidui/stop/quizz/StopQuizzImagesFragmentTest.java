/*
 * Checks the image quiz stop, opened through StopLauncher on the test tour. Two proposition images
 * load, the unused places are hidden, and tapping the right image leads to a victory result after
 * a delay. The result is a new StopActivity intent carrying the StopQuizzAnswerFragment type and
 * the victory extra.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzImagesFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void showsTheImagePropositionsAndWinsWithTheRightOne() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_quizz_images");
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        ImageView image1 = activity.findViewById(R.id.stop_quizz_images_image1);
        ImageView image2 = activity.findViewById(R.id.stop_quizz_images_image2);
        // Both images arrive asynchronously, so the test waits for both drawables before checking
        // the hidden places and the progress bar.
        ContentServerRule.await(() -> image1.getDrawable() != null && image2.getDrawable() != null);
        // The stop has two proposition images: the other two places are hidden.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.stop_quizz_images_image3).getParent()).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stop_quizz_images_pg).getVisibility());

        // image1 is the right proposition in the test tour. Nothing starts at once after the tap;
        // the result appears only after the main looper is advanced.
        image1.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 1300 ms of main-looper time covers the delay between the tap and the start of the result
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("StopQuizzAnswerFragment", result.getStringExtra(StopActivity.EXTRA_STOP_TYPE));
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }
}
