/*
 * Loads the URI of a downloaded asset's first source into one fixed ImageView through
 * AssetPresenter.loadBitmapInto.
 */
package com.aldenor.orpheodroidui.presenters

import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence

class LoadBitmapIntoDownloadHandler(private val dataPersistence: IDataPersistence, private val imageView: ImageView) : DownloadAssetHandler() {
	override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
		val src = downloadAsset?.asset?.sourceList?.firstOrNull()
		// With no asset, no source or a null URI, nothing is loaded and the view stays as it was.
		if (src?.uri != null) {
			AssetPresenter.loadBitmapInto (dataPersistence, src.uri, imageView)
		}
	}
}
