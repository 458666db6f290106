package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Callbacks with empty defaults for the results of the persistence; subclasses override only
 * the ones they need.
 */
public class PersistenceHandler {

    public void onSuccessLoadSource(SourceDB source) {}

    public void onSuccessLoadApplication(Application application) {}

    public void onSuccessLoadTour(Tour tour) {}

    /**
     * Called in place of the success callback when a load fails, and the only callback a save
     * makes.
     */
    public void onFailure(Throwable throwable) {}
}
