/*
 * Tests the geocaching stop, which shows the distance to the next stop and opens that stop once
 * the user is inside its radius. Screens are opened through StopLauncher from a bare host.
 * Location fixes are delivered by reading the fragment's private locationCallback field through
 * reflection and calling it directly. Permission answers are replayed from Robolectric's record of
 * the last request into the activity's onRequestPermissionsResult. The last test replaces the
 * private locationProviderClient with one whose getLastLocation throws, restarts the activity, and
 * checks that it ends in a new permission request.
 */
package com.aldenor.orpheodroidui.stop.geocaching;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.aldenor.ContentServerRule;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopGeocachingFragmentTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theDistanceFollowsTheLocationAndTheNextStopOpensInsideItsRadius() throws Exception {
        // The extra stop's poi_ref points to poi_html, which the second half of this test treats
        // as a next stop without a position.
        ScreensTestTour.load("  <Stop id=\"poi_geocaching_nowhere\" view=\"Poi GEOCACHING\">\n"
                + "    <Title>Nowhere</Title>\n"
                + "    <PropertySet><Property name=\"poi_ref\">poi_html</Property></PropertySet>\n"
                + "  </Stop>\n");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The next stop, poi_audio, is at 48.8606, 2.3376 with a radius of 30 m.
        StopActivity activity = open("poi_geocaching");
        TextView distance = activity.findViewById(R.id.stop_geocaching_distance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stop_next_next).getVisibility());

        // 0.001° of latitude is about 111 m, outside the 30 m radius, so no stop is opened.
        // 0.0002° is about 22 m, inside it, so poi_audio opens.
        feed(activity, 48.8616, 2.3376);
        assertEquals("111 m", distance.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        feed(activity, 48.8608, 2.3376);
        assertEquals("22 m", distance.getText().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("poi_audio", started.getStringExtra("ARG_STOP_ID"));

        // A next stop without a position: the plain next button.
        StopActivity nowhere = open("poi_geocaching_nowhere");
        // When the next stop has no position, the distance label is hidden and the next button
        // shows that stop's title.
        assertEquals(View.GONE, nowhere.findViewById(R.id.stop_geocaching_distance).getVisibility());
        TextView next = nowhere.findViewById(R.id.stop_next_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("HTML stop", next.getText().toString());
        next.performClick();
        assertEquals("poi_html", shadowOf(nowhere).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void theAnswersToItsPermissionRequestReachTheStop() throws Exception {
        ScreensTestTour.load("");
        // Refused: the label tells how to allow it.
        StopActivity refused = open("poi_geocaching");
        // A denied answer turns the distance label into a hint that leads to the settings.
        answer(refused, PackageManager.PERMISSION_DENIED);
        assertEquals("Location is not allowed. Tap to open the settings.",
                ((TextView) refused.findViewById(R.id.stop_geocaching_distance)).getText().toString());

        // Allowed: the device's settings are checked (Play services answer "unavailable" here, so
        // the check is seen in the log), and the distance follows the location given after it.
        StopActivity allowed = open("poi_geocaching");
        // The permission is granted after opening but before answering, so the settings check
        // counted below comes from the granted answer: zero log lines before it, one after.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(0, settingsChecks());
        answer(allowed, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, settingsChecks());
        TextView distance = allowed.findViewById(R.id.stop_geocaching_distance);
        feed(allowed, 48.8616, 2.3376);
        assertEquals("111 m", distance.getText().toString());
    }

    @Test
    public void comingBackWithoutThePermissionDoesNotAskForTheLastLocation() throws Exception {
        ScreensTestTour.load("");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, "poi_geocaching");
        ActivityController<StopActivity> controller =
                Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        Object fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.stop_content);
        // These private field names are looked up by reflection, so renaming the fields in the
        // fragment breaks this test.
        Field client = StopGeocachingFragment.class.getDeclaredField("locationProviderClient");
        client.setAccessible(true);
        // The provider refuses the last location to an app without the permission.
        client.set(fragment, new FusedLocationProviderClient(controller.get()) {
            @Override
            public Task<Location> getLastLocation() {
                throw new SecurityException("ACCESS_FINE_LOCATION not granted");
            }
        });
        // Stopping and starting the controller replays coming back to the screen. Reaching the
        // assertion shows that the throwing getLastLocation was not reached, since the exception
        // would have escaped.
        controller.stop().start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Answers the stop's permission request the way Android does, to its activity. */
    private static void answer(StopActivity activity, int result) {
        // The request code Robolectric recorded is passed back, so the activity can route the
        // result to the stop's request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private static long settingsChecks() {
        // Counts only entries under this tag whose message is exactly "Check device settings".
        return ShadowLog.getLogsForTag("StopGeocachingFragment").stream()
                .filter(item -> item.msg.equals("Check device settings")).count();
    }

    private static StopActivity open(String stopId) {
        // The launcher starts the stop from a plain host, and the queued intent is then built into
        // a StopActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StopLauncher.openStop(host, stopId);
        return Robolectric.buildActivity(StopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Hands the screen's location callback a fix, as the fused location provider does. */
    private static void feed(StopActivity activity, double latitude, double longitude) throws Exception {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The callback is called directly on the test thread with a one-fix LocationResult, so the
        // label updates before feed returns.
        Field field = StopGeocachingFragment.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.stop_content);
        ((LocationCallback) field.get(fragment)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }
}
