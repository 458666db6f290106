package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;

/**
 * class that holds all the infos in an Asset for DL state.
 * Progress represent the completion of the asset download.
 * Priority is the priority order in which we want to download it.
 */
public class DownloadAsset implements Comparable<DownloadAsset>
{
    /**
     * The asset's download state, progress and priority; the natural order puts higher priorities
     * first.
     */
    private Asset asset;
    private String downloadTaskId;
    private DLState state = DLState.INITIAL;
    private int progress;
    private AssetPriority priority = AssetPriority.DEFAULT;
    private AssetRef assetRef;

    private long totalFileSize = 0;
    private long downloadedBytes = 0;

    public DownloadAsset( Asset asset, AssetRef assetRef, String downloadTaskId)
    {
    	this.progress = 0;
    	this.asset = asset;
        this.downloadTaskId = downloadTaskId;
        this.assetRef = assetRef;

        // The expected size is read from the first source only; it stays 0 when there are no
        // sources.
        if(asset != null && asset.getSourceList() != null && asset.getSourceList().size() > 0)
        	this.totalFileSize = asset.getSourceList().get(0).getFilesize();
    }

    /**
     * priority indicate if an asset should be downloaded before other.
     */
    public AssetPriority getPriority() {
		return priority;
	}

    /**
     * priority indicate if an asset should be downloaded before other.
     */
	public void setPriority(AssetPriority priority) {
		this.priority = priority;
	}

	public DLState getState() {
        return state;
    }

    public void setState( DLState state ) {
        this.state = state;
    }

    public void setProgress( int progress ) {
        this.progress = progress;
    }

    public int getProgress()
    {
        return progress;
    }

    public Asset getAsset() {
        return asset;
    }

    public String getDownloadTaskId() {
        return downloadTaskId;
    }

    public AssetRef getAssetRef()
    {
		return assetRef;
	}

	public void setAssetRef(AssetRef assetRef)
	{
		this.assetRef = assetRef;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	/**
	 * Orders assets by descending priority ordinal.
	 */
	@Override
	public int compareTo(DownloadAsset another)
	{
		// Higher ordinal sorts first, so a priority queue returns it earlier. Ordinals are small,
		// so the subtraction cannot overflow.
		return another.getPriority().ordinal() - this.getPriority().ordinal();
	}

}
