/*
 * Starts background asset downloads for an application, a tour, a stop or a single asset, and
 * keeps at most one registered task per task id in a shared concurrent map. Each public download
 * method builds its task id. If a task is already registered under that id, it hands that task the
 * caller's handler. Otherwise it splits the assets into already-saved ones, which are reported at
 * once, and ones still to fetch, asks the current DownloadProcess for an InfoDownload, and
 * launches a DownloadAssetsTask. Every task also gets one shared handler that adds up that task's
 * bytes and counts and unregisters the task once its required assets are done.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.process.CompleteDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.DownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.ProgressiveDownloadProcess;
import com.aldenor.orpheodroidcontroller.download.process.SpecificRequiredAssetsDownloadProcess;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton: the task map and the chosen download process live on the one instance,
 * so every caller shares them.
 */
public class DownloadManager {
    private static DownloadManager instance;

    /**
     * Turns the list of assets to fetch into an InfoDownload; setDownloadProcess swaps it, and the
     * new process applies only to downloads started afterwards.
     */
    private DownloadProcess downloadProcess;


    private final String TAG = "DownloadManager";

    /**
     * Each download task has its own handler
     */
    private ConcurrentHashMap<String, DownloadAssetsTask> downloadAssetsTaskByTaskId;

    private DownloadManager(){
        downloadAssetsTaskByTaskId = new ConcurrentHashMap<>();
        // One handler shared by every task and set on each in startDownloadAssetsTask; it updates
        // that task's InfoDownload and forwards the totals to the task's own handler.
        globalDownloadAssetHandler = new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                Log.d(TAG, "onAssetDownloaded for task "+downloadAsset.getDownloadTaskId());


                // Scanning the entries for an equal key acts as a lookup by task id; an id no
                // longer in the map matches nothing, so its callback is dropped.
                for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> taskEntry : downloadAssetsTaskByTaskId.entrySet()) {

                    if(downloadAsset.getDownloadTaskId().equals(taskEntry.getKey())) {

                        DownloadAssetsTask task = taskEntry.getValue();

                        InfoDownload infoDownload = task.getInfoDownload();

                        long totalDownloadedBytes = infoDownload.getTotalDownloadedBytes();
                        // An asset's bytes join the task total only when that asset finishes, so
                        // the stored total counts finished assets alone.
                        totalDownloadedBytes += downloadAsset.getDownloadedBytes();
                        infoDownload.setTotalDownloadedBytes(totalDownloadedBytes);
                        infoDownload.setNbAssetsDownloaded(infoDownload.getNbAssetsDownloaded() + 1);

                        // Equality, not at-least, so completion is reported once; the entry is
                        // then removed and later callbacks for this id find nothing. Example: with
                        // 3 required, the third finished asset triggers it.
                        if (infoDownload.getNbAssetsDownloaded() == infoDownload.getNbRequiredAssetsToDownload()) {
                            Log.d(TAG, "All assets downloaded for task: " + downloadAsset.getDownloadTaskId());
                            task.getDownloadAssetHandler().onDownloadedAllAssets();
                            downloadAssetsTaskByTaskId.remove(downloadAsset.getDownloadTaskId());
                        }
                    }
                }
            }

            @Override
            public void onDownloadingAsset(DownloadAsset downloadingAsset) {

                for (ConcurrentHashMap.Entry<String, DownloadAssetsTask> taskEntry : downloadAssetsTaskByTaskId.entrySet()) {
                    if(downloadingAsset.getDownloadTaskId().equals(taskEntry.getKey())) {

                        DownloadAssetsTask task = taskEntry.getValue();

                        InfoDownload infoDownload = task.getInfoDownload();

                        // The in-flight asset's bytes are added for this progress value only and
                        // not stored, so they are not counted twice when that asset finishes.
                        // Example: 300 finished bytes plus 200 in flight out of 1000 gives
                        // 500/1000*100 = 50.
                        long totalDownloadedBytes = infoDownload.getTotalDownloadedBytes();
                        totalDownloadedBytes += downloadingAsset.getDownloadedBytes();
                        int progress = (int)(totalDownloadedBytes/(double)infoDownload.getTotalSizeToDownload()*100);
                        infoDownload.setTotalProgress(progress);

                        task.getDownloadAssetHandler().onDownloadingAllAssets(infoDownload.getTotalProgress(), totalDownloadedBytes, infoDownload.getTotalSizeToDownload());
                    }
                }

            }

            @Override
            public void onCancelDownloadTask(String downloadTaskId) {
                // ConcurrentHashMap.remove throws on a null key, so a null id is ignored.
                if(downloadTaskId == null) return;

                // The task itself tells its handler; here the id is only freed.
                downloadAssetsTaskByTaskId.remove(downloadTaskId);
            }

            @Override
            public void onFailureDownloadTask(String downloadTaskId, Throwable e) {
                if(downloadTaskId == null) return;

                // Only the id is freed, so a later call with the same id starts a new task instead
                // of reusing this one.
                downloadAssetsTaskByTaskId.remove(downloadTaskId);

            }
        };


        // The complete process is the default until setDownloadProcess picks another.
        downloadProcess = new CompleteDownloadProcess();

    }

    public static DownloadManager getInstance(){
        // Lazy creation with a second null check inside the class lock, so two threads that both
        // pass the first check still build only one instance.
        if(instance == null){
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized with the other download methods, so looking up a task id and registering it in
     * startDownloadAssetsTask happen together, and two callers for the same id cannot both start a
     * task.
     */
    public synchronized void downloadApplicationAssets(Context context, Application application, IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler){
        // When there is nothing to download, completion is reported at once and onStartDownload is
        // never called.
        if(application == null ||application.getAssetList() ==null || application.getId() == null){
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }


        String downloadTaskId = application.getId();



        DownloadAssetsTask task = downloadAssetsTaskByTaskId.get(downloadTaskId);


        // A task registered under this id keeps running; the new caller's handler is passed to it,
        // and no second task or onStartDownload follows.
        if(task != null){
            Log.d(TAG, "Re-using existing task "+downloadTaskId);
            task.setDownloadAssetHandler(downloadAssetHandler);
            return;
        }


        downloadAssetHandler.onStartDownload();

        // Application assets are matched against no asset refs, so each DownloadAsset gets a null
        // ref; assets already saved are reported to the handler inside this call.
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, application.getAssetList(), null, downloadTaskId, downloadAssetHandler);
        InfoDownload infoDownload = downloadProcess.computeApplicationAssetsInfos(downloadAssets);

        // When nothing required is left, completion is reported here, yet startDownloadAssetsTask
        // still runs any remaining assets in a task that is never registered.
        if(infoDownload.getNbRequiredAssetsToDownload() == 0){
            downloadAssetHandler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, infoDownload, downloadAssetHandler);
    }

    /**
     * Same flow as downloadApplicationAssets, keyed by the tour id and matching assets against the
     * asset refs in the tour metadata.
     */
    public synchronized void downloadTourAssets(Context context, Tour tour, IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler){
        if(tour == null ||tour.getAssetList() ==null || tour.getId() == null){
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }

        String downloadTaskId = tour.getId();



        DownloadAssetsTask task = downloadAssetsTaskByTaskId.get(downloadTaskId);


        if(task != null){
            Log.d(TAG, "Re-using existing task "+downloadTaskId);
            task.setDownloadAssetHandler(downloadAssetHandler);
            return;
        }


        downloadAssetHandler.onStartDownload();

        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, tour.getAssetList(), tour.getTourMetaData().getAssetRefList(), downloadTaskId, downloadAssetHandler);
        InfoDownload infoDownload = downloadProcess.computeTourAssetsInfos(downloadAssets, tour);

        if(infoDownload.getNbRequiredAssetsToDownload() == 0){
            downloadAssetHandler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, infoDownload, downloadAssetHandler);
    }

    public synchronized void downloadStopAssets(Context context, Tour tour, Stop stop, IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler) {
        if (stop == null || stop.getId() == null || tour.getId() == null) {
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }

        // Id is the tour id's length, then the tour and stop ids, so different pairs cannot produce
        // the same key, as plain "1"+"23" and "12"+"3" would.
        String downloadTaskId = tour.getId().length() + ":" + tour.getId() + stop.getId();
        DownloadAssetsTask task = downloadAssetsTaskByTaskId.get(downloadTaskId);

        if (task != null) {
            Log.d(TAG, "Re-using existing task "+downloadTaskId);
            task.setDownloadAssetHandler(downloadAssetHandler);
            return;
        }

        downloadAssetHandler.onStartDownload();

        // The stop's assets come from TourMLManager and are matched against the stop's own asset
        // refs.
        List<Asset> assets = TourMLManager.getInstance().getAssets(tour, stop);
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, assets, stop.getAssetRefList(), downloadTaskId, downloadAssetHandler);

        InfoDownload infoDownload = downloadProcess.computeStopAssetsInfos(downloadAssets);

        if (infoDownload.getNbRequiredAssetsToDownload() == 0) {
            downloadAssetHandler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, infoDownload, downloadAssetHandler);
    }

    /**
     * A single asset is wrapped in a one-element list so it takes the same saved-check and
     * DownloadProcess path; its own id is the task id.
     */
    public synchronized void downloadAsset(Context context, Asset asset, IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler){
        if(asset == null ||  asset.getId() == null){
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }

        String downloadTaskId = asset.getId();



        DownloadAssetsTask task = downloadAssetsTaskByTaskId.get(downloadTaskId);


        if(task != null){
            Log.d(TAG, "Re-using existing task "+downloadTaskId);
            task.setDownloadAssetHandler(downloadAssetHandler);
            return;
        }


        downloadAssetHandler.onStartDownload();

        List<Asset> assetList = new ArrayList<>();
        assetList.add(asset);

        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, assetList, null, downloadTaskId, downloadAssetHandler);
        InfoDownload infoDownload = downloadProcess.computeAssetsInfos(downloadAssets);

        if(infoDownload.getNbRequiredAssetsToDownload() == 0){
            downloadAssetHandler.onDownloadedAllAssets();
        }

        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, infoDownload, downloadAssetHandler);
    }

    /**
     * This handler interface is implemented to get the results of what happens to the individual downloads of each task
     */
    private DownloadAssetHandler  globalDownloadAssetHandler;


    /**
     * Launches a DownloadAssetsTask for the computed InfoDownload, or only frees the id when it
     * has nothing to fetch.
     */
    private void startDownloadAssetsTask(Context context, IDataPersistence dataPersistence, String downloadTaskId, InfoDownload infoDownload, DownloadAssetHandler downloadAssetHandler){
        // No task is created when the InfoDownload holds no assets to fetch.
        if(infoDownload.getAssetsToDownload().isEmpty()){
            downloadAssetsTaskByTaskId.remove(downloadTaskId);
            return;
        }

        DownloadAssetsTask task = new DownloadAssetsTask(context, getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, downloadAssetHandler, downloadTaskId, infoDownload);
        task.setGlobalHandler(globalDownloadAssetHandler);
        // Registered before execution starts, so callbacks arriving from the task can find their
        // entry. A task with nothing required has already reported completion, so it is left out,
        // as a task is removed once its required assets are there.
        if(infoDownload.getNbRequiredAssetsToDownload() > 0)
            downloadAssetsTaskByTaskId.put(downloadTaskId, task);


        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // thread pool lets several downloads run at once; older versions use execute().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{
            task.execute();
        }

    }

    /**
     * Returns only registered tasks, so it gives null for a task that has completed, failed or
     * been cancelled, or that started with nothing required.
     */
    public DownloadAssetsTask getDownloadTask(String downloadTaskId){
        if(downloadTaskId == null) return null;

        return downloadAssetsTaskByTaskId.get(downloadTaskId);
    }


    /**
     * Both paths sit under the app-specific external files directory and end with a slash, so file
     * names can be appended directly.
     */
    public String getPathDownloadAssets(Context context){
        return context.getExternalFilesDir(null).getPath()+"/assets/";
    }

    public String getPathDownloadZips(Context context){
        return context.getExternalFilesDir(null).getPath()+"/zips/";
    }

    /**
     * Matching is exact and case-sensitive; Preloaded and any unknown value fall back to the
     * complete process. Tasks already started keep the InfoDownload computed earlier.
     */
    public void setDownloadProcess(String processType){
        switch (processType){
            case "Complete":
                downloadProcess = new CompleteDownloadProcess();
                break;
            case "Progressive":
                downloadProcess = new ProgressiveDownloadProcess();
                break;
            case "Specific":
                downloadProcess = new SpecificRequiredAssetsDownloadProcess();
                break;
            case "Preloaded":
                downloadProcess = new CompleteDownloadProcess();
                break;
            default:
                downloadProcess = new CompleteDownloadProcess();
                break;
        }

    }


    /**
     * Wraps each asset as a DownloadAsset tagged with the task id and returns only those whose
     * sources are not yet saved. Saved ones are marked complete and reported straight to the
     * caller's handler, not the shared one, so they never reach the task's counters. A null asset
     * list gives an empty list.
     */
    private List<DownloadAsset> createDefaultDownloadAssetsList(IDataPersistence dataPersistence, List<Asset> assets, List<AssetRef> assetRefs, String downloadTaskId, DownloadAssetHandler downloadAssetHandler){
        List<DownloadAsset> newDownloadAssets = new ArrayList<>();

        if(assets == null) return newDownloadAssets;

        for(Asset asset : assets){
            Log.d(TAG, "Asset "+asset.getId());

            AssetRef foundAssetRef = null;

            // Some assets do not have any assetRef because they are not in any stop (ex: menu)
            if(assetRefs != null) {
                // The last assetRef of the same id and type will be used (even though in that case there is usually only one assetRef)
                for (AssetRef assetRef : assetRefs) {

                    // A match needs both an equal id and an asset type equal to the ref's usage.
                    // Example: an asset a1 of type image matches a ref a1 with usage image, but
                    // not a ref a1 with usage audio.
                    if (asset.getId().equals(assetRef.getId()) && asset.getType().equals(assetRef.getUsage())) {
                        foundAssetRef = assetRef;
                    }


                }
            }


            DownloadAsset downloadAsset = new DownloadAsset(asset, foundAssetRef, downloadTaskId);

            if(dataPersistence.areSourcesSaved(asset)){
                Log.d(TAG, "Source is already saved");

                // Marked finished, with downloaded bytes equal to the total size, so the handler
                // sees a complete asset.
                downloadAsset.setState(DLState.DOWNLOADED);
                downloadAsset.setProgress(100);
                downloadAsset.setDownloadedBytes(downloadAsset.getTotalFileSize());

                downloadAssetHandler.onDownloadedAsset(downloadAsset);

            }else{
                Log.d(TAG, "Source not saved");
                downloadAsset.setState(DLState.WAITING_IN_QUEUE);
                newDownloadAssets.add(downloadAsset);
            }


        }


        return newDownloadAssets;
    }


}
