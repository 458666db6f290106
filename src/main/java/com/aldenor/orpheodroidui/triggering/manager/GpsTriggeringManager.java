/*
 * Location fixes from the fused provider arrive on the main thread through the callback into
 * onLocationChanged. There they are checked against the trigger list that getTriggers builds from
 * the current tour and rebuilds whenever that tour changes. enteredStopIds is shared by both: it
 * holds the zones the visitor is in and is emptied on each rebuild. start needs the fine location
 * permission already granted, and stop ends the updates.
 */
package com.aldenor.orpheodroidui.triggering.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the visitor's location and, when it enters the zone of a stop of the current tour (the
 * stop's geoposition_* properties), opens that stop as triggered, once per entry.
 */
public class GpsTriggeringManager implements IGpsTriggeringManager {

    public static final String MANAGER_TYPE_GPS = "MANAGER_TYPE_GPS";

    /** Outer radius in metres of a stop with a geoposition but no radius, as in geocaching. */
    private static final double DEFAULT_OUTER_RADIUS = 3;
    /**
     * Requested update interval in ms: about one fix per second while started.
     */
    private static final long INTERVAL = 1000;

    private final Context context;
    private final FusedLocationProviderClient locationProviderClient;
    private final LocationRequest locationRequest;
    /**
     * Registered on the main looper in start, so location updates reach onLocationChanged on the
     * main thread.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                onLocationChanged(locationResult.getLastLocation());
            }
        }
    };

    private Tour triggersTour;
    private List<GPSTrigger> triggers = new ArrayList<>();
    /** Ids of the stops whose zone the visitor is in. */
    private final Set<String> enteredStopIds = new HashSet<>();
    private final TriggeredStopLauncher stopLauncher;

    public GpsTriggeringManager(Context context) {
        this.context = context.getApplicationContext();
        stopLauncher = new TriggeredStopLauncher(context);
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
        locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /** Starts watching the location, when the permission is granted. */
    public void start() {
        // Without the permission nothing is requested and no stop opens by position; calling start
        // again once it is granted begins the updates.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    public void stop() {
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public List<GPSTrigger> getTriggers() {
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        // Compared by reference with the tour the cache was built for, so the list is rebuilt only
        // when the current tour object changes. While no tour is current, both are null and the
        // empty list is returned.
        if (tour != triggersTour) {
            triggersTour = tour;
            triggers = new ArrayList<>();
            // Entry state belongs to the old tour's zones, so a visitor already inside a zone of
            // the new tour gets that stop opened on the next fix.
            enteredStopIds.clear();
            if (tour != null) {
                for (Stop stop : tour.getStopList()) {
                    GPSTrigger trigger = makeTrigger(stop);
                    if (trigger != null) {
                        triggers.add(trigger);
                    }
                }
            }
        }
        return triggers;
    }

    /**
     * Opens the stop of each zone the location has just entered; a zone counts as left once the
     * location is beyond its outer radius.
     */
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        for (GPSTrigger trigger : getTriggers()) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    trigger.position.latitude, trigger.position.longitude, distance);
            String stopId = trigger.stop.getId();
            // With the default outer radius of 3, a fix 2.5 m away opens the stop once and later
            // fixes inside do nothing. A fix 3.5 m away clears the entry, and coming back within 3
            // m opens it again.
            if (distance[0] > trigger.outerRadius) {
                enteredStopIds.remove(stopId);
            } else if (!enteredStopIds.contains(stopId) && stopLauncher.openStop(trigger.stop, triggersTour)) {
                enteredStopIds.add(stopId);
            }
        }
    }

    /**
     * @return the trigger of a stop with geoposition_latitude and geoposition_longitude, or null
     */
    private static GPSTrigger makeTrigger(Stop stop) {
        TourMLManager tourMLManager = TourMLManager.getInstance();
        String latitude = tourMLManager.getProperty(stop, "geoposition_latitude");
        String longitude = tourMLManager.getProperty(stop, "geoposition_longitude");
        if (latitude == null || longitude == null) {
            return null;
        }
        String inner = tourMLManager.getProperty(stop, "geoposition_inner_radius");
        String outer = tourMLManager.getProperty(stop, "geoposition_outer_radius");
        // Property strings go through Double.parseDouble, which throws NumberFormatException on a
        // value that is not a number; the outer radius is in metres, as it is compared with
        // distanceBetween's result.
        return new GPSTrigger(stop,
                new GPSPosition(Double.parseDouble(latitude), Double.parseDouble(longitude)),
                inner != null ? Double.parseDouble(inner) : 0,
                outer != null ? Double.parseDouble(outer) : DEFAULT_OUTER_RADIUS);
    }
}
