/*
 * Checks the numeric keypad that finds a stop by its keyboard code. The helper presses digit keys
 * by searching the keypad's view tree for a text view whose label matches, checks the echoed text,
 * and presses OK. A known code starts an activity for the matching stop, and an unknown code shows
 * an alert instead. The same keypad is tested both as a stop screen and as a tab of the menu; in
 * the menu case the started intent also carries the tour to restore.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopKeyboardFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * The application context, used only to build the explicit intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void readTour() throws Exception {
        // Reads the stub tour with Simple XML in non-strict mode, so elements the model does not
        // map are ignored instead of failing the read. The result is set as the current tour
        // before every test.
        Tour tour = new Persister().read(Tour.class, new File("stubs/content/tour.xml"), false);
        TourMLManager.getInstance().setCurrentTour(tour);
    }

    /** Presses the digit keys of the keypad, then OK. */
    private void typeAndValidate(Activity activity, String digits) {
        // The keys are found by their labels rather than by IDs, so any nesting of rows inside the
        // keypad works.
        ViewGroup keypad = activity.findViewById(R.id.stop_keyboard_view);
        for (char digit : digits.toCharArray()) {
            clickKey(keypad, String.valueOf(digit));
        }
        // The display has to echo exactly the digits typed, in order, before OK is pressed.
        assertEquals(digits, ((TextView) activity.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());
        activity.findViewById(R.id.stop_keyboard_layout_container_ok).performClick();
    }

    /**
     * Searches the tree depth first and returns after the first click that reports a handled
     * listener. A matching view whose click is not handled lets the search go on, and the method
     * returns false when nothing matches.
     */
    private static boolean clickKey(View view, String digit) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(digit)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickKey(((ViewGroup) view).getChildAt(i), digit)) return true;
            }
        }
        return false;
    }

    @Test
    public void aTypedNumberOpensTheStopWithThatKeyboardCode() {
        // The stop ID "keyboard" opens the keypad stop directly, without going through the
        // launcher.
        StopActivity activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "keyboard")).setup().get();
        // Code 12 belongs to poi_quizz_texts in the stub tour.
        typeAndValidate(activity, "12");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("poi_quizz_texts", opened.getStringExtra("ARG_STOP_ID"));
        // After a match the display is cleared, ready for the next code.
        assertEquals("", ((TextView) activity.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());
    }

    @Test
    public void anUnknownNumberShowsTheInvalidCodeDialog() {
        StopActivity activity = Robolectric.buildActivity(StopActivity.class,
                new Intent(context, StopActivity.class).putExtra("ARG_STOP_ID", "keyboard")).setup().get();
        // Code 99 matches no stop, so no activity is started and an alert dialog explains why.
        typeAndValidate(activity, "99");

        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The alert's title view has the AppCompat ID, while its message uses the platform ID.
        assertEquals("Unknown number", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("No stop of this tour has this number.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theKeyboardTabOfTheMenuOpensTheStopThroughTheMenu() throws Exception {
        // Without its own instruction, the keypad shows the default one.
        MediaTestSupport.loadTour("<Property name=\"keyboard_instruction_text\">Type the number shown next to the work.</Property>", "");
        // EXTRA_TAB_ID selects the keyboard tab when the menu opens.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(context, MenuActivity.class).putExtra(MenuActivity.EXTRA_TAB_ID, "tab_keyboard")).setup().get();
        assertEquals("Type the number of the stop",
                ((TextView) menu.findViewById(R.id.stop_keyboard_txt_description)).getText().toString());
        // Code 14 belongs to poi_matching.
        typeAndValidate(menu, "14");

        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("poi_matching", opened.getStringExtra("ARG_STOP_ID"));
        // When the stop is opened from the menu, the intent also names the current tour so that it
        // can be restored.
        assertEquals("tour1", opened.getStringExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID"));
    }
}
