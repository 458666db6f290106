/*
 * Callback base for TourMLApi whose methods are empty defaults, so anonymous subclasses override
 * only the results they expect.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Handler callback
 */
public class TourMLApiHandler {
    public void onGetApplication(Application application) {
        // Default
    }

    public void onGetTourSet(TourSet tourSet) {
        // Default
    }

    public void onGetTour(Tour tour) {
        // Default
    }

    public void onGetTours(List<Tour> tours) {
        // Default
    }

    /**
     * Receives both Volley request errors and XML parse exceptions from TourMLApi.
     */
    public void onFailure(Throwable throwable) {
        // Default
    }
}
