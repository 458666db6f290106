package com.aldenor.orpheodroidcontroller.managers.tourml;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the TourML model: a stop's properties and assets.
 */
public class TourMLManager {

    private static TourMLManager instance;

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
        if (stop == null || stop.getPropertySet() == null) return null;
        for (Property property : stop.getPropertySet().getList()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getProperty();
            }
        }
        return null;
    }
}
