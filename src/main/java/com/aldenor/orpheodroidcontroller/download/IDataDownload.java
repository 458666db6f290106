package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;

/**
 * Downloads the application and tour files, saves them and reports them to the handler.
 */
public interface IDataDownload {

    /**
     * The result is reported through the handler, not returned.
     */
    void downloadApplication(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadTour(Context context, String uri, IDataPersistence dataPersistence, DownloadHandler handler);
}
