/*
 * Robolectric tests for the tour QR code screen. The first test loads the test tour and the stub
 * application model into TourMLManager, opens the screen, takes its first fragment as the reader
 * and feeds it decoded texts directly. An unknown code only shows a dialog. A known code starts
 * MenuActivity, finishes the screen and stores the code in the screen's shared preferences. The
 * second test checks that a denied camera result received while paused causes no new request on
 * resume.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourQRCodeActivityTest {

    /**
     * The application context, used to read the shared preferences that the screen writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aScannedTourCodeOpensThatToursMenuAndAnUnknownCodeSaysSo() throws Exception {
        ScreensTestTour.load("");
        // The application model is read non-strictly from the stub file and set as current,
        // alongside the tour loaded above.
        TourMLManager.getInstance().setCurrentApplication(
                new Persister().read(Application.class, new File("stubs/content/application.xml"), false));

        TourQRCodeActivity activity = Robolectric.buildActivity(TourQRCodeActivity.class).setup().get();
        TourQRCodeFragment reader = (TourQRCodeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The camera is asked for; the test hands the reader its decoded texts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // An empty points array is passed; these assertions depend only on the text.
        reader.onQRCodeRead("NO-SUCH-TOUR", new PointF[0]);
        // An unknown code starts nothing; it only shows the dialog read below.
        assertNull(shadowOf(activity).getNextStartedActivity());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The AndroidX AlertDialog shows its message in android.R.id.message.
        assertEquals("This code does not open any tour.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        reader.onQRCodeRead("TOUR-1", new PointF[0]);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // After a match, the scanned text is stored under the key tour1 in the screen's preference
        // file.
        assertEquals("TOUR-1", context.getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Context.MODE_PRIVATE)
                .getString("tour1", null));
    }

    @Test
    public void aRefusedCameraIsNotAskedForAgainOnResuming() throws Exception {
        ActivityController<TourQRCodeActivity> controller = Robolectric.buildActivity(TourQRCodeActivity.class).setup();
        TourQRCodeActivity activity = controller.get();
        // The prompt intent is kept so a result can be delivered to it later through
        // receiveResult.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // The prompt covers the screen, the visitor refuses, the screen comes back.
        controller.pause();
        // The result mirrors the platform's permission-result extras: parallel arrays of names and
        // results, here a single denied CAMERA.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        controller.resume();
        // No new request intent on resume shows the refusal is remembered.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
