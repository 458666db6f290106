/*
 * Maps a Tour element, the root of a TourML document that the file persistence reads and writes as
 * one XML file. Stops, assets and connections are flat sibling lists under Tour, and the links
 * between stops come only from the srcId and destId pairs of the connections.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** A TourML Tour: its metadata, stops, assets and the connections between stops. */
@Root(name = "Tour", strict = false)
public class Tour {

    /**
     * Required, and the file persistence URL-encodes it to name the tour's XML and properties
     * files, so it must be set before saving.
     */
    @Attribute(name = "id")
    private String id;

    @Attribute(name = "lang", required = false)
    private String lang;

    /**
     * Kept as raw text and not parsed into a date.
     */
    @Attribute(name = "lastModified", required = false)
    private String lastModified;

    @Element(name = "TourMetadata", required = false)
    private TourMetadata tourMetaData;

    /**
     * Inline lists, so the Stop, Asset and Connection children may come in any mix under Tour.
     */
    @ElementList(inline = true, entry = "Stop", required = false)
    private List<Stop> stopList = new ArrayList<>();

    @ElementList(inline = true, entry = "Asset", required = false)
    private List<Asset> assetList = new ArrayList<>();

    @ElementList(inline = true, entry = "Connection", required = false)
    private List<Connection> connectionList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getLastModified() {
        return lastModified;
    }

    public TourMetadata getTourMetaData() {
        return tourMetaData;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<Connection> getConnectionList() {
        return connectionList;
    }
}
