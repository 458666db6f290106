/*
 * Tests the app's start against the stub content server: the launcher loads the application and
 * tour and starts the menu, whose first tab and drawer are then checked. Two more tests give the
 * launcher a server address where nothing listens, so it works from what is saved on the device: a
 * saved tour opens, and a saved application with several tours leads to the QR code screen. Before
 * each test the Picasso provider is set up and the current application and tour are cleared, so no
 * test sees what an earlier one loaded.
 */
package com.aldenor.orpheodroidui;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.news.StopNewsFragment;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void forgetTheTour() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TourMLManager.getInstance().setCurrentApplication(null);
        TourMLManager.getInstance().setCurrentTour(null);
    }

    @Test
    public void launcherLoadsTheTourAndTheMenuShowsItsTabs() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Once the launcher is finishing, the intent it started is read from its shadow.
        ContentServerRule.await(launcher::isFinishing);

        assertEquals("app1", TourMLManager.getInstance().getCurrentApplication().getId());
        assertEquals("tour1", TourMLManager.getInstance().getCurrentTour().getId());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());

        // Building the menu from the launcher's intent gives it the extras a real start would
        // pass.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started).setup().get();
        // The first tab ("Tour", a list tab) shows the list fragment for its child "list_main".
        assertEquals("tab_list", menu.getCurrentTab().getId());
        Fragment list = menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
        // The list fragment's class name is read from the fragment_list string resource, so the
        // check follows that setting.
        assertEquals(menu.getString(R.string.fragment_list), list.getClass().getName());
        assertEquals("Stops", menu.getOrpheoActionBar().getTitleTextView().getText().toString());

        // The drawer lists the root's eight tabs; choosing "News" shows the news fragment.
        ListView drawer = menu.findViewById(R.id.navigation_view);
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("News", drawer.getAdapter().getItem(7));
        // Position 7 is the last of the eight entries; performItemClick runs the drawer's item
        // listener as a tap would, with no view passed.
        drawer.performItemClick(null, 7, 7);
        Fragment news = menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
        assertEquals(StopNewsFragment.class, news.getClass());
        assertEquals("tab_news", menu.getCurrentTab().getId());
        // Its background image, a tour asset, was downloaded by the start.
        ImageView background = menu.findViewById(R.id.stop_html_background_imageview);
        // The image is shown asynchronously, so the test waits for a drawable instead of checking
        // at once.
        ContentServerRule.await(() -> background.getDrawable() != null);
    }

    @Test
    public void withoutNetworkTheLauncherOpensTheSavedTour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataFilesPersistence persistence = new DataFilesPersistence(context);
        // Seeds the saved application and tour that the launcher must fall back to when the server
        // cannot be reached.
        persistence.saveApplication(new Persister().read(Application.class, new File("stubs/content/application.xml"), false), null);
        persistence.saveTour(new Persister().read(Tour.class, new File("stubs/content/tour.xml"), false), null);
        LauncherActivity launcher = launchOffline(context);

        assertEquals("tour1", TourMLManager.getInstance().getCurrentTour().getId());
        // Any started activity shows the launcher went past its start with the saved tour.
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void anApplicationOfSeveralToursOpensTheQRCodeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The only saved application lists two tour references, with no tour saved.
        new DataFilesPersistence(context).saveApplication(new Persister().read(Application.class,
                "<Application id='app2'><TourRef id='tour1' lang='en' uri='a.xml'/><TourRef id='tour2' lang='en' uri='b.xml'/></Application>", false), null);

        LauncherActivity launcher = launchOffline(context);

        // With two tours to choose from, the launcher starts the QR code screen.
        assertEquals(TourQRCodeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the launcher with a server setting that names a port nothing listens on. */
    private LauncherActivity launchOffline(Context context) throws Exception {
        // Nothing listens on port 1 of localhost, so each request fails and the launcher has to
        // rely on saved data.
        context.getSharedPreferences(ServerManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ServerManager.KEY_SERVER_URL, "http://localhost:1/").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ContentServerRule.await(launcher::isFinishing);
        return launcher;
    }
}
