package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * A download strategy: sets each asset's priority and says how many assets must be downloaded
 * before the content can be used.
 */
public interface IDownloadProcess {

    /**
     * Sets the priority of each given asset in place and returns the totals; the tour lets a
     * strategy tell specific assets apart.
     */
    InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour);

    InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets);

    InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> assets);

    /**
     * For a plain list of assets with no tour or stop to go by.
     */
    InfoDownload computeAssetsInfos(List<DownloadAsset> assets);
}
