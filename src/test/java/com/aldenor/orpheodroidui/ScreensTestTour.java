/*
 * Reads the sample tour XML, splices the given TourML text in before the first asset, parses the
 * result leniently and makes it TourMLManager's current tour.
 */
package com.aldenor.orpheodroidui;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.simpleframework.xml.core.Persister;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test support: the sample tour (stubs/content/tour.xml) with extra stops given as TourML, made
 * the current tour.
 */
public final class ScreensTestTour {

    private ScreensTestTour() {
    }

    public static Tour load(String extraStops) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/content/tour.xml")), StandardCharsets.UTF_8);
        // Requires an Asset element indented by two spaces; with none, indexOf gives -1 and
        // substring throws.
        int firstAsset = xml.indexOf("  <Asset ");
        xml = xml.substring(0, firstAsset) + extraStops + xml.substring(firstAsset);
        Tour tour = new Persister().read(Tour.class, xml, false);
        TourMLManager.getInstance().setCurrentTour(tour);
        return tour;
    }
}
