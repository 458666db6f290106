/*
 * Checks the stop list shown in the menu's first tab and the row holder behind it. The first two
 * tests go through MenuActivity and its RecyclerView: the row text, the thumbnail download from
 * the local content server, the click that opens a stop, and an inactive stop that shows nothing
 * and opens nothing. The third test binds a single row holder directly, with a persistence object
 * whose source lookups finish only when the test runs them. This lets a row be rebound to another
 * stop before an earlier thumbnail lookup completes.
 */
package com.aldenor.orpheodroidui.stop.list;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopListFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUpPicasso() {
        // Picasso gets its context from this provider, which Robolectric does not set up by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theListTabShowsTheStopsChildrenAndAClickOpensOne() throws Exception {
        ScreensTestTour.load("");
        // The menu opens on its first tab, the list of "list_main"'s 21 children.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.stop_list_recyclerview);
        // The adapter's count is the number of children of list_main, whether or not their rows
        // have been laid out.
        assertEquals(21, list.getAdapter().getItemCount());

        // First row: keycode, title and subtitle, and its thumbnail once downloaded.
        View audio = list.getChildAt(0);
        // The keycode is shown with a trailing " - " separator before the title.
        assertEquals("4 - ", text(audio, R.id.list_item_txt_keycode));
        assertEquals("Audio stop", text(audio, R.id.list_item_text));
        assertEquals("Audio guide", text(audio, R.id.list_item_txt_subtitle));
        ContentServerRule.await(() -> {
            // Picasso hands its images over in batches, after a delay on the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return audio.findViewById(R.id.list_item_vignette).getVisibility() == View.VISIBLE;
        });
        // Once the thumbnail is shown, its progress indicator is hidden.
        assertEquals(View.GONE, audio.findViewById(R.id.list_item_progressbar).getVisibility());
        // A row without a thumbnail shows none, nor a subtitle.
        View card = list.getChildAt(2);
        assertEquals("Card stop", text(card, R.id.list_item_text));
        assertEquals(View.GONE, card.findViewById(R.id.list_item_vignette).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.list_item_txt_subtitle).getVisibility());

        card.performClick();
        // A click starts a stop screen for the row's stop, identified by ARG_STOP_ID.
        assertEquals("poi_card", shadowOf(menu).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void anInactiveStopShowsNoTextAndDoesNotOpen() throws Exception {
        ScreensTestTour.load("");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Its request for the permissions of triggering.
        shadowOf(menu).clearNextStartedActivities();
        RecyclerView list = menu.findViewById(R.id.stop_list_recyclerview);
        // "poi_inactive" is the 19th child.
        list.scrollToPosition(18);
        // Scrolling only requests a layout, so the looper is idled before asking for the view at
        // that position.
        shadowOf(Looper.getMainLooper()).idle();
        View inactive = list.getLayoutManager().findViewByPosition(18);
        // An inactive stop's row is bound with an empty title.
        assertEquals("", text(inactive, R.id.list_item_text));

        inactive.performClick();
        // Clicking it starts nothing. The permission request was cleared earlier so that this null
        // is meaningful.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aRowReboundBeforeItsThumbnailIsFoundShowsNoneOfTheFormerStop() throws Exception {
        // The stop "bare" points at a thumbnail asset that has no Source, while "thumbed" points
        // at a PNG on the content server.
        Tour tour = ScreensTestTour.load("  <Stop id=\"thumbed\" view=\"Poi HTML\"><Title>Thumbed</Title>"
                + "<AssetRef id=\"thumbed_thumb\" usage=\"poi_thumbnail\"/></Stop>\n"
                + "  <Stop id=\"bare\" view=\"Poi HTML\"><Title>Bare</Title><AssetRef id=\"bare_thumb\" usage=\"poi_thumbnail\"/></Stop>\n"
                + "  <Asset id=\"thumbed_thumb\" type=\"poi_thumbnail\"><Source uri=\"http://localhost:8080/audio_thumb.png\"/></Asset>\n"
                + "  <Asset id=\"bare_thumb\" type=\"poi_thumbnail\"/>\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each source lookup is queued here as a callback, and the test decides when it completes.
        List<Runnable> lookups = new ArrayList<>();
        // Saved sources whose records are found only when the test says so, as by a slow lookup.
        IDataPersistence slow = new DataFilesPersistence(activity) {
            @Override
            public boolean areSourcesSaved(Asset asset) {
                // Every asset is reported as saved, so the row always takes the path that looks up
                // a saved source.
                return true;
            }

            @Override
            public void getSourceByUri(String uri, PersistenceHandler handler) {
                String path = new File("stubs/content/audio_thumb.png").getAbsolutePath();
                // The record points at the stub PNG on disk, whatever URI was asked for.
                lookups.add(() -> handler.onSuccessLoadSource(new SourceDB(uri, "audio_thumb.png", path, 0)));
            }
        };
        // The row holder is made by the list's factory with the LeftAlign view type and bound by
        // hand, outside any RecyclerView.
        BaseItemViewHolder row = new ListItemHolderFactory().makeItem(new FrameLayout(activity), ListAdapter.VIEW_TYPE_LEFT_ALIGN);
        row.initWith(false, false, 0, 0, ListThumbnailFormat.LeftAlign);
        TourMLManager manager = TourMLManager.getInstance();
        // A thumbnail without sources shows none.
        row.updateUi(manager.getStopById(tour, "bare"), slow);
        assertEquals(View.GONE, row.vignette.getVisibility());

        row.updateUi(manager.getStopById(tour, "thumbed"), slow);
        // Completes the first thumbnail lookup, which puts the picture into Picasso's memory cache
        // and shows the vignette.
        lookups.get(0).run();
        ContentServerRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return row.vignette.getVisibility() == View.VISIBLE;
        });
        // Rebound to a stop without a thumbnail before the lookup ends: Picasso has the former
        // picture at hand, but it stays out.
        row.updateUi(manager.getStopById(tour, "thumbed"), slow);
        row.updateUi(manager.getStopById(tour, "poi_card"), slow);
        // Completes a lookup that was started for "thumbed" after the row had already been rebound
        // to poi_card. The row must ignore this late result, even though Picasso could serve the
        // picture at once from memory.
        lookups.get(1).run();
        assertEquals(View.GONE, row.vignette.getVisibility());
    }

    /**
     * Reads a row's text view as a String, for assertions.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
