/*
 * Robolectric tests of the language screen, each of which stores a language in shared preferences,
 * opens LanguagesActivity, then waits for the reload of tour1 before checking the result. Setup
 * installs an application whose two TourRefs describe the same tour in two languages, and keeps
 * the tour from ScreensTestTour.load as englishTour. The tests poll TourMLManager's current tour
 * until it is no longer that object, so that reference is the shared state joining setup, activity
 * and assertions. Opened through its stop, the screen lists the languages and waits for a tap;
 * opened directly with a saved language, it shows no list and goes straight on.
 */
package com.aldenor.orpheodroidui.languages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    /**
     * Supplies CONTENT_BASE, which prefixes both tour URIs in setup, and the await helper the
     * tests use to wait for the asynchronous reload.
     */
    @Rule
    public ContentServerRule server = new ContentServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the tests can tell a finished reload: any current tour that is a different object
     * than this one means the language switch went through.
     */
    private Tour englishTour;

    /** The tour in English and in French; only the French one is on the server. */
    @Before
    public void twoLanguages() throws Exception {
        // Both refs share the id tour1, so whichever language loads, the menu is expected to
        // restore tour1.
        TourMLManager.getInstance().setCurrentApplication(new Persister().read(Application.class,
                "<Application id=\"app1\">"
                        + "<TourRef id=\"tour1\" lang=\"en\" uri=\"" + ContentServerRule.CONTENT_BASE + "missing.xml\"/>"
                        + "<TourRef id=\"tour1\" lang=\"fr\" uri=\"" + ContentServerRule.CONTENT_BASE + "tour.xml\"/>"
                        + "</Application>"));
        englishTour = ScreensTestTour.load("<Stop id=\"poi_languages\" view=\"poi custom\"><Title>Languages</Title>"
                + "<PropertySet><Property name=\"custom_poi_uuid\">poi_redirect_languages</Property></PropertySet></Stop>");
    }

    /**
     * Returns the language the activity stored, or null when nothing was ever saved under
     * KEY_LANGUAGE.
     */
    private String savedLanguage() {
        return context.getSharedPreferences(OrpheoApplication.PREFERENCES_LANGUAGE, Context.MODE_PRIVATE)
                .getString(OrpheoApplication.KEY_LANGUAGE, null);
    }

    /**
     * The hand-off expected after a language is settled: MenuActivity is started with tour1 as the
     * tour to restore, and the language screen finishes so Back does not return to it.
     */
    private static void assertOpensTheTourMenu(Activity activity) {
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("tour1", menu.getStringExtra(NavigationViewActivity.EXTRA_RESTORE_TOUR_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLanguagesStopListsTheLanguagesAndTheChoiceReloadsTheTourInIt() throws Exception {
        // commit writes synchronously, so the preference is in place before the stop or activity
        // reads it.
        context.getSharedPreferences(OrpheoApplication.PREFERENCES_LANGUAGE, Context.MODE_PRIVATE).edit()
                .putString(OrpheoApplication.KEY_LANGUAGE, "en").commit();
        // A plain host activity: StopLauncher starts the stop's screen from it, and the started
        // intent is read back from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_languages");
        // The stop shows the languages even though one was chosen before.
        LanguagesActivity activity = Robolectric.buildActivity(LanguagesActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(host.isFinishing());

        LinearLayout list = activity.findViewById(R.id.languages_list);
        // Three children: the two language buttons sit at positions 1 and 2 after a first child
        // that this test does not check.
        assertEquals(3, list.getChildCount());
        Button english = (Button) list.getChildAt(1);
        Button french = (Button) list.getChildAt(2);
        assertEquals("English", english.getText().toString());
        // Each button is labelled with the language's name in that language.
        assertEquals("français", french.getText().toString());

        french.performClick();
        // The reload runs asynchronously, so the test polls until the current tour object changes
        // before checking what was saved.
        ContentServerRule.await(() -> TourMLManager.getInstance().getCurrentTour() != englishTour);
        // The tap replaces the en stored at the start of the test with fr.
        assertEquals("fr", savedLanguage());
        assertEquals("tour1", TourMLManager.getInstance().getCurrentTour().getId());
        assertOpensTheTourMenu(activity);
    }

    @Test
    public void withALanguageChosenBeforeItGoesOnAtOnceInThatLanguage() throws Exception {
        context.getSharedPreferences(OrpheoApplication.PREFERENCES_LANGUAGE, Context.MODE_PRIVATE).edit()
                .putString(OrpheoApplication.KEY_LANGUAGE, "fr").commit();
        LanguagesActivity activity = Robolectric.buildActivity(LanguagesActivity.class,
                new Intent(context, LanguagesActivity.class)).setup().get();
        // With fr already saved, no list is inflated at all.
        assertNull(activity.findViewById(R.id.languages_list));

        ContentServerRule.await(() -> TourMLManager.getInstance().getCurrentTour() != englishTour);
        // Only the French URI can be served, so a new tour object here shows the saved fr was used
        // without any tap.
        assertNotSame(englishTour, TourMLManager.getInstance().getCurrentTour());
        assertOpensTheTourMenu(activity);
    }
}
