/*
 * Holds the running totals of one download task. The required size and count are fixed when the
 * object is built, the counters are raised by the shared handler in DownloadManager as assets
 * finish, and the pending assets sit in a stack.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import java.util.List;
import java.util.Stack;

public class InfoDownload {


    private long totalSizeToDownload;
    /**
     * The task is reported done when nbAssetsDownloaded reaches exactly this value.
     */
    private int nbRequiredAssetsToDownload;

    private int nbAssetsDownloaded = 0;
    private int totalProgress = 0;
    /**
     * Counts bytes of finished assets only and starts at 0; in-flight bytes are added only when
     * progress is computed.
     */
    private long totalDownloadedBytes;
    /**
     * A Stack, so pop returns the last list element first.
     */
    private Stack<DownloadAsset> assetsToDownload = new Stack<>();

    /**
     * The assets are copied into the stack in list order; the list itself is not kept.
     */
    public InfoDownload(List<DownloadAsset> downloadAssetsList, long totalSizeToDownload, int nbRequiredAssetsToDownload) {
        assetsToDownload.addAll(downloadAssetsList);
        this.totalSizeToDownload = totalSizeToDownload;
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
    }

    public long getTotalSizeToDownload() {
        return totalSizeToDownload;
    }

    public void setTotalSizeToDownload(long totalSizeToDownload) {
        this.totalSizeToDownload = totalSizeToDownload;
    }

    public int getNbRequiredAssetsToDownload() {
        return nbRequiredAssetsToDownload;
    }

    public void setNbRequiredAssetsToDownload(int nbRequiredAssetsToDownload) {
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
    }

    public int getNbAssetsDownloaded() {
        return nbAssetsDownloaded;
    }

    public void setNbAssetsDownloaded(int nbAssetsDownloaded) {
        this.nbAssetsDownloaded = nbAssetsDownloaded;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public void setTotalDownloadedBytes(long totalDownloadedBytes) {
        this.totalDownloadedBytes = totalDownloadedBytes;
    }

    /**
     * Returns the live stack, so changes made by callers alter this object.
     */
    public Stack<DownloadAsset> getAssetsToDownload() {
        return assetsToDownload;
    }
}
