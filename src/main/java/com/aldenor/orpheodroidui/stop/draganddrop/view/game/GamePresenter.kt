/*
 * Runs a drag-and-drop matching game for a tour stop: it loads the question text, starts optional
 * question audio, downloads the stop's assets and decodes their bitmaps, then sorts them into
 * target slots and draggable answers for the view. setView must run first because it sets the view
 * and the persistence store that the downloads and source lookups use. loadGame then runs init,
 * loadQuestion and loadImages in that order. Drops come back through newAnswer, which renders the
 * result, checks whether every option is matched, and reverts a wrong drop after half a second.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Log
import android.widget.ImageView
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import com.aldenor.orpheodroidui.stop.draganddrop.model.AnswerImage
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.TargetImage
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption
import com.aldenor.orpheodroidutils.ImageFactory
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class GamePresenter
{
    // Set only by setView, so any download or source lookup before setView throws
    // UninitializedPropertyAccessException.
    private lateinit var dataPersistence: IDataPersistence
    private lateinit var view: GameView

    // Holds the asset download, audio download and media player subscriptions; after destroy
    // disposes it, any disposable added later is disposed at once.
    private val compositeDisposable = CompositeDisposable()

    // Assigned when the player from createMediaPlayer emits, which happens only after the audio
    // has been downloaded and started.
    var mediaPlayer: MediaPlayer? = null
    // Written by init from the looked-up source before createMediaPlayer reads it as the data
    // source.
    private var audioFilePath: String? = null

    fun setView(view: GameView)
    {
        this.view = view
        // The persistence store is built from the view's context, so the view must already be able
        // to supply one.
        this.dataPersistence = DataFilesPersistence(view.context())
    }

    // The drop succeeds when the option's answerIndex equals the dropped answer's optionIndex. For
    // example, answerIndex 2 with optionIndex 2 succeeds, while a distractor carrying -2 fails.
    // userAnswer must be set before the call or the !! throws.
    fun newAnswer(option: ImageOption, options: List<ImageOption>, imageView: ImageView)
    {
        val success = option.answerIndex == option.userAnswer!!.optionIndex
        // Captured now so the delayed revert restores this exact answer even if the option's
        // userAnswer changes during the wait.
        val answer = option.userAnswer!!
        view.renderResult(success, option.answerIndex)

        // Runs before the failure branch, so a correct final drop redirects to the bravo screen
        // without waiting.
        checkGameStatus(options)

        if(!success)
        {
            // The view stays frozen until revertResult runs 500 ms later on the main thread; this
            // timer is not added to compositeDisposable.
            view.freeze()
            Completable.complete()
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onComplete()
                    {
                        view.revertResult(option, answer, imageView)
                    }

                    override fun onSubscribe(d: Disposable)
                    { }

                    override fun onError(e: Throwable)
                    { Log.e("GamePresenter", e.message?: "") }
                })
        }
    }

    // Counts options whose userAnswer matches their answerIndex. With 4 options and 3 matched,
    // nothing happens. An empty list also gives 0 == 0 and redirects.
    private fun checkGameStatus(options: List<ImageOption>)
    {
        val validateAnswers = options.filter {
            it.userAnswer != null && it.answerIndex == it.userAnswer!!.optionIndex
        }

        if (validateAnswers.count() == options.count())
        {
            /* display Bravo */
            view.redirectToBravo()
        }
    }

    // Same comparison as newAnswer, but with no effect on the view.
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean
    {
        return answer.optionIndex == option.answerIndex
    }

    // The progress view shown here is hidden only by GameAssetObserver, so it stays up if the
    // image load never finishes.
    fun loadGame(mStop: Stop, mTour: Tour, previousPosition: Int)
    {
        /* show loading */
        view.showProgress()

        init(mStop, mTour, previousPosition)
        loadQuestion(mStop)
        loadImages(mStop, mTour)
    }

    // If the view has no context, nothing is subscribed and progress stays visible. flatMapSingle
    // may finish decodes out of order, and toList waits until downloadStopAssets completes.
    private fun loadImages(mStop: Stop, mTour : Tour)
    {
        view.context()?.let { context ->
            val downloadObservable = downloadStopAssets(context, mTour, mStop)
                // get bitmap from asset
                .flatMapSingle{ getImageFromAsset(it).map{image -> Pair(it, image)} }
                .toList()
                .map { convertToGameAsset(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())

            // Added to compositeDisposable, so destroy stops the callbacks into the view.
            compositeDisposable.add(downloadObservable.subscribeWith(GameAssetObserver()))
        }
    }

    /**
     * A class is created base on downloaded assets
     **/
    private fun convertToGameAsset(downloadAssets : List<Pair<DownloadAsset, Optional<Bitmap>>>) : GameAsset
    {
        // Shuffling here only changes the order in which assets with the same slot are visited;
        // the answer order shown to the user comes from the second shuffle below.
        val downloadAssetsMixed = downloadAssets.shuffled()

        // Each answer carries a drag image, a found image and an optionIndex; targets carry an
        // image and their slot number.
        val answers = mutableListOf<AnswerImage>()
        // Holds at most one target per matching asset for each slot from 1 to 4.
        val targets = mutableListOf<TargetImage>()

        // Asset usages are matched for slot numbers 1 to 4 only; a usage for a fifth pair is
        // ignored. Targets come out ordered by slot because the outer loop runs over the slot
        // number.
        for (i in 1..4)
        {
            for (assetBitmap in downloadAssetsMixed)
            {
                // Usage is matched by substring, so an asset whose usage lists several roles can
                // land in more than one list.
                if (assetBitmap.first.assetRef.usage.contains("matching_${i}_target_image"))
                {
                    targets.add(
                        TargetImage(
                            assetBitmap.second.value,
                            i
                        )
                    )
                }

                // Distractors use the same bitmap for both states and the negative slot, e.g. -3
                // for slot 3, so they never equal a positive answerIndex.
                if (assetBitmap.first.assetRef.usage.contains("matching_image${i}_without_matching"))
                {
                    answers.add(
                        AnswerImage(
                            assetBitmap.second.value,
                            assetBitmap.second.value,
                            optionIndex = -1 * i
                        )
                    )
                }

                if (assetBitmap.first.assetRef.usage.contains("matching_${i}_image_to_drag"))
                {
                    // Searches the unshuffled list by exact usage equality. If no found image
                    // exists, or its bitmap is absent, the drag bitmap is used for both states.
                    val found = downloadAssets.find { it.first.assetRef.usage == "matching_${i}_found_image" }
                    val bitmapFound = found?.second?.value ?: assetBitmap.second.value
                    answers.add(
                        AnswerImage(
                            assetBitmap.second.value,
                            bitmapFound,
                            optionIndex = i
                        )
                    )
                }
            }
        }
        // The answers are shuffled again so their on-screen order doesn't follow slot order;
        // targets keep their slot order.
        return GameAsset(
            targets,
            answers.shuffled()
        )
    }

    // Resolves to an empty Optional when the asset has no first source, the lookup fails, or no
    // SourceDB comes back. It errors only on thrown exceptions, so one missing image doesn't abort
    // the whole toList.
    private fun getImageFromAsset(downloadAsset: DownloadAsset): Single<Optional<Bitmap>>
    {
        return Single.create { subscriber: SingleEmitter<Optional<Bitmap>> ->
            try
            {
                val asset = downloadAsset.asset
                // A null source list or a null first entry counts as "no image" rather than an
                // error.
                if (asset.sourceList == null || asset.sourceList[0] == null)
                {
                    subscriber.onSuccess(Optional())
                    return@create
                }

                dataPersistence.getSourceByUri(asset.sourceList[0].uri, object : PersistenceHandler()
                {
                    override fun onSuccessLoadSource(sourceDB: SourceDB?)
                    {
                        try
                        {
                            if (sourceDB != null)
                            {
                                // Decoding uses the view's current context and the file path
                                // stored for the source.
                                val bitmap = Optional(ImageFactory.createBitmapFromFilePath(
                                    view.context(),
                                    sourceDB.filePath))

                                subscriber.onSuccess(bitmap)
                            } else
                            {
                                subscriber.onSuccess(Optional())
                            }
                        } catch (throwable: Throwable)
                        {
                            // An exception while decoding fails this Single, which fails the whole
                            // game load through GameAssetObserver.onError.
                            subscriber.onError(throwable)
                        }
                    }

                    override fun onFailure(throwable: Throwable)
                    {
                        subscriber.onSuccess(Optional())
                    }
                })
            } catch (throwable: Throwable)
            {
                subscriber.onError(throwable)
            }
        }
    }

    // Searches the stop properties with a case-insensitive name match. The last non-null matching
    // property wins, and the question is an empty string when none matches.
    private fun loadQuestion(mStop: Stop)
    {
        var question = ""
        val propertySet = mStop.propertySet
        propertySet?.list?.let { listProperty ->
            for (property in listProperty)
            {
                if (property.name.equals("matching_question_text", true) && property.property != null)
                {
                    question = property.property
                }
            }
        }
        view.setQuestion(question)
    }

    fun destroy()
    {
        // Disposing also reaches the media player's custom disposable, which resets the player.
        compositeDisposable.dispose()
    }

    // Looks up the stop's question audio; if there is none, no player is created. Otherwise it
    // downloads the asset, resolves its stored source, records the file path, and only then builds
    // the player.
    fun init(mStop: Stop, mTour: Tour, previousPosition: Int)
    {
        // query the audio asset
        val audioAsset = TourMLManager.getInstance()
            .getAsset(mTour, mStop, "matching_question_audio")

        if(audioAsset != null)
        {
            view.context()?.let { it ->
                val disposable = downloadAsset(it, audioAsset)
                    .flatMap { getLoadSource(dataPersistence, audioAsset) }
                    .subscribe({ sourceDB ->
                        audioFilePath = sourceDB.filePath
                        // previousPosition lets a recreated screen resume playback; the player
                        // subscription is tracked separately from the download one.
                        val playerDisposable = createMediaPlayer(previousPosition).subscribe({ mediaPlayer = it },
                            { Log.e("GamePresenter", it.message?: "") })
                        compositeDisposable.add(playerDisposable)
                    }, { Log.e("GamePresenter", it.message?: "") })
                compositeDisposable.add(disposable)
            }
        }
    }

    // The default of -1 means start from the beginning; any other value is a seek position in
    // milliseconds.
    private fun createMediaPlayer(previousPosition:Int = -1): Observable<MediaPlayer>
    {
        return Observable.create{ subscriber: ObservableEmitter<MediaPlayer> ->
            val mediaPlayer = MediaPlayer()
            // Disposing only stops playback, with reset, which unlike stop is allowed in the error
            // state. The emitter is not checked before onError or onComplete, so listener
            // callbacks can still fire after dispose.
            subscriber.setDisposable(object : Disposable{
                var disposed = false
                override fun isDisposed(): Boolean {return disposed}
                override fun dispose()
                {
                    disposed = true
                    mediaPlayer.reset()
                }
            })
            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean
                {
                    subscriber.onError(MediaPlayerException(mp, what, extra))
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called for it.
                    return true
                }
            })
            mediaPlayer.setOnCompletionListener ( object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    subscriber.onComplete()
                }
            })
            // Reads the field set by init, so it must run after the source lookup has finished.
            mediaPlayer.setDataSource(audioFilePath)
            mediaPlayer.prepare()

            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition)
            }

            mediaPlayer.start()

            // Emits only after playback has started; the stream then ends only through the
            // completion or error listener.
            subscriber.onNext(mediaPlayer)
        }
    }

    // Emits once, when the manager reports the asset downloaded; no failure callback is overridden
    // here.
    fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset>
    {
        return Single.create { subscriber: SingleEmitter<DownloadAsset> ->
            val downloadManager = DownloadManager.getInstance()
            downloadManager.downloadAsset(context,
                asset,
                dataPersistence,
                object : DownloadAssetHandler() {
                    override fun onDownloadedAsset(downloadAsset: DownloadAsset)
                    {
                        subscriber.onSuccess(downloadAsset)
                    }
                })
        }
    }

    // Emits each asset as it downloads and completes when the manager reports all assets done,
    // which releases the toList in loadImages.
    fun downloadStopAssets(context: Context, mTour: Tour, mStop: Stop): Observable<DownloadAsset>
    {
        return Observable.create { subscriber: ObservableEmitter<DownloadAsset> ->
            val downloadManager = DownloadManager.getInstance()
            downloadManager.downloadStopAssets(context,
                mTour,
                mStop,
                dataPersistence,
                object : DownloadAssetHandler() {
                    override fun onDownloadedAsset(downloadAsset: DownloadAsset)
                    {
                        subscriber.onNext(downloadAsset)
                    }

                    override fun onDownloadedAllAssets()
                    {
                        subscriber.onComplete()
                    }
                })
        }
    }

    // Always uses the first source's uri; unlike getImageFromAsset, a lookup failure propagates as
    // an error.
    private fun getLoadSource(dataPersistence: IDataPersistence,
                              asset: Asset): Single<SourceDB>
    {
        return Single.create { subscriber: SingleEmitter<SourceDB> ->
            dataPersistence.getSourceByUri(
                asset.sourceList[0].uri,
                object : PersistenceHandler() {
                    override fun onSuccessLoadSource(sourceDB: SourceDB)
                    {
                        subscriber.onSuccess(sourceDB)
                    }

                    override fun onFailure(throwable: Throwable)
                    {
                        subscriber.onError(throwable)
                    }
                }
            )
        }
    }

    private fun renderGameInView(gameAsset: GameAsset)
    {
        view.renderGame(gameAsset)
    }

    // An inner class so it can reach the presenter's view; progress is hidden on both success and
    // error.
    inner class GameAssetObserver :
        DisposableSingleObserver<GameAsset>()
    {
        override fun onSuccess(gameAsset: GameAsset)
        {
            view.hideProgress()
            renderGameInView(gameAsset)
        }
        override fun onError(throwable: Throwable)
        {
            view.hideProgress()
            Log.e("GamePresenter", throwable.message?: "")
        }
    }
}
