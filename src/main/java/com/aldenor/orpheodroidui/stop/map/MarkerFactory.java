package com.aldenor.orpheodroidui.stop.map;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;

/**
 * Makes the map marker of a map stop's "map_marker" asset: the stop its "poi_ref" property names,
 * placed at its "map_x"/"map_y" pixel position on the map image and at the stop's geoposition.
 */
public class MarkerFactory {

    public static final String USAGE_MARKER = "map_marker";

    private final IDataPersistence dataPersistence;
    private final Context context;

    public MarkerFactory(IDataPersistence dataPersistence, Context context) {
        this.dataPersistence = dataPersistence;
        this.context = context;
    }

    /**
     * @return the marker, or null when the asset is not a marker or names no stop of the tour
     */
    public Marker makeMarker(Tour tour, AssetRef assetRef) {
        if (tour == null || assetRef == null || !USAGE_MARKER.equalsIgnoreCase(assetRef.getUsage())) {
            return null;
        }
        Asset asset = null;
        for (Asset a : tour.getAssetList()) {
            if (a.getId().equals(assetRef.getId())) {
                asset = a;
                break;
            }
        }
        if (asset == null) {
            return null;
        }
        Stop stop = TourMLManager.getInstance().getStopById(tour, getAssetProperty(asset, "poi_ref"));
        if (stop == null) {
            return null;
        }

        MarkerAuto marker = new MarkerAuto(context);
        marker.stop = stop;
        String keycode = TourMLManager.getInstance().getProperty(stop, "keycode");
        if (keycode != null) {
            marker.stopCode = keycode;
        }
        marker.setTitle(keycode != null ? keycode : stop.getTitle());

        String x = getAssetProperty(asset, "map_x");
        String y = getAssetProperty(asset, "map_y");
        if (x != null && y != null) {
            marker.positionXY = new XYPosition(Double.parseDouble(x), Double.parseDouble(y));
        }
        String latitude = TourMLManager.getInstance().getProperty(stop, "geoposition_latitude");
        String longitude = TourMLManager.getInstance().getProperty(stop, "geoposition_longitude");
        if (latitude != null && longitude != null) {
            marker.positionGPS = new GPSPosition(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }
        return marker;
    }

    private static String getAssetProperty(Asset asset, String name) {
        if (asset.getPropertySet() == null) {
            return null;
        }
        for (Property property : asset.getPropertySet().getList()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getProperty();
            }
        }
        return null;
    }
}
