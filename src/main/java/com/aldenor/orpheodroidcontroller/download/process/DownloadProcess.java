package com.aldenor.orpheodroidcontroller.download.process;

import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.bg.AssetPriority;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.InfoDownload;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shared base for download strategies. Subclasses set each asset's priority, then call
 * updatePriorityQueue to order the list in place.
 */
public abstract class DownloadProcess implements IDownloadProcess {


    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_TOUR = 1;

    @Override
    public abstract InfoDownload computeTourAssetsInfos(List<DownloadAsset> assets, Tour tour);

    @Override
    public abstract InfoDownload computeStopAssetsInfos(List<DownloadAsset> assets);

    @Override
    public abstract InfoDownload computeApplicationAssetsInfos(List<DownloadAsset> assets);

    @Override
    public abstract InfoDownload computeAssetsInfos(List<DownloadAsset> assets);

    /**
     * Method to organize the download queue depending on the media format
     * of the asset
     * @param assets the assets
     */
    protected void updatePriorityQueue(List<DownloadAsset> assets) {
        Log.d(getClass().getSimpleName(), "updatePriorityQueueDependingFormat");
        for(DownloadAsset asset : assets){
            // Only DEFAULT assets are reclassified, so a priority set earlier by a subclass, such
            // as REQUIRED, is kept.
            if(asset.getPriority() == AssetPriority.DEFAULT) {
                if (asset.getAsset() != null && asset.getAsset().getSourceList() != null) {
                    // With several sources, the last source in the list decides the priority. A
                    // format that is neither image, application nor video falls back to AUDIO.
                    for (Source source : asset.getAsset().getSourceList()) {
                        if (source.getFormat().contains("image")) {
                            asset.setPriority(AssetPriority.IMAGE);
                        } else if (source.getFormat().contains("application")) {
                            asset.setPriority(AssetPriority.APPLICATION);
                        } else if (source.getFormat().contains("video")) {
                            asset.setPriority(AssetPriority.VIDEO);
                        } else
                            asset.setPriority(AssetPriority.AUDIO);
                    }

                }
            }
        }

        // Sorts the caller's list in place by the enum ordinal of AssetPriority. The queue is a
        // stack, so the last declared priority is downloaded first. The sort is stable, so equal
        // priorities keep their input order.
        Collections.sort(assets, new Comparator<DownloadAsset>() {
            @Override
            public int compare(DownloadAsset d1, DownloadAsset d2) {
                return Integer.compare(d1.getPriority().ordinal(), d2.getPriority().ordinal());
            }
        });

    }
}
