/*
 * Downloads the application and tour XML through TourMLApi and stores the parsed results before
 * notifying a DownloadHandler. Both methods first rewrite the address to the server that
 * ServerManager reports as checked, by swapping the first stored server URI found in it. Tours
 * also get the theme's CMS publication id as a versionID query parameter unless one is present. On
 * success the object is persisted and then the handler is called; a request or parse failure is
 * forwarded to handler.onFailure.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class TourMLDownload implements IDataDownload {

    private static final String TAG = "TourMLDownload";

    /**
     * Download application with Volley
     */
    @Override
    public void downloadApplication(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        Log.d(TAG, "downloadApplication");
        // The constructor builds the shared static request queue only for the first instance;
        // later instances reuse it.
        TourMLApi tourMLApi = new TourMLApi(context);
        if(ServerManager.getInstance().getCheckedServer() != null && url != null) {
            String[] uris = dataPersistence.getServerURIs();

            for(String uri : uris) {
                // String.replace swaps every occurrence of the stored URI; the loop stops at the
                // first stored URI that changes the url, so with none matching the url is used
                // unchanged.
                String newUrl = url.replace(uri, ServerManager.getInstance().getCheckedServer().getUri());
                if(!newUrl.equals(url)) {

                    url = newUrl;
                    break;
                }
            }
        }

        tourMLApi.getApplication(url, new TourMLApiHandler() {

            @Override
            public void onGetApplication(Application application) {
                Log.d(TAG, "onGetApplication");
                // A null application is neither saved nor reported to the handler.
                if (application != null) {
                    dataPersistence.saveApplication(application, null);
                    handler.onDownloadedApplication(application);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "onFailureDownload onGetApplication");
                handler.onFailure(throwable);
            }
        });
    }

    @Override
    public void downloadTour(final Context context, String uri, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        TourMLApi tourMLApi = new TourMLApi(context);

        // The publication id is appended with "?", or with "&" to a URI that already has a query
        // string. The call to contains runs before the null check below, so a null uri throws
        // here.
        if(!TextUtils.isEmpty(ThemeManager.getInstance().getCmsPublicationId()) && !uri.contains("versionID")) {
            // For example with publication id 7, a uri ending in tour.xml gets ?versionID=7, and
            // one ending in tour.xml?lang=fr gets &versionID=7.
            uri += (uri.contains("?") ? "&" : "?") + "versionID=" + ThemeManager.getInstance().getCmsPublicationId();
        }

        if(ServerManager.getInstance().getCheckedServer() != null && uri != null) {
            String[] uris = dataPersistence.getServerURIs();

            for(String fileUri : uris) {
                String newUri = uri.replace(fileUri, ServerManager.getInstance().getCheckedServer().getUri());
                if(!newUri.equals(uri)) {

                    uri = newUri;
                    break;
                }
            }
        }

        tourMLApi.getTour(uri, new TourMLApiHandler() {

            @Override
            public void onGetTour(Tour tour) {

                if (tour != null) {
                    dataPersistence.saveTour(tour, null);
                    // The last-modified value is stored under the tour's id alongside the tour
                    // itself.
                    dataPersistence.saveTourLastModified(tour.getId(), tour.getLastModified());
                    // notify listener
                    handler.onDownloadedTour(tour);
                } else {
                    // A null tour is turned into a failure so the handler is still told.
                    handler.onFailure(new Error("Tour is null"));
                    Log.w(TAG, "tour is null");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                handler.onFailure(throwable);
            }
        });
    }

}
