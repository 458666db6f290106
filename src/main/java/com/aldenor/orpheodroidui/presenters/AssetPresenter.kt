/*
 * Turns an asset or a uri into a Bitmap for a callback or an ImageView. The asset overloads go
 * through DownloadManager, which fetches the asset into the given persistence and then calls a
 * handler object; the uri overloads only look up the saved source, with no download.
 */
package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidutils.ImageFactory

/**
 * Loads an asset's image: downloads the asset if needed, then decodes its saved file. Results are
 * delivered on the main thread.
 */
object AssetPresenter {

    interface BitmapHandler {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }

    /**
     * Posts to the main looper, where callbacks and the ImageView may touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, asset: Asset, handler: BitmapHandler) {
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, LoadBitmapHandler(dataPersistence, context, handler))
    }

    fun loadBitmapInto(context: Context, dataPersistence: IDataPersistence, asset: Asset, imageView: ImageView) {
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, LoadBitmapIntoDownloadHandler(dataPersistence, imageView))
    }

    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, uri: String, handler: BitmapHandler) {
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler() {
            override fun onSuccessLoadSource(source: SourceDB?) {
                // A missing source gives a null bitmap; decoding runs on whichever thread the
                // persistence calls back on, and only the delivery is posted.
                val bitmap = source?.let { ImageFactory.createBitmapFromFilePath(context, it.filePath) }
                mainHandler.post { handler.onBitmapLoaded(bitmap) }
            }

            override fun onFailure(throwable: Throwable?) {
                mainHandler.post { handler.onBitmapLoaded(null) }
            }
        })
    }

    fun loadBitmapInto(dataPersistence: IDataPersistence, uri: String, imageView: ImageView) {
        // Here the lookup itself is posted to the main thread, not only its result.
        mainHandler.post { dataPersistence.getSourceByUri(uri, LoadBitmapIntoPersistenceHandler(imageView)) }
    }
}
