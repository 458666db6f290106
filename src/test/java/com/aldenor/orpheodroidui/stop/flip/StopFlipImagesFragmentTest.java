/*
 * Tests the flip-images stop. Opened through StopLauncher, it shows image one and its description.
 * A leftward swipe flips to image two and its text, and a rightward swipe flips back. Swipes are
 * touch sequences sent straight to the image views, and flip advances the main looper in 100 ms
 * steps, drawing the window at each step so the animation progresses. The second test holds the
 * AsyncTask downloads in a paused executor, destroys the stop, then runs them; it passes if
 * nothing throws.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopFlipImagesFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void swipesFlipTheImagesAndThePanelDescribesTheShownOne() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_flip");
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        View image1 = activity.findViewById(R.id.stop_flip_images_image_1);
        View image2 = activity.findViewById(R.id.stop_flip_images_image_2);
        TextView description = activity.findViewById(R.id.stop_flip_images_sliding_content_textview);
        // The progress bar turning GONE marks that loading has finished, so the description can be
        // checked.
        ContentServerRule.await(() -> activity.findViewById(R.id.progressBarFilpImage).getVisibility() == View.GONE);
        assertEquals("The front of the vase.", description.getText().toString());

        // A leftward drag: from x 280 to 30.
        swipe(image1, -250);
        flip(activity);
        assertEquals(View.GONE, image1.getVisibility());
        assertEquals(View.VISIBLE, image2.getVisibility());
        assertEquals("The back of the vase.", description.getText().toString());

        swipe(image2, 250);
        flip(activity);
        assertEquals(View.VISIBLE, image1.getVisibility());
        assertEquals(View.GONE, image2.getVisibility());
        assertEquals("The front of the vase.", description.getText().toString());
    }

    /** A fast horizontal drag of dx pixels. */
    private static void swipe(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        // The start point keeps a 250 px drag inside 20–280: leftward swipes start at 280,
        // rightward ones at 20 (20 → 270).
        float x = dx < 0 ? 280 : 20;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100, 0));
        // The finger moves halfway at 30 ms and the full distance at 60 ms, and the up event comes
        // at that same moment, which makes the gesture fast.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, x + dx / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_MOVE, x + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx, 100, 0));
    }

    /** Lets the flip animation run to its end, drawing the screen as it goes. */
    private static void flip(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size. createBitmap throws if the width or height is
        // zero, so this needs a screen that has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Eight steps of 100 ms give the animation 800 ms of looper time.
        for (int i = 0; i < 8; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
        }
    }

    @Test
    public void imagesArrivingAfterTheStopIsGoneAreDropped() throws Exception {
        // Tasks sent to a PausedExecutorService wait until runAll. With it set as AsyncTask's
        // executor, downloads queued while the stop is being set up run only after the activity is
        // destroyed.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        ScreensTestTour.load("");
        Robolectric.buildActivity(StopActivity.class, new Intent(RuntimeEnvironment.getApplication(), StopActivity.class)
                .putExtra("ARG_STOP_ID", "poi_flip")).setup().pause().stop().destroy();
        downloads.runAll();
    }
}
