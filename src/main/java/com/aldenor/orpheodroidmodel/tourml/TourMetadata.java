/*
 * Maps the TourMetadata element of a Tour, whose children are all optional, so any getter may
 * return null.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML TourMetadata: the tour's title, root stop, assets and properties. */
@Root(name = "TourMetadata", strict = false)
public class TourMetadata {

    /** The RootStopRef element: the id of the stop the tour starts from. */
    @Root(name = "RootStopRef", strict = false)
    public static class RootStopRef {
        /**
         * Required inside RootStopRef; it names a Stop of the same Tour by its id.
         */
        @Attribute(name = "id")
        private String id;

        public String getId() {
            return id;
        }
    }

    @Element(name = "Title", required = false)
    private String title;

    /**
     * data = true writes the description as CDATA, so markup in it is kept as text.
     */
    @Element(name = "Description", required = false, data = true)
    private String description;

    /**
     * A wrapper element, so reaching the id takes getRootStopRef().getId(), which needs a null
     * check first.
     */
    @Element(name = "RootStopRef", required = false)
    private RootStopRef rootStopRef;

    /**
     * Inline, so the AssetRef children sit directly under TourMetadata without a wrapper.
     */
    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public RootStopRef getRootStopRef() {
        return rootStopRef;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
