package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Local storage of the downloaded content: the application, the tours and a record of each
 * downloaded source file.
 */
public interface IDataPersistence {

    /**
     * Saves report through the handler only on failure; no success callback exists for a save.
     */
    void saveApplication(Application application, PersistenceHandler handler);

    void getApplication(PersistenceHandler handler);

    void saveTour(Tour tour, PersistenceHandler handler);

    void getTour(String tourId, PersistenceHandler handler);

    /**
     * Takes no handler, so a failure to save the date is not reported to the caller.
     */
    void saveTourLastModified(String tourId, String lastModified);

    void saveSource(SourceDB source, PersistenceHandler handler);

    void getSourceByUri(String uri, PersistenceHandler handler);

    /**
     * True only while a record for this URI exists.
     */
    boolean isSourceSaved(String uri);

    /**
     * True when every source of the asset is saved, and also when the asset has no sources.
     */
    boolean areSourcesSaved(Asset asset);

    /**
     * @return the base URIs of the servers the content was published on
     */
    String[] getServerURIs();
}
