package com.aldenor.orpheodroidui.triggering.manager;

import android.content.Context;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.triggering.Triggering;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.json.JSONException;

/**
 * Triggering by BLE beacons: scans for the beacon triggers of the current tour (a JSON array in
 * its "ble_triggers" property) and, when a zone is entered, opens the stop whose id is the zone id,
 * marked as triggered; the zone fires again only after it has been left.
 */
public class BleTriggeringManager implements BleScan.TriggerActionListener {

    public static final String MANAGER_TYPE_BLE = "MANAGER_TYPE_BLE";
    private static final String PROPERTY_TRIGGERS = "ble_triggers";

    private final Context context;
    private final TriggeredStopLauncher stopLauncher;
    private BleScan bleScan;
    private Tour tour;

    public BleTriggeringManager(Context context) {
        // Holds the application context so this manager, which lives in the service, keeps no
        // activity.
        this.context = context.getApplicationContext();
        stopLauncher = new TriggeredStopLauncher(context);
    }

    /** Starts scanning for the current tour's triggers, if it has any. */
    public void start() {
        tour = TourMLManager.getInstance().getCurrentTour();
        String json = getTriggersProperty(tour);
        // No tour or no trigger property: no scan, and bleScan stays null.
        if (json == null) {
            return;
        }
        try {
            bleScan = new BleScan(context, BleScan.parseTriggers(json), this);
        } catch (JSONException e) {
            Log.e("BleTriggeringManager", "Invalid " + PROPERTY_TRIGGERS, e);
            return;
        }
        bleScan.start(tour.getId());
    }

    public void stop() {
        if (bleScan != null) {
            bleScan.stop();
            bleScan = null;
        }
    }

    @Override
    public void onTriggerAction(Triggering.TriggerAction action) {
        // Uses the tour read at start, not whatever tour is current when the callback comes.
        if (action.action == BleScan.ACTION.ENTERING_AREA) {
            Stop stop = TourMLManager.getInstance().getStopById(tour, action.zoneId);
            // The zone is marked triggered only when the stop actually opened; if no activity is
            // in front, it stays unmarked.
            if (stop != null && stopLauncher.openStop(stop, tour)) {
                bleScan.getTriggering().setTriggersTriggeredForZoneId(action.zoneId);
            }
        } else {
            // Any other action counts as leaving, which clears the mark so the next entry fires
            // again.
            bleScan.getTriggering().clearTriggersTriggeredForZoneId(action.zoneId);
        }
    }

    private static String getTriggersProperty(Tour tour) {
        if (tour == null || tour.getTourMetaData() == null || tour.getTourMetaData().getPropertySet() == null) {
            return null;
        }
        for (Property property : tour.getTourMetaData().getPropertySet().getList()) {
            // Property names match ignoring case, and the first match wins.
            if (property.getName().equalsIgnoreCase(PROPERTY_TRIGGERS)) {
                return property.getProperty();
            }
        }
        return null;
    }
}
