/*
 * Assigns download priorities to a list of assets and returns them with their summed file size and
 * the number required before use. The tour variant marks only assets with an asset reference,
 * while stop, application and plain lists all go through computeAssetsInfos, which marks every
 * asset. Both paths set all priorities before calling the inherited updatePriorityQueue.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.AssetPriority;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * Marks as required only the tour's specific assets, those its metadata refers to; the other
 * tour assets stay DEFAULT and are ranked by media format. Stop, application and single assets
 * are all required.
 */
public class SpecificRequiredAssetsDownloadProcess extends DownloadProcess {

    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour) {
        long totalFileSize = 0;
        int nbRequired = 0;
        for (DownloadAsset downloadAsset : assets) {
            // Assets without an asset reference keep their current priority and are not counted as
            // required, yet their size still adds to the total.
            if (downloadAsset.getAssetRef() != null) {
                downloadAsset.setPriority(AssetPriority.REQUIRED);
                nbRequired++;
            }
            totalFileSize += downloadAsset.getTotalFileSize();
        }
        updatePriorityQueue(assets);
        return new InfoDownload(assets, totalFileSize, nbRequired);
    }

    @Override
    public InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets) {
        return computeAssetsInfos(assets);
    }

    @Override
    public InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> assets) {
        return computeAssetsInfos(assets);
    }

    @Override
    public InfoDownload computeAssetsInfos(List<DownloadAsset> assets) {
        long totalFileSize = 0;
        for (DownloadAsset downloadAsset : assets) {
            downloadAsset.setPriority(AssetPriority.REQUIRED);
            totalFileSize += downloadAsset.getTotalFileSize();
        }
        updatePriorityQueue(assets);
        // Every asset is required here, so the required count equals the list size; an empty list
        // gives zero required and zero bytes.
        return new InfoDownload(assets, totalFileSize, assets.size());
    }
}
