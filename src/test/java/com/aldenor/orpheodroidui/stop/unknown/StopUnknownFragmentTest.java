/*
 * Checks that a menu tab with a type no screen handles falls back to StopUnknownFragment. The test
 * rewrites the stub tour so that the keyboard tab gets the type guestbook, sets it as the current
 * tour, and opens MenuActivity on tab_keyboard. It then checks the fragment in menu_content, the
 * action bar title and the hidden back button.
 */
package com.aldenor.orpheodroidui.stop.unknown;

import android.content.Intent;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StopUnknownFragmentTest {

    @Test
    public void aTabOfUnknownTypeSaysItsStopWasNotFound() throws Exception {
        // The keyboard tab gets a type no screen knows.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8)
                .replace("<Property name=\"tab_type\">keyboard</Property>", "<Property name=\"tab_type\">guestbook</Property>");
        // Persister.read with strict set to false tolerates elements and attributes that Tour does
        // not map.
        TourMLManager.getInstance().setCurrentTour(new Persister().read(Tour.class, xml, false));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuActivity.EXTRA_TAB_ID, "tab_keyboard");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();

        assertEquals(StopUnknownFragment.class, menu.getSupportFragmentManager().findFragmentById(R.id.menu_content).getClass());
        // This title is shown for the missing screen, and the back button is hidden because the
        // fragment is a menu tab, not a stacked stop.
        assertEquals("Poi ref not found", menu.getOrpheoActionBar().getTitleTextView().getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.action_bar_back).getVisibility());
    }
}
