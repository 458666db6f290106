/*
 * Shows how far the device is from the next stop's geoposition and opens that stop once the user
 * comes within its radius. onViewCreated builds a high-accuracy location request and reads the
 * target from the next stop's properties; with no target, the distance text is hidden and the
 * "next" button is shown instead. onStart checks the fine-location permission, then the device
 * location settings, and only when both pass starts periodic updates. Each fix, including the
 * cached last location, goes through processLocation, and onStop removes the updates. A denied
 * permission or unresolved settings turns the distance text into a tappable prompt that retries
 * the check or opens the app settings.
 */
package com.aldenor.orpheodroidui.stop.geocaching;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.next.StopNextFragment;

public class StopGeocachingFragment extends StopNextFragment {
    private static final String LOG_TAG = "StopGeocachingFragment";

    /**
     * Fallback radius in meters, used when the next stop has coordinates but no outer radius
     * property.
     */
    private static final float DEFAULT_RADIUS = 3;
    /**
     * Update interval in milliseconds, also sent with the settings check so the system verifies it
     * can deliver fixes this often.
     */
    private static final long INTERVAL = 1000;

    private FusedLocationProviderClient locationProviderClient;
    private LocationRequest locationRequest;
    /**
     * Stays null when there is no next stop or it lacks latitude or longitude; every location path
     * checks it and then does nothing.
     */
    private Location targetLocation;
    /**
     * Meters, only set together with targetLocation.
     */
    private float targetRadius;
    private OrpheoTextView distanceView;

    /**
     * Each batch of fixes is reduced to its most recent one before the distance is computed.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                Log.d(LOG_TAG, "onLocationResult()");
                processLocation(locationResult.getLastLocation());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_geocaching, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up location related stuff
        locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationProviderClient = LocationServices.getFusedLocationProviderClient(view.getContext());

        // Set up view
        distanceView = view.findViewById(R.id.stop_geocaching_distance);
        distanceView.setTextSize(FontSize.H6);

        // Read location of target POI
        initTargetLocation();

        // If there is no target location => show button "next"
        if (targetLocation == null) {
            // Without a target there is no distance to track, so the user advances with the next
            // button instead.
            distanceView.setVisibility(View.GONE);
            view.findViewById(R.id.stop_next_next).setVisibility(View.VISIBLE);
        }

        // Apply text color from the stop properties.
        Integer color = TourMLManager.getInstance().getColorProperty(mStop, PROP_TEXT_COLOR);
        // A null color means the stop has no text color property, so the layout's color is kept.
        if(color != null) {
            distanceView.setTextColor(color);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only do something if there is a target location
        if (targetLocation != null) {
            // Check if we have permission
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Updates start only after the settings check succeeds, so the cached last
                // location below gives an early distance in the meantime; it may be null, which
                // processLocation ignores.
                checkDeviceSettings();

                // Try to use last location
                locationProviderClient.getLastLocation()
                        .addOnSuccessListener(location -> processLocation(location));
            } else {
                Log.w(LOG_TAG, "Permission ACCESS_FINE_LOCATION not granted");
                // The request code is not checked later; onRequestPermissionsResult reads the
                // current permission state instead.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }
    }

    @Override
    public void onStop() {
        // Called even when updates never started, for example without a target; onStart runs the
        // permission and settings flow again.
        stopUpdates();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-checks the real permission rather than grantResults, so a cancelled dialog with empty
        // results ends in the denied branch.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            checkDeviceSettings();
        } else {
            Log.w(LOG_TAG, "User did not grant permission");
            onGpsDenied();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        // Reached after the resolution dialog started with request code 1; any result other than
        // OK, such as the user refusing to turn location on, shows the tappable "GPS disabled"
        // message.
        if (resultCode == Activity.RESULT_OK) {
            startUpdates();
        } else {
            onGpsDisabled();
        }
    }

    private void checkDeviceSettings() {
        Log.d(LOG_TAG, "Check device settings");
        // Checks the device settings against the same high-accuracy request that startUpdates will
        // use.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener((locationSettingsResponse) -> {
            // An answer coming after onStop starts nothing; the next onStart checks again.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                startUpdates();
        });
        task.addOnFailureListener((e) -> {
            Log.w(LOG_TAG, "Location settings are not okay");

            // Only resolvable failures show a system dialog; other failures leave the text
            // unchanged and start no updates.
            if (e instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                try {
                    // The user's answer comes back through onActivityResult.
                    startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 1, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    private void startUpdates() {
        Log.d(LOG_TAG, "Start listening for location updates");
        // Placeholder until the first fix arrives; clearing the listener removes any retry or
        // settings prompt from an earlier failure.
        distanceView.setText("...");
        distanceView.setOnClickListener(null);
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopUpdates() {
        Log.d(LOG_TAG, "Stop listening for location updates");
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    private void processLocation(Location location) {

        if (targetLocation != null && location != null) {
            Log.d(LOG_TAG, "processLocation: accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider());

            // Display target distance
            int distance = Float.valueOf(location.distanceTo(targetLocation)).intValue();

            // The translated label is used as a format string with the integer distance as its
            // single argument.
            String label = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "geocaching_distance");

            distanceView.setText(String.format(label, distance));

            // Check if within range
            if (distance < targetRadius) {
                // The truncated distance is compared strictly: with the default radius 3, a fix
                // 2.9 m away gives 2 and opens the next stop, while 3.4 m gives 3 and does not.
                Log.d(LOG_TAG, "processLocation: target in proximity => go to next stop");
                openNext();
            }
        }
    }

    private void initTargetLocation() {
        if (nextStop != null) {
            // Both coordinates must be present; they are stored as decimal strings.
            String lat = TourMLManager.getInstance().getProperty(nextStop, "geoposition_latitude");
            String lng = TourMLManager.getInstance().getProperty(nextStop, "geoposition_longitude");

            if (lat != null && lng != null) {
                targetLocation = new Location("target");
                // A malformed coordinate or radius string makes the parse throw
                // NumberFormatException here.
                targetLocation.setLatitude(Double.parseDouble(lat));
                targetLocation.setLongitude(Double.parseDouble(lng));

                String radiusStr = TourMLManager.getInstance().getProperty(nextStop, "geoposition_outer_radius");
                targetRadius = radiusStr != null ? Float.parseFloat(radiusStr) : DEFAULT_RADIUS;
            } else {
                // targetLocation stays null, so onViewCreated falls back to the next button.
                Log.w(LOG_TAG, "'" + nextStop.getTitle() + "' has no geoposition");
            }
        }
    }

    private void onGpsDisabled() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_gps_disabled"));
        // Tapping repeats the settings check, which can show the resolution dialog again.
        distanceView.setOnClickListener((view) -> checkDeviceSettings());
    }

    private void onGpsDenied() {
        distanceView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_gps_denied"));
        distanceView.setOnClickListener((view) -> {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page in the system settings, where the permission can be
            // granted; onStart checks again once the fragment starts anew.
            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(i);
        });
    }
}
