/*
 * Checks the grid stop, which shows the children of a stop as cells in a grid with two columns,
 * each cell opening its child on click. The tests change the grid's children through inline tour
 * markup: two children fill one row and the grid's full height, an odd last child spans the whole
 * row, no children give an empty grid, and an unknown thumbnail type falls back to a plain cell.
 * Each test opens the grid stop through the launcher and idles the main looper so that layout has
 * run before views are measured.
 */
package com.aldenor.orpheodroidui.stop.list.grid;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopGridFragmentTest {

    @Test
    public void theGridShowsTheChildrenSideBySideFillingTheScreenAndAClickOpensOne() throws Exception {
        ScreensTestTour.load("");
        StopActivity activity = open("poi_grid");
        RecyclerView grid = activity.findViewById(R.id.stop_list_recyclerview);
        // Two columns, the span count of the grid layout manager.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // poi_grid has two children in the test tour.
        assertEquals(2, grid.getChildCount());

        View html = grid.getChildAt(0);
        View card = grid.getChildAt(1);
        assertEquals("HTML stop", ((TextView) html.findViewById(R.id.list_item_text)).getText().toString());
        assertEquals("Card stop", ((TextView) card.findViewById(R.id.list_item_text)).getText().toString());
        // One row of two cells, as high as the grid.
        assertEquals(html.getTop(), card.getTop());
        // The comparison is strict, so there must be a gap between the two cells.
        assertTrue(card.getLeft() > html.getRight());
        // A single row takes the full height of the grid rather than a fixed row height.
        assertEquals(grid.getHeight(), html.getHeight());

        card.performClick();
        assertEquals("poi_card", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void anOddLastCellSpansTheRowAndALeftAlignChildStillShowsAsACell() throws Exception {
        // poi_video asks for LeftAlign rows.
        ScreensTestTour.load("  <Stop id=\"grid3\" view=\"Poi Grid\"><Title>Three</Title></Stop>\n"
                + "  <Connection srcId=\"grid3\" destId=\"poi_html\" priority=\"1\"/>\n"
                + "  <Connection srcId=\"grid3\" destId=\"poi_card\" priority=\"2\"/>\n"
                + "  <Connection srcId=\"grid3\" destId=\"poi_video\" priority=\"3\"/>\n");
        StopActivity activity = open("grid3");
        RecyclerView grid = activity.findViewById(R.id.stop_list_recyclerview);
        // With three children the third is alone on its row and spans both columns. It still does
        // so although poi_video asks for LeftAlign rows.
        View video = grid.getChildAt(2);
        assertEquals(grid.getWidth(), video.getWidth());
    }

    @Test
    public void anEmptyGridShowsNothing() throws Exception {
        // A grid stop with no Connection elements has no children.
        ScreensTestTour.load("  <Stop id=\"grid0\" view=\"Poi Grid\"><Title>Empty</Title></Stop>\n");
        StopActivity activity = open("grid0");
        RecyclerView grid = activity.findViewById(R.id.stop_list_recyclerview);
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void aChildWhoseThumbnailTypeNamesNoFormatShowsAsAPlainCell() throws Exception {
        // The value "leftalign" does not match the LeftAlign spelling, so the child gets the
        // ordinary cell layout with the grid's full height.
        ScreensTestTour.load("  <Stop id=\"grid1\" view=\"Poi Grid\"><Title>One</Title></Stop>\n"
                + "  <Stop id=\"odd\" view=\"Poi HTML\"><Title>Odd</Title><PropertySet>"
                + "<Property name=\"poi_list_thumbnail_type\">leftalign</Property></PropertySet></Stop>\n"
                + "  <Connection srcId=\"grid1\" destId=\"odd\" priority=\"1\"/>\n");
        RecyclerView grid = open("grid1").findViewById(R.id.stop_list_recyclerview);
        View odd = grid.getChildAt(0);
        assertEquals("Odd", ((TextView) odd.findViewById(R.id.list_item_text)).getText().toString());
        assertEquals(grid.getHeight(), odd.getHeight());
    }

    private static StopActivity open(String stopId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Lets the layout run, so that child positions and sizes are real before the test measures
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
