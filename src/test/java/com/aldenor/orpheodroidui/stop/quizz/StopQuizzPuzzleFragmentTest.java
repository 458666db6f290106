/*
 * Checks the puzzle stop: nine pieces load into a tray, and each is dragged onto the board slot
 * whose tag matches its own. drag replays a finger gesture as raw MotionEvents in screen
 * coordinates, starting with a vertical move before travelling to the target. A piece dropped on
 * the wrong slot goes back to the tray, and the ninth correct drop starts a victory result. A
 * second test drives DraggableViewTouchListener directly to check that a cancelled gesture leaves
 * no direction decided.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzPuzzleFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Drags the piece as a finger does: a vertical move starts the drag, then it is dropped on the target. */
    private static void drag(View piece, View target) {
        // Screen location plus half the size gives each view's centre, so the drop point falls
        // inside the target wherever it sits.
        int[] from = new int[2];
        piece.getLocationOnScreen(from);
        int[] to = new int[2];
        target.getLocationOnScreen(to);
        float x = from[0] + piece.getWidth() / 2f;
        float y = from[1] + piece.getHeight() / 2f;
        float toX = to[0] + target.getWidth() / 2f;
        float toY = to[1] + target.getHeight() / 2f;
        // All four events share downtime 0 with rising event times, forming one gesture; the
        // 40-pixel upward move makes it vertical before it travels to the target.
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, toY, 0));
        // The 50 ms idle lets the work posted by the drop run before the test checks where the
        // piece ended up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View slot(ViewGroup board, Object tag) {
        // Slots are found by tag, and a piece carries the same tag as its own place.
        return board.findViewWithTag(tag);
    }

    @Test
    public void piecesStayOnlyOnTheirPlaceAndThePuzzleDoneWins() throws Exception {
        ScreensTestTour.load("");
        StopActivity activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "poi_puzzle")).setup().get();
        ViewGroup board = activity.findViewById(R.id.stop_quizz_puzzle_board);
        ViewGroup tray = activity.findViewById(R.id.stop_quizz_puzzle_tray);
        // All nine pieces must be in the tray before dragging; the extra idle runs messages posted
        // after they were added, before positions are read.
        ContentServerRule.await(() -> tray.getChildCount() == 9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // Dropped on another piece's place, a piece goes back to the tray.
        View piece = tray.getChildAt(0);
        // The wrong tag is "1" unless the piece itself is "1", in which case it is "2", so it
        // always differs from the piece's tag.
        Object wrongTag = "1".equals(piece.getTag()) ? "2" : "1";
        drag(piece, slot(board, wrongTag));
        assertSame(tray, piece.getParent());
        // The piece is back in the tray with no leftover vertical offset, and the wrong slot
        // received no image.
        assertEquals(0f, piece.getTranslationY(), 0f);
        assertNull(((ImageView) slot(board, wrongTag)).getDrawable());

        // getChildAt(0) takes the current first piece, because each correct drop removes a piece
        // from the tray; eight drops leave one.
        for (int i = 0; i < 8; i++) {
            View next = tray.getChildAt(0);
            drag(next, slot(board, next.getTag()));
            assertNotNull(((ImageView) slot(board, next.getTag())).getDrawable());
        }
        // With one piece still in the tray, no result has started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        View last = tray.getChildAt(0);
        drag(last, slot(board, last.getTag()));
        // The ninth drop empties the tray and starts the victory result.
        assertEquals(0, tray.getChildCount());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals("StopQuizzAnswerFragment", result.getStringExtra(StopActivity.EXTRA_STOP_TYPE));
        assertTrue(result.getBooleanExtra(StopQuizzAnswerFragment.EXTRA_VICTORY, false));
    }

    @Test
    public void aGestureAfterACancelledDragStartsUndecided() {
        DraggableViewTouchListener listener = new DraggableViewTouchListener();
        View piece = new View(context);
        listener.onTouch(piece, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // An upward move of 60 pixels from the down point is taken as a drag, so onTouch returns
        // true.
        assertTrue(listener.onTouch(piece, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 40, 0)));
        listener.onTouch(piece, MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 100, 40, 0));

        // A horizontal move is not a drag.
        listener.onTouch(piece, MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A new down after the cancel must start with no direction decided, so a 60-pixel sideways
        // move returns false; the earlier vertical decision does not carry over.
        assertFalse(listener.onTouch(piece, MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 160, 100, 0)));
    }
}
