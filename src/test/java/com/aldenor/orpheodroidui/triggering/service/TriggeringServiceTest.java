/*
 * Robolectric tests for the service that opens stops when the visitor enters a GPS zone or comes
 * near a beacon. setUp loads the test tour and registers a local receiver that records the ids of
 * stops opened as triggered. openMenu answers the menu's permission request with the current
 * grants, then creates the TriggeringService that the menu starts. The tests feed locations to the
 * GPS manager, or scan results to the single BLE scan callback. They check that a stop opens once
 * on entry and again only after leaving, and that no scan starts without BLUETOOTH_SCAN.
 */
package com.aldenor.orpheodroidui.triggering.service;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidui.ScreensTestTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.triggering.manager.GpsTriggeringManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TriggeringServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** The ids of the stops opened as triggered. */
    private final List<String> triggered = new ArrayList<>();
    /**
     * Set by openMenu from the service intent the menu starts.
     */
    private TriggeringService service;

    @Before
    public void setUp() throws Exception {
        ScreensTestTour.load("");
        // The receiver is registered before any screen opens, and only records broadcasts that
        // carry EXTRA_IS_TRIGGERED set to true. Stops opened in other ways are not counted.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getBooleanExtra(StopLauncher.EXTRA_IS_TRIGGERED, false)) {
                    triggered.add(intent.getStringExtra(StopLauncher.EXTRA_STOP_ID));
                }
            }
        }, new IntentFilter(StopLauncher.BROADCAST_ON_STOP_OPENED));
    }

    @Test
    public void enteringAStopsGpsZoneOpensItOnce() {
        // Only location is granted, so openMenu answers the scan permission as denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = openMenu();
        // The GPS manager comes through the service's binder, so the test can call
        // onLocationChanged on it directly.
        GpsTriggeringManager gps = (GpsTriggeringManager) ((TriggeringService.TriggeringBinder) service.onBind(null))
                .getTriggeringManager(GpsTriggeringManager.MANAGER_TYPE_GPS);

        // poi_audio: 48.8606, 2.3376, radius 30 m.
        gps.onLocationChanged(location(48.8616, 2.3376));
        assertNull(shadowOf(activity).getNextStartedActivity());
        gps.onLocationChanged(location(48.8608, 2.3376));
        gps.onLocationChanged(location(48.8606, 2.3377));
        // Two readings inside the zone yield exactly one started stop.
        assertEquals("poi_audio", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Idling delivers the pending local broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("poi_audio"), triggered);

        // Left, then entered again.
        gps.onLocationChanged(location(48.8616, 2.3376));
        gps.onLocationChanged(location(48.8606, 2.3376));
        assertEquals("poi_audio", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
    }

    @Test
    public void enteringABeaconZoneOpensItsStopOnce() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled and only BLUETOOTH_SCAN is granted, so exactly one scan callback
        // is expected.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = openMenu();
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        ScanCallback scan = callbacks.get(0);

        // The tour's trigger: beacon 00:11:22:33:44:55 in at -70 dBm or more, zone poi_html.
        for (int i = 0; i < 3; i++) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, reading(adapter, -80));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (int i = 0; i < 6; i++) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, reading(adapter, -60));
        assertEquals("poi_html", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_STOP_ID"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("poi_html"), triggered);

        // Out of range, then back.
        for (int i = 0; i < 3; i++) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, reading(adapter, -90));
        for (int i = 0; i < 3; i++) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, reading(adapter, -60));
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void withoutTheScanPermissionNoBeaconScanStarts() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        openMenu();
        // Neither permission is granted here, so both answers are denied and no scan callback is
        // registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Opens the menu, which asks for the permissions of triggering; answers with what is granted,
     * and creates the service that the menu then starts, after it, as Android does.
     */
    private MenuActivity openMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The request must list location before scan, and no service may start before it is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN),
                List.of(request.requestedPermissions));
        assertNull(shadowOf(menu).getNextStartedService());
        int[] answers = new int[request.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            // Each answer comes from the test's own grants, so which managers start depends only
            // on what the test granted.
            answers[i] = context.checkSelfPermission(request.requestedPermissions[i]);
        }
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        // Stale activity starts are dropped so later getNextStartedActivity calls see only stops
        // opened by triggers.
        shadowOf(menu).clearNextStartedActivities();
        service = Robolectric.buildService(TriggeringService.class, shadowOf(menu).getNextStartedService()).create().get();
        return menu;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static ScanResult reading(BluetoothAdapter adapter, int rssi) {
        // Each reading uses the same device address, no scan record and timestamp 0; only the
        // signal strength varies.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, rssi, 0);
    }

}
