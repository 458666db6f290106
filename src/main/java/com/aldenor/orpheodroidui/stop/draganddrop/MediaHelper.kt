package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.media.MediaPlayer
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class MediaHelper{
   companion object {
       /**
        * This method loads the source of the asset's first source entry from the persistence.
        */
       fun getLoadSource(dataPersistence: IDataPersistence, asset: Asset): Single<SourceDB>{
           // Emits the source on success and the error of a failed lookup.
           return Single.create<SourceDB> { subscriber ->
               dataPersistence.getSourceByUri(asset.sourceList[0].uri, object: PersistenceHandler(){
                   override fun onSuccessLoadSource(source: SourceDB) {
                       subscriber.onSuccess(source)
                   }

                   override fun onFailure(throwable: Throwable) {
                       subscriber.onError(throwable)
                   }
               })
           }
       }

       /**
        * This method downloads the asset and issues the result once it is downloaded.
        */
       fun downloadAsset(context: Context, asset: Asset, dataPersistence: IDataPersistence): Single<DownloadAsset>{
           return Single.create<DownloadAsset> { subscriber ->

               DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, object: DownloadAssetHandler(){
                   override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                       subscriber.onSuccess(downloadAsset)
                   }
               })
           }
       }

       /**
        * This method creates a media player from a file path and issues the media player object
        * through an RX Observable with some error control
        */
       fun createMediaPlayer(audioFilePath: String, previousPosition: Int = -1): Observable<MediaPlayer> {
           return Observable.create<MediaPlayer> { subscriber ->
               val player = MediaPlayer()

               // Disposing stops playback but does not release the player; reset, unlike stop, is
               // allowed in the error state that onError leaves.
               subscriber.setDisposable(object : Disposable {
                   var disposed = false

                   override fun isDisposed(): Boolean {
                       return disposed
                   }

                   override fun dispose() {
                       disposed = true
                       player.reset()
                   }
               })

               // Returning true marks the error as handled, so the completion listener is not also
               // called for it.
               player.setOnErrorListener { mp, what, extra ->
                   subscriber.onError(MediaPlayerException(mp, what, extra));
                   true
               }
               player.setOnCompletionListener { subscriber.onComplete() }

               // setDataSource and prepare run synchronously on the subscribing thread; an
               // exception thrown here reaches the subscriber as an error.
               player.setDataSource(audioFilePath)
               player.prepare()
               // -1 means start from the beginning; any other value is a position in milliseconds
               // to resume from.
               if (previousPosition != -1) {
                   player.seekTo(previousPosition)
               }
               player.start()

               // The player is emitted only after playback has started; completion is signalled
               // when playback ends.
               subscriber.onNext(player)
           }
       }

    }
}
