package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML TourSet: the URIs of a set of tours. */
@Root(name = "TourSet", strict = false)
public class TourSet {

    /**
     * Each TourMLRef element's text becomes one entry of the list.
     */
    @ElementList(inline = true, entry = "TourMLRef", required = false)
    private List<String> tourRefList = new ArrayList<>();

    public List<String> getTourRefList() {
        return tourRefList;
    }
}
