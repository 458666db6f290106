/*
 * Robolectric tests for the slideshow stop screen and for two of its view helpers. The first test
 * opens StopActivity for poi_slideshow with a starting page and a scaling override in the intent.
 * It then polls until the pager adapter holds both bitmaps and checks the page count, the scaling
 * and the current page. After paging back, it checks that every attached page shows its image. The
 * other two tests check ImageAdapter's spinner on a recycled view and the sizing of
 * SquareRelativeLayout.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidutils.slideshow.ImageAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.aldenor.orpheodroidutils.ui.SquareRelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StopSlideShowFragmentTest {

    /**
     * A new rule instance is made for each test; its static await helper is used below to block
     * until a condition returns true.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void opensAtTheCardsPageWithItsScalingAndPagesThroughTheImages() throws Exception {
        Tour tour = ScreensTestTour.load("");
        // A bare Activity serves only as the calling context that the stop intent is built from.
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        // As the card opens it: the page touched and the opposite scaling type
        Intent intent = StopFactory.stopActivityIntent(card, TourMLManager.getInstance().getStopById(tour, "poi_slideshow"), "Poi SLIDESHOW")
                .putExtra("position", 1)
                .putExtra("EXTRA_OVERRIDE_IMAGE_SCALING_TYPE", "crop");
        // setup() runs create, start and resume, so the fragment and its pager exist before
        // findViewById.
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();

        ImageViewPager pager = activity.findViewById(R.id.stop_slideshow_viewpager);
        // The bitmaps arrive asynchronously and getBitmaps() keeps one slot per image, so the test
        // waits for both slots to be non-null before it reads count, scaling or pages.
        ContentServerRule.await(() -> {
            ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
            return adapter.getBitmaps().get(0) != null && adapter.getBitmaps().get(1) != null;
        });
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        // The stop's own scaling is not "crop" by the intent's description, so getting "crop" back
        // shows the EXTRA_OVERRIDE_IMAGE_SCALING_TYPE extra reached the adapter.
        assertEquals("crop", adapter.getImageScalingType());
        // Position 1 from the intent selects the second of the two pages, not the first.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
        // The pages built before their image arrived show it now.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.image_imageview);
            assertNotNull(image.getDrawable());
        }
    }

    @Test
    public void imageAdapterHidesTheSpinnerOfTheRecycledPageItBindsToALoadedImage() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ImageAdapter adapter = new ImageAdapter(context, List.of(blank, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(context);
        // Both views are built fresh for position 0. Only recycled is then passed back as
        // convertView for position 1, so the two can be compared.
        View recycled = adapter.getView(0, null, parent);
        View other = adapter.getView(0, null, parent);
        adapter.getView(1, recycled, parent);
        // Only the view rebound through convertView to a loaded bitmap gets its progress bar set
        // to GONE. The view that was only built fresh keeps it VISIBLE.
        assertEquals(View.GONE, recycled.findViewById(R.id.image_progressbar).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.image_progressbar).getVisibility());
    }

    @Test
    public void squareRelativeLayoutMeasuresItsChildrenForTheSquare() {
        Context context = RuntimeEnvironment.getApplication();
        SquareRelativeLayout square = new SquareRelativeLayout(context);
        View child = new View(context);
        square.addView(child, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Worked case: both specs are EXACTLY, at 300 wide and 200 tall. The square takes the
        // smaller side, 200, and its MATCH_PARENT child is also measured at 200 wide rather than
        // 300.
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, square.getMeasuredWidth());
        assertEquals(200, child.getMeasuredWidth());
    }
}
