/*
 * Turns a finished asset download into a bitmap request: the URI of the asset's first source goes
 * to AssetPresenter.loadBitmap.
 */
package com.aldenor.orpheodroidui.presenters

import android.content.Context

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence

class LoadBitmapHandler(private val dataPersistence: IDataPersistence, private val context: Context, private val handler: AssetPresenter.BitmapHandler) : DownloadAssetHandler() {
    override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
        val src = downloadAsset?.asset?.sourceList?.firstOrNull()
        if (src?.uri != null) {
            AssetPresenter.loadBitmap(dataPersistence, context, src.uri, handler)
        } else {
            // With no asset, no source or a null URI, the callback still fires, with null.
            handler.onBitmapLoaded(null)
        }
    }
}
