package com.aldenor.orpheodroidui.stop.list;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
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
public class StopListFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUpPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theListTabShowsTheStopsChildrenAndAClickOpensOne() throws Exception {
        ScreensTestTour.load("");
        // The menu opens on its first tab, the list of "list_main"'s 21 children.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.stop_list_recyclerview);
        assertEquals(21, list.getAdapter().getItemCount());

        // First row: keycode, title and subtitle, and its thumbnail once downloaded.
        View audio = list.getChildAt(0);
        assertEquals("4 - ", text(audio, R.id.list_item_txt_keycode));
        assertEquals("Audio stop", text(audio, R.id.list_item_text));
        assertEquals("Audio guide", text(audio, R.id.list_item_txt_subtitle));
        ContentServerRule.await(() -> {
            // Picasso hands its images over in batches, after a delay on the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return audio.findViewById(R.id.list_item_vignette).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, audio.findViewById(R.id.list_item_progressbar).getVisibility());
        // A row without a thumbnail shows none, nor a subtitle.
        View card = list.getChildAt(2);
        assertEquals("Card stop", text(card, R.id.list_item_text));
        assertEquals(View.GONE, card.findViewById(R.id.list_item_vignette).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.list_item_txt_subtitle).getVisibility());

        card.performClick();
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
        shadowOf(Looper.getMainLooper()).idle();
        View inactive = list.getLayoutManager().findViewByPosition(18);
        assertEquals("", text(inactive, R.id.list_item_text));

        inactive.performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
