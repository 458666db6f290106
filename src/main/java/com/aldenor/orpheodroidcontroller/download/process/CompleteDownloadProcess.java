/*
 * Prepares download lists in which every asset is mandatory. Each of the four compute methods
 * marks all given assets REQUIRED, sums their getTotalFileSize into a long total and counts all of
 * them. It then hands the list to the inherited updatePriorityQueue and wraps list, total and
 * count in an InfoDownload. Because updatePriorityQueue reclassifies only DEFAULT assets and its
 * sort is stable, the list leaves in its input order.
 */
package com.aldenor.orpheodroidcontroller.download.process;

import com.aldenor.orpheodroidcontroller.download.bg.AssetPriority;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

public class CompleteDownloadProcess extends DownloadProcess {



    @Override
    public InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour) {

        // Sizes are summed in a long, so totals past 2 GB do not overflow.
        long totalFileSize = 0;

        // An empty list skips the loop and yields an InfoDownload with size 0 and count 0; the
        // list itself is still passed on.
        if(assets.size() > 0){

            for (DownloadAsset downloadAsset : assets){
                downloadAsset.setPriority(AssetPriority.REQUIRED);
                totalFileSize += downloadAsset.getTotalFileSize();
            }
        }

        // With every priority REQUIRED the format pass does nothing and the sort compares equal
        // ordinals, so for example assets [a, b, c] stay [a, b, c].
        updatePriorityQueue(assets);

        return new InfoDownload(assets, totalFileSize, assets.size());
    }

    @Override
    public InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets) {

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
                downloadAsset.setPriority(AssetPriority.REQUIRED);
                totalFileSize += downloadAsset.getTotalFileSize();
            }
        }

        updatePriorityQueue(assets);

        return new InfoDownload(assets, totalFileSize, assets.size());

    }
}
