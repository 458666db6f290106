/*
 * Prepares download lists where only part of a tour must be fetched first. For a tour, it collects
 * the root stop, the stops reachable through connections up to DEPTH_SEARCH_REQUIRED_ASSET_TOUR
 * levels below its children, and an optional introduction stop found by keycode, then marks their
 * assets REQUIRED and reports only their size and count. Stop and general asset lists are reset to
 * DEFAULT so updatePriorityQueue ranks them by media format, while application assets are all
 * REQUIRED. Every method sorts the caller's list in place.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.AssetPriority;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

public class ProgressiveDownloadProcess extends DownloadProcess {

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour) {

        // Holds the stop ids whose assets become required; it may contain the same id more than
        // once when connections lead to a stop by several paths.
        List<String> requiredStops = new ArrayList<>();

        String rootId = tour.getTourMetaData().getRootStopRef().getId();
        requiredStops.add(rootId);
        // With depth 1 this adds the root's children at level 0 and, through one recursive level,
        // their children; e.g. root R with edges R→A, A→B, B→C yields [R, A, B], since C would
        // need a third level.
        searchSons(tour, rootId, 0, DEPTH_SEARCH_REQUIRED_ASSET_TOUR, requiredStops);

        // -1 means no introduction keycode is known, which skips the stop search below.
        int keycode = -1;

        // get the intro poi keycode from theme.json file
        if(ThemeManager.getInstance().getProperty("theme_intro_poi") != null) {
            keycode = ThemeManager.getInstance().getProperty("theme_intro_poi");
        }

        // get the intro poi keycode from the tour.xml file
        if (tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null
                && tour.getTourMetaData().getPropertySet().getList() != null) {
            // A tour.xml property, matched case-insensitively by name, overrides the theme value;
            // if several match, the last one wins.
            for (Property property : tour.getTourMetaData().getPropertySet().getList()) {
                if (property.getName().toLowerCase()
                        .equals("tour_poi_introduction_keycode")) {
                    // A value that is not a decimal integer throws NumberFormatException out of
                    // this method.
                    keycode = Integer.parseInt(property.getProperty());
                }

            }
        }

        // search the intro stop, it should be a required asset too
        if(keycode != -1 && tour.getStopList() != null) {
            // Stop keycodes are compared as strings with the int's decimal form, so keycode 12
            // matches "12" but not "012"; only the first matching stop is added.
            for(Stop s : tour.getStopList()) {
                String keycodeStop = TourMLManager.getInstance().getProperty(s, "keycode");

                if(keycodeStop != null && keycodeStop.equals(keycode + "")) {
                    requiredStops.add(s.getId());
                    break;
                }
            }
        }

        long totalSize = 0;
        int nbReleveantFiles = 0;

        // An asset shared by several required stops, or of a stop id that appears twice in
        // requiredStops, is counted once: an asset already REQUIRED is skipped.
        if(tour.getStopList() != null) {
            // Stops not listed in requiredStops are passed over, and assets of no required stop
            // keep whatever priority they had on entry.
            for (Stop stop : tour.getStopList()) {
                for (String id : requiredStops) {
                    if(stop.getId().contentEquals(id)) {
                        if(stop.getAssetRefList() != null) {
                            for(AssetRef assetRef : stop.getAssetRefList()) {
                                for(DownloadAsset downloadAsset : assets){
                                    if(downloadAsset.getAsset().getId().equals(assetRef.getId())){
                                        if(downloadAsset.getPriority() == AssetPriority.REQUIRED)
                                            break;
                                        downloadAsset.setPriority(AssetPriority.REQUIRED);
                                        totalSize += downloadAsset.getTotalFileSize();
                                        nbReleveantFiles++;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        updatePriorityQueue(assets);

        // The list returned holds every asset, but the size and count cover only the assets newly
        // marked REQUIRED here.
        return new InfoDownload(assets, totalSize, nbReleveantFiles);

    }

    @Override
    public InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets) {

        long totalFileSize = 0;

        if(assets.size() > 0){

            for (DownloadAsset downloadAsset : assets){
                // Resetting to DEFAULT lets updatePriorityQueue assign a format-based priority, so
                // no stop asset stays REQUIRED.
                downloadAsset.setPriority(AssetPriority.DEFAULT);
                totalFileSize += downloadAsset.getTotalFileSize();
            }
        }

        updatePriorityQueue(assets);

        return new InfoDownload(assets, totalFileSize, assets.size());
    }

    @Override
    public InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> assets) {

        long totalFileSize = 0;

        if(assets.size() > 0){

            for (DownloadAsset downloadAsset : assets){
                downloadAsset.setPriority(AssetPriority.REQUIRED);
                totalFileSize += downloadAsset.getTotalFileSize();
            }
        }

        updatePriorityQueue(assets);

        return new InfoDownload(assets, totalFileSize, assets.size());
    }

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> assets) {

        long totalFileSize = 0;

        if(assets.size() > 0){

            for (DownloadAsset downloadAsset : assets){
                downloadAsset.setPriority(AssetPriority.DEFAULT);
                totalFileSize += downloadAsset.getTotalFileSize();
            }
        }

        updatePriorityQueue(assets);

        return new InfoDownload(assets, totalFileSize, assets.size());
    }


    /**
     * Appends to result the destination of every connection whose source is searchedSon, then
     * recurses into each such destination while currentDepth is below depth; result is shared
     * across calls and not deduplicated.
     */
    private void searchSons(Tour tour, String searchedSon, int currentDepth, int depth, List<String> result) {

        List<String> sonsList = new ArrayList<>();

        for( Connection connection : tour.getConnectionList()) {
            if(connection.getSrcId().contentEquals(searchedSon)) {
                result.add(connection.getDestId());
                sonsList.add(connection.getDestId());
            }
        }

        //recursive search
        if(sonsList.size() > 0 && currentDepth < depth) {
            currentDepth++;

            for(int i = 0 ; i < sonsList.size() ; i++) {
                searchSons(tour, sonsList.get(i), currentDepth, depth, result);
            }
        }
    }
}
