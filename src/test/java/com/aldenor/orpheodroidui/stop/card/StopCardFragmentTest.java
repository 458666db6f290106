package com.aldenor.orpheodroidui.stop.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopCardFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @After
    public void tearDown() throws Exception {
        // Undoes what setUpMedia set, so the next test does not inherit this test's media.
        MediaTestSupport.reset();
    }

    private static StopActivity openCard(Tour tour) {
        // The host is never set up; it serves only as the context the intent is built with.
        Intent intent = StopFactory.stopActivityIntent(Robolectric.buildActivity(Activity.class).get(),
                TourMLManager.getInstance().getStopById(tour, "poi_card"));
        return Robolectric.buildActivity(StopActivity.class, intent).setup().get();
    }

    /** The card's gallery, once it shows the video's thumbnail and the image. */
    private static ImageViewPager awaitGallery(StopActivity activity) throws Exception {
        RelativeLayout gallery = activity.findViewById(R.id.stop_card_stop_audio_layout);
        ImageViewPager pager = MediaTestSupport.findView(gallery, ImageViewPager.class);
        // The two bitmaps arrive after the adapter fills, so a count of 2 alone can pass before
        // anything is drawn.
        ContentServerRule.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2
                && ((ImagePagerAdapter) pager.getAdapter()).getBitmaps().get(0) != null
                && ((ImagePagerAdapter) pager.getAdapter()).getBitmaps().get(1) != null);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        return pager;
    }

    @Test
    public void showsTheCardWithItsGalleryLabelAndListAndPlaysItsAudio() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        Tour tour = MediaTestSupport.loadTour();
        StopActivity activity = openCard(tour);
        StopCardFragment fragment = (StopCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);

        // The gallery moved into the card: the video's thumbnail first, which opens the video, then the image.
        ImageViewPager pager = awaitGallery(activity);
        // The audio must be playing first, or the paused check after the row click would prove
        // nothing.
        ContentServerRule.await(fragment::isPlaying);
        pager.setCurrentItem(0);
        pager.getChildAt(0).findViewById(R.id.image_imageview).performClick();
        // The thumbnail opens the stop screen as a video stop.
        assertEquals("Poi VIDEO", shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_STOP_TYPE"));
        // The image page opens the slideshow on that image, the first of the stop's images.
        pager.setCurrentItem(1);
        pager.getChildAt(0).findViewById(R.id.image_imageview).performClick();
        // The -1 default makes a missing extra fail rather than read as the first image.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));

        // The controller is kept shown at the bottom of the card.
        MediaController controller = MediaTestSupport.findView(activity.findViewById(R.id.stop_card_mediacontroller), MediaController.class);
        assertTrue(controller.isShowing());
        controller.hide();
        // hide() has no effect: the card keeps its controller on screen.
        assertTrue(controller.isShowing());
        // It keeps its own height: the page above it shows the gallery.
        shadowOf(getMainLooper()).idle();
        Rect onScreen = new Rect();
        assertTrue(activity.findViewById(R.id.stop_card_stop_audio_layout).getGlobalVisibleRect(onScreen));
        assertTrue(onScreen.height() > 0);

        assertEquals("Blue Square", ((TextView) activity.findViewById(R.id.stop_card_cartel_title)).getText().toString());

        // The "See also" list; a row opens its stop and pauses the audio.
        LinearLayout rows = activity.findViewById(R.id.stop_card_list_layout);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        // The first row opens poi_html.
        assertEquals("poi_html", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
        assertFalse(fragment.isPlaying());

        // Opened again, with its files saved, the card shows the same gallery.
        awaitGallery(openCard(tour));
    }

    @Test
    public void aResizeOfOneSideRefitsTheGalleryOnce() throws Exception {
        MediaTestSupport.setUpMedia(10000);
        StopActivity activity = openCard(MediaTestSupport.loadTour());
        awaitGallery(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.stop_content)
                .onConfigurationChanged(activity.getResources().getConfiguration());
        // The new layout: only the height changes.
        View root = activity.findViewById(R.id.stop_card_root_layout);
        // Halves the height while keeping the width, so only one side of the layout changes.
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getTop() + root.getHeight() / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        // A later layout leaves the page where the user scrolled it.
        ScrollView scroll = activity.findViewById(R.id.stop_card_scrollview);
        scroll.scrollTo(0, 20);
        // A second layout pass must not refit the gallery or reset the scroll, so the 20 px offset
        // stays.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(20, scroll.getScrollY());
    }
}
