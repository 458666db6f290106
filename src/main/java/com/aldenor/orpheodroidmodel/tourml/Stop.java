/*
 * Maps one Stop element of a Tour. Its AssetRef entries carry only an asset id, while the Asset
 * objects are held in the asset lists of Tour and Application.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML Stop: one point of the tour, shown by the view it names. */
@Root(name = "Stop", strict = false)
public class Stop {

    @Attribute(name = "id")
    private String id;

    /**
     * Optional, so a stop without a view attribute leaves this null.
     */
    @Attribute(name = "view", required = false)
    private String view;

    @Element(name = "Title", required = false)
    private String title;

    /**
     * data = true writes the description as a CDATA section, so markup in it is kept as text.
     */
    @Element(name = "Description", required = false, data = true)
    private String description;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * Inline, so the AssetRef children appear directly under Stop without a wrapper element.
     */
    @ElementList(inline = true, entry = "AssetRef", required = false)
    private List<AssetRef> assetRefList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    /** The title reported to analytics. */
    public String getGATitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
