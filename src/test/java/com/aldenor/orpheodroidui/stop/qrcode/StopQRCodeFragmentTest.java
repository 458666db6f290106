/*
 * Checks the QR code stop. The test tour is loaded, StopLauncher opens "poi_qrcode" from a plain
 * host activity, and StopActivity is built from the intent the host started. Decoded texts are
 * handed straight to onQRCodeRead without any camera: a known stop id starts that stop, while an
 * unknown one starts nothing and shows an alert dialog.
 */
package com.aldenor.orpheodroidui.stop.qrcode;

import android.app.Activity;
import android.graphics.PointF;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopQRCodeFragmentTest {

    @Test
    public void aScannedCodeOpensTheStopItNames() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_qrcode");
        // openStop only records a started intent on the host; building StopActivity from that
        // intent is what shows the stop.
        StopActivity activity = Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        StopQRCodeFragment reader = (StopQRCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
        // The camera is asked for; the test hands the reader its decoded texts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // Only the text is used by the checks below; the corner points are passed as an empty
        // array.
        reader.onQRCodeRead("poi_html", new PointF[0]);
        assertEquals("poi_html", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));

        reader.onQRCodeRead("no_such_stop", new PointF[0]);
        // getNextStartedActivity removes what it returns, so null here means the unknown code
        // started nothing after the poi_html intent was taken.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This code does not open any stop.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
