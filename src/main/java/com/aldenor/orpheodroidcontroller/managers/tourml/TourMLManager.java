package com.aldenor.orpheodroidcontroller.managers.tourml;

import android.graphics.Color;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the TourML model (a stop's properties, assets and children) and holds the current
 * application, tour and stop.
 */
public class TourMLManager {

    private static TourMLManager instance;

    private Application currentApplication;
    private Tour currentTour;
    private Stop currentStop;

    public static synchronized TourMLManager getInstance() {
        if (instance == null) {
            instance = new TourMLManager();
        }
        return instance;
    }

    /**
     * @return the tour's assets that the stop refers to, in the order of its references
     */
    public List<Asset> getAssets(Tour tour, Stop stop) {
        // The outer loop runs over the references, so the result follows their order. The contains
        // check drops repeats: references b, a, b give [b, a].
        List<Asset> assets = new ArrayList<>();
        for (AssetRef assetRef : stop.getAssetRefList()) {
            for (Asset asset : tour.getAssetList()) {
                if (asset.getId().equals(assetRef.getId()) && !assets.contains(asset)) {
                    assets.add(asset);
                }
            }
        }
        return assets;
    }

    /**
     * @return the value of the stop's property of that name (in any letter case), or null
     */
    public String getProperty(Stop stop, String name) {
        // A null stop or a stop without properties gives null.
        if (stop == null || stop.getPropertySet() == null) return null;
        for (Property property : stop.getPropertySet().getList()) {
            // Names match in any letter case; when a name occurs twice, the first one wins.
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getProperty();
            }
        }
        return null;
    }

    public Application getCurrentApplication() {
        return currentApplication;
    }

    public void setCurrentApplication(Application currentApplication) {
        this.currentApplication = currentApplication;
    }

    public Tour getCurrentTour() {
        return currentTour;
    }

    public void setCurrentTour(Tour currentTour) {
        this.currentTour = currentTour;
    }

    /**
     * @return the stop on screen, or null when no stop screen is in the foreground
     */
    public Stop getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(Stop currentStop) {
        this.currentStop = currentStop;
    }

    /**
     * @return the tour's stop of that id, or null
     */
    public Stop getStopById(Tour tour, String id) {
        if (tour == null || id == null) return null;
        for (Stop stop : tour.getStopList()) {
            if (id.equals(stop.getId())) return stop;
        }
        return null;
    }

    /**
     * @return the tour's first stop whose "keycode" (or "poi_keycode") property is that number, or null
     */
    public Stop getStopByKeycode(Tour tour, int keycode) {
        if (tour == null) return null;
        for (Stop stop : tour.getStopList()) {
            // "keycode" is tried before "poi_keycode"; a value that is no whole number is skipped,
            // and " 007 " matches keycode 7.
            Integer stopKeycode = parseInt(getProperty(stop, Arrays.asList("keycode", "poi_keycode")));
            if (stopKeycode != null && stopKeycode == keycode) return stop;
        }
        return null;
    }

    /**
     * @return the stop's children: the stops its connections lead to, by priority; never null
     */
    public List<Stop> getNextStops(Tour tour, Stop stop) {
        List<Stop> stops = new ArrayList<>();
        if (tour == null || stop == null) return stops;
        List<Connection> connections = new ArrayList<>();
        for (Connection connection : tour.getConnectionList()) {
            // Only connections leaving this stop are kept.
            if (stop.getId().equals(connection.getSrcId())) connections.add(connection);
        }
        // Lower priority values come first; Collections.sort is stable, so equal priorities keep
        // the tour's order.
        Collections.sort(connections, (a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        for (Connection connection : connections) {
            Stop next = getStopById(tour, connection.getDestId());
            // Connections to an id that is not in the tour are dropped.
            if (next != null) stops.add(next);
        }
        return stops;
    }

    /**
     * @return the value of the first of these properties the stop has, or null
     */
    public String getProperty(Stop stop, List<String> names) {
        // The order of names sets which one wins when the stop has several.
        for (String name : names) {
            String value = getProperty(stop, name);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * @return the value of the tour reference's property of that name, or the default
     */
    public String getProperty(Application.TourRef tourRef, String name, String defaultValue) {
        // A null tourRef or an absent property gives the default; an empty value is returned as it
        // is.
        String value = tourRef == null ? null : getProperty(tourRef.getPropertySet(), name);
        return value == null ? defaultValue : value;
    }

    /**
     * @return whether the stop's property of that name is "true" (in any letter case)
     */
    public boolean isProperty(Stop stop, String name) {
        return "true".equalsIgnoreCase(getProperty(stop, name));
    }

    /**
     * @return the stop's property as a whole number, or null when absent or not a number
     */
    public Integer getIntProperty(Stop stop, String name) {
        return parseInt(getProperty(stop, name));
    }

    /**
     * @return the stop's property as a colour ("#RRGGBB", "#AARRGGBB" or a decimal number), or null
     */
    public Integer getColorProperty(Stop stop, String name) {
        return parseColor(getProperty(stop, name));
    }

    /**
     * @return the tour's property (of its metadata) as a colour, or null
     */
    public Integer getColorProperty(Tour tour, String name) {
        if (tour == null || tour.getTourMetaData() == null) return null;
        return parseColor(getProperty(tour.getTourMetaData().getPropertySet(), name));
    }

    /**
     * @return the tour's assets that the stop refers to with that usage, in the order of its references
     */
    public List<Asset> getAssets(Tour tour, Stop stop, String usage) {
        List<Asset> assets = new ArrayList<>();
        if (tour == null || stop == null) return assets;
        for (AssetRef assetRef : stop.getAssetRefList()) {
            // A null usage gives an empty list. The usage must match exactly, in letter case too,
            // unlike property names.
            if (usage == null || !usage.equals(assetRef.getUsage())) continue;
            for (Asset asset : tour.getAssetList()) {
                if (asset.getId().equals(assetRef.getId()) && !assets.contains(asset)) {
                    assets.add(asset);
                }
            }
        }
        return assets;
    }

    /**
     * @return the first asset the stop refers to with that usage, or null
     */
    public Asset getAsset(Tour tour, Stop stop, String usage) {
        List<Asset> assets = getAssets(tour, stop, usage);
        // When the stop refers to several assets with that usage, the first in reference order is
        // returned.
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * @return the stop's asset for the first of these usages it has, or null
     */
    public Asset getAsset(Tour tour, Stop stop, List<String> usages) {
        for (String usage : usages) {
            Asset asset = getAsset(tour, stop, usage);
            if (asset != null) return asset;
        }
        return null;
    }

    /**
     * @return the first source of the stop's asset with that usage, or null
     */
    public Source getSource(Tour tour, Stop stop, String usage) {
        Asset asset = getAsset(tour, stop, usage);
        // An asset with no source gives null, as an absent asset does.
        if (asset == null || asset.getSourceList().isEmpty()) return null;
        return asset.getSourceList().get(0);
    }

    /**
     * @return the stop's images (assets with usage "image"), with the captions and timecode their
     * asset's properties give
     */
    public List<Image> getImages(Tour tour, Stop stop) {
        List<Image> images = new ArrayList<>();
        for (Asset asset : getAssets(tour, stop, "image")) {
            Image image = new Image();
            image.id = asset.getId();
            // An image without a source keeps its uri unset but is still listed.
            if (!asset.getSourceList().isEmpty()) image.uri = asset.getSourceList().get(0).getUri();
            image.title = getProperty(asset.getPropertySet(), "title");
            image.description = getProperty(asset.getPropertySet(), "description");
            image.legend = getProperty(asset.getPropertySet(), "legend");
            image.copyright = getProperty(asset.getPropertySet(), "copyright");
            Integer timecode = parseInt(getProperty(asset.getPropertySet(), "timecode"));
            // timecode is only set when it parses, so otherwise the Image keeps its own default.
            if (timecode != null) image.timecode = timecode;
            images.add(image);
        }
        return images;
    }

    /**
     * Shared by the stop, tour reference and asset lookups; names match in any letter case, and
     * the first match wins.
     */
    private static String getProperty(PropertySet propertySet, String name) {
        if (propertySet == null) return null;
        for (Property property : propertySet.getList()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getProperty();
            }
        }
        return null;
    }

    private static Integer parseInt(String value) {
        if (value == null) return null;
        try {
            // Surrounding spaces are trimmed; "1.5" or an empty value gives null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer parseColor(String value) {
        if (value == null) return null;
        try {
            value = value.trim();
            // Decimal values go through Long so that colours with alpha above Integer.MAX_VALUE
            // still parse: "4278190080" becomes -16777216, opaque black. Values that are larger
            // still keep only their low 32 bits.
            return value.startsWith("#") ? Color.parseColor(value) : (int) Long.parseLong(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
