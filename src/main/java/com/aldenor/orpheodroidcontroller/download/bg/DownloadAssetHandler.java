package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Class handler for callback
 *
 */
public class DownloadAssetHandler
{
	/**
	 * callback for download asset
	 * @param asset
	 */
	public void onDownloadedAsset( DownloadAsset asset ) { }

	/**
	 * callback for downloading asset
	 * @param asset
	 */
	public void onDownloadingAsset( DownloadAsset asset ) { }

	/**
	 * callback for failure of asset download
	 * @param downloadTaskId
	 * @param dl_exception
	 */
	public void onFailureDownloadTask( String downloadTaskId, Throwable dl_exception ) { }

	/**
	 * callback for cancel asset download
	 * @param downloadTaskId
	 */
	public void onCancelDownloadTask( String downloadTaskId ) { }

	/**
	 * Callback for finish the overall download
	 */
	public void onDownloadedAllAssets() {}

	/**
	 * Callback called for overall DL progress
	 * @param currentBytesDownloaded
	 * @param totalSizeToDL
	 */
	public void onDownloadingAllAssets(int nbTasks, double currentBytesDownloaded, double totalSizeToDL) {}

	/**
	 * Callback called to notify that DL has started
	 */
	public void onStartDownload() {}

}
