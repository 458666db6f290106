package com.aldenor.orpheodroidui.stop.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the structure and functionality of a map.<br /><br />
 *
 * Specific map behaviors such as markers creation requires to implement corresponding methods.
 */

public abstract class MapFragment extends StopFragment {

	/**
	 * Base for map stops: builds markers from the stop's asset refs and feeds live user positions
	 * to subclasses while started.
	 */
	public Logger LOG = LoggerFactory.getLogger(MapFragment.class);

	protected MarkerFactory markerFactory;
	protected List<Marker> markers = new ArrayList<>();

	// The user location update frequency in milliseconds.
	private static final long USER_LOCATION_UPDATE_INTERVAL = 1000;

	// FusedLocationClient componentes used to update the user position on the map.
	private FusedLocationProviderClient locationProviderClient;
	private LocationRequest locationRequest;
	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			// Reports only the latest fix of the batch; earlier locations in the result are
			// dropped.
			if (locationResult != null) {
				Location userLocation = locationResult.getLastLocation();
				updateUserPosition(
						userLocation.getLongitude(),
						userLocation.getLatitude(),
						userLocation.getAltitude(),
						userLocation.getAccuracy()
				);
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Create the marker factory to construct map markers.
		initMarkerFactory();

		// Create Markers
		markers = getMarkers(mTour, mStop);

		// Initialize the LocationProviderClien and the LocationRequest to update the User position on the Map.
		locationProviderClient = LocationServices.getFusedLocationProviderClient(view.getContext());

		locationRequest = new LocationRequest();
		locationRequest.setInterval(USER_LOCATION_UPDATE_INTERVAL);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void onResume() {
		super.onResume();
		// Updates start on resume and stop in onStop, so a paused but visible fragment keeps
		// receiving positions.
		startLocationUpdates();

		/** Firebase Analytics **/
		if(getContext() != null && getActivity() != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_map), getResources().getString(R.string.analytics_screen_map));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// get the last user location when the Fragment becomes visible.
		if (isLocationPermissionsGranted()) {
			locationProviderClient.getLastLocation()
					.addOnSuccessListener(location -> {
						if (location != null) {
							updateUserPosition(
									location.getLongitude(),
									location.getLatitude(),
									location.getAltitude(),
									location.getAccuracy());
						}
					});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		stopLocationUpdates();
	}

	protected void initMarkerFactory() {
		// Without a context the factory stays null and getMarkers will then fail on the first
		// asset ref.
		if (getContext() == null) return;
		markerFactory = new MarkerFactory(dataPersistence, getContext());
	}

	@Override
	public void updateActionBar() {
		super.updateActionBar();
		if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {
			// If curent Tour has a chaining and scenarioManager is started, display the restart option
			IOrpheoActionBar orpheoActionBar = getMenuActivityCallback().getOrpheoActionBar();
			// Restart is offered only when the tour has a chaining and it has already been
			// started.
			if (ScenarioManager.hasChaining(mTour) && ScenarioManager.isTourStarted(getContext(), mTour.getId())) {
				orpheoActionBar.setOnRestartListener(view -> ScenarioManager.confirmRestartTour(getContext(), mTour));
				orpheoActionBar.displayRestart(true);
			} else {
				orpheoActionBar.displayRestart(false);
			}
		}
	}

	/**
	 * Update user position on the map.
	 *
	 * @param 	longitude
	 * @param	latitude
	 * @param	altitude
	 * @param	accuracy
	 */
	public abstract void updateUserPosition(final double longitude, final double latitude, final double altitude, final float accuracy);

	/**
	 * Open a stopFragment corresponding to the marker clicked.<br /><br />
	 *
	 * Select corresponding stopFragment in {@link Tour} ; then launch the {@link StopLauncher} to player activity
	 *
	 * @param stopId
	 * 			The stopFragment id associated to the marker clicked
	 */
	public void openStop(String stopId, boolean isAutozoneElement) {
		// An unknown id yields a null stop, which the overload logs instead of opening.
		openStop(TourMLManager.getInstance().getStopById(mTour, stopId), isAutozoneElement);
	}

	/**
	 * Open a stopFragment corresponding to the marker clicked.<br /><br />
	 *
	 * Select corresponding stopFragment in {@link Tour} ; then launch the {@link StopLauncher} to player activity
	 *
	 * @param stop
	 * 			The stop that should be opened
	 */
	public void openStop(Stop stop, boolean isAutozoneElement) {
		if (stop != null && getActivity() != null) {
			// Goes through the hosting menu activity when present, otherwise launches the stop on
			// its own.
			if (getMenuActivityCallback() != null) {
				getMenuActivityCallback().openStop(mTour, stop, false, isAutozoneElement);
			}
			else {
				StopLauncher.openStop(getActivity(), stop, mTour, false, isAutozoneElement);
			}
			//launch firebase event
			Bundle bundle = new Bundle();
			bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
			bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
			bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_map));
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.logEvent(getResources().getString(R.string.analytics_event_select_poi), bundle);
		}
		else {
			LOG.error("Unable to open null stop");
		}
	}

	/**
	 * Asset refs for which the factory returns null are skipped, so the list may be shorter than
	 * the refs.
	 */
	public List<Marker> getMarkers(Tour tour, Stop stop) {
		List<Marker> tmpList = new ArrayList<>();
		if (stop != null && stop.getAssetRefList() != null) {
			for (AssetRef assetRef : stop.getAssetRefList()) {
				Marker m = markerFactory.makeMarker(tour, assetRef);
				if (m != null) tmpList.add(m);
			}
		}
		return tmpList;
	}

	/**
	 * Start requesting location updates from the {@link #locationProviderClient}.
	 */
	private void startLocationUpdates() {
		if (isLocationPermissionsGranted()) {
			locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}
	}

	/**
	 * Stop requesting location updates from the {@link #locationProviderClient}.
	 */
	private void stopLocationUpdates() {
		locationProviderClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * Check if the {@link Manifest.permission#ACCESS_FINE_LOCATION} or {@link Manifest.permission#ACCESS_COARSE_LOCATION}
	 * permission is granted.
	 *
	 * @return {@code true} if one of the permissions is granted, {@code false} otherwise.
	 */
	private boolean isLocationPermissionsGranted() {
		boolean fineLocationGranted = ActivityCompat.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarseLocationGranted = ActivityCompat.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		return fineLocationGranted || coarseLocationGranted;
	}
}
