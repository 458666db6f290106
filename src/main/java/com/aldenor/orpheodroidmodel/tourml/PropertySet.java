package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML PropertySet: the properties of a tour, a stop or an asset. */
@Root(name = "PropertySet", strict = false)
public class PropertySet {

    /**
     * Property elements sit directly inside PropertySet, and are kept in document order.
     */
    @ElementList(inline = true, entry = "Property", required = false)
    private List<Property> list = new ArrayList<>();

    public List<Property> getList() {
        return list;
    }
}
