/*
 * Maps the root element of the application file, which the file persistence reads and saves as
 * application.xml. Its TourRef list may hold several entries with the same id, one per language.
 * The launcher keeps one entry per id and downloads the tour from that entry's uri.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** The application file: the tours it offers, one reference per tour and language, and its assets. */
@Root(name = "Application", strict = false)
public class Application {

    /** A TourRef element: where a tour's TourML lies, in which language, with its properties. */
    @Root(name = "TourRef", strict = false)
    public static class TourRef {
        /**
         * Shared by all language versions of one tour, and the launcher groups the entries by it.
         */
        @Attribute(name = "id")
        private String id;

        /**
         * The launcher prefers the entry whose lang equals the app's language, else keeps the
         * first one with that id; for example, with t1/fr then t1/en and the app in "en", the
         * t1/en entry is kept.
         */
        @Attribute(name = "lang", required = false)
        private String lang;

        /**
         * Required; the launcher downloads the tour's TourML from this URI as given.
         */
        @Attribute(name = "uri")
        private String uri;

        @Element(name = "PropertySet", required = false)
        private PropertySet propertySet;

        public String getId() {
            return id;
        }

        public String getLang() {
            return lang;
        }

        public String getUri() {
            return uri;
        }

        public PropertySet getPropertySet() {
            return propertySet;
        }
    }

    @Attribute(name = "id")
    private String id;

    @ElementList(inline = true, entry = "TourRef", required = false)
    private List<TourRef> tourRefList = new ArrayList<>();

    /**
     * The application's own assets, which the launcher downloads before those of any tour.
     */
    @ElementList(inline = true, entry = "Asset", required = false)
    private List<Asset> assetList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() {
        return id;
    }

    public List<TourRef> getTourRefList() {
        return tourRefList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
