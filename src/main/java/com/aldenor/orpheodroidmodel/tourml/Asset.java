/*
 * Maps one TourML Asset element through Simple XML annotations, where strict = false lets unknown
 * elements and attributes pass without error.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML Asset: a media item with its sources and properties. */
@Root(name = "Asset", strict = false)
public class Asset {

    @Attribute(name = "id")
    private String id;

    @Attribute(name = "type", required = false)
    private String type;

    /**
     * An inline list, so the Source children sit directly under Asset with no wrapper; the file
     * persistence checks each one's URI to tell whether the asset is fully saved.
     */
    @ElementList(inline = true, entry = "Source", required = false)
    private List<Source> sourceList = new ArrayList<>();

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
