package com.aldenor.blesdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.scan.ScanTrigger;
import com.aldenor.blesdk.triggering.Triggering;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BLE scanning entry point: scans with Android's BLE scanner, feeds each reading (the beacon is
 * known by its device address) to the triggering engine and reports the area actions it returns.
 * It also holds the broadcast names and the area actions that the triggering engine reports.
 */
public class BleScan {

    /**
     * Action of the broadcasts that carry debug messages.
     */
    public static final String BROADCAST_ACTION_FILTER = "com.aldenor.blesdk.BleScan.BROADCAST_ACTION";

    /**
     * Extra of a debug broadcast that holds the message text.
     */
    public static final String INTENT_EXTRA_DEBUG_MESSAGE = "com.aldenor.blesdk.BleScan.DEBUG_MESSAGE";

    /**
     * Area event reported when a trigger zone is entered or left.
     */
    public enum ACTION {
        ENTERING_AREA,
        LEAVING_AREA
    }

    /**
     * Told of each area action that a reading causes.
     */
    public interface TriggerActionListener {
        void onTriggerAction(Triggering.TriggerAction action);
    }

    private final Context context;
    private final Triggering triggering;
    private final TriggerActionListener listener;
    private String currentTour;
    private BluetoothLeScanner scanner;

    /**
     * Single and batched results go through the same path, so the scan settings' report delay does
     * not change how readings are handled.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processReading(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                processReading(result);
            }
        }
    };

    public BleScan(Context context, List<Trigger> triggers, TriggerActionListener listener) {
        // The application context is kept so that a long-lived scanner does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // One ScanTrigger per trigger, listed under each of its beacons, so that the readings of
        // all its beacons count towards the same trigger.
        HashMap<String, List<ScanTrigger>> mapping = new HashMap<>();
        for (Trigger trigger : triggers) {
            List<Beacon> beacons = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (BeaconConfig config : trigger.getConfigBeacons()) {
                // A beacon listed twice in one trigger gets a single Beacon, so its readings are
                // not counted twice for that trigger; ids keeps the order of first appearance.
                if (!ids.contains(config.getIdBeacon())) {
                    ids.add(config.getIdBeacon());
                    beacons.add(new Beacon(config.getIdBeacon()));
                }
            }
            // The same ScanTrigger instance goes under every one of its beacon ids, so readings
            // from any of them update one shared state.
            ScanTrigger scanTrigger = new ScanTrigger(trigger, beacons);
            for (String id : ids) {
                // A beacon used by several triggers ends up with one ScanTrigger per trigger in
                // its list.
                List<ScanTrigger> list = mapping.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                    mapping.put(id, list);
                }
                list.add(scanTrigger);
            }
        }
        // A trigger with no config beacons appears under no id, so no reading can ever reach it.
        triggering = new Triggering(this.context, mapping);
    }

    public Triggering getTriggering() {
        return triggering;
    }

    /**
     * Starts scanning; the readings are filtered by the given tour.
     *
     * @return false when Bluetooth is off or missing, or scanning is not allowed (Android 12 and
     * later ask for BLUETOOTH_SCAN)
     */
    public boolean start(String currentTour) {
        // The tour is stored even when start then returns false.
        this.currentTour = currentTour;
        // BLUETOOTH_SCAN is a runtime permission only from Android 12; earlier versions are not
        // checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // The adapter gives no LE scanner while Bluetooth is off, so isEnabled is checked first
        // and both cases end in null.
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // The scanner is kept so that stop uses the same instance and callback that started the
        // scan.
        scanner.startScan(scanCallback);
        return true;
    }

    /**
     * Does nothing when not scanning; clearing the scanner makes a second call a no-op too.
     */
    public void stop() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * The device address is the key looked up in the trigger mapping, so a config's idBeacon must
     * be written as that address to match. A null result means no action.
     */
    private void processReading(ScanResult result) {
        List<Triggering.TriggerAction> actions = triggering.processBeacon(
                result.getDevice().getAddress(), result.getRssi(), currentTour);
        if (actions != null) {
            for (Triggering.TriggerAction action : actions) {
                listener.onTriggerAction(action);
            }
        }
    }

    /**
     * Reads triggers from a JSON array whose objects carry the Trigger fields by name, with
     * configBeacons as objects of idBeacon, rssiIn and rssiOut.
     */
    public static List<Trigger> parseTriggers(String json) throws JSONException {
        // idZone, configBeacons and each config's idBeacon, rssiIn and rssiOut are required: a
        // missing one throws JSONException and the whole parse fails.
        List<Trigger> triggers = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Trigger trigger = new Trigger();
            trigger.setIdZone(object.getString("idZone"));
            // optString with a null fallback leaves name and uuid null when absent.
            trigger.setName(object.optString("name", null));
            trigger.setUuid(object.optString("uuid", null));
            // Both counts default to 1, so one beacon in or out of range is enough unless the JSON
            // says otherwise.
            trigger.setNbMinBeaconConsiderInRange(object.optInt("nbMinBeaconConsiderInRange", 1));
            trigger.setNbMinBeaconConsiderOutOfRange(object.optInt("nbMinBeaconConsiderOutOfRange", 1));
            trigger.setTriggerInAction(object.optString("triggerInAction", "ENTERING"));
            trigger.setTriggerOutAction(object.optString("triggerOutAction", "LEAVING"));
            // version is 0 when absent.
            trigger.setVersion(object.optInt("version"));
            List<BeaconConfig> configs = new ArrayList<>();
            JSONArray configArray = object.getJSONArray("configBeacons");
            for (int j = 0; j < configArray.length(); j++) {
                JSONObject config = configArray.getJSONObject(j);
                configs.add(new BeaconConfig(config.getString("idBeacon"), config.getInt("rssiIn"), config.getInt("rssiOut")));
            }
            trigger.setConfigBeacons(configs);
            List<String> idTours = new ArrayList<>();
            // idTours is optional; when absent the trigger gets an empty list, never null.
            JSONArray toursArray = object.optJSONArray("idTours");
            for (int j = 0; toursArray != null && j < toursArray.length(); j++) {
                idTours.add(toursArray.getString(j));
            }
            trigger.setIdTours(idTours);
            triggers.add(trigger);
        }
        return triggers;
    }
}
