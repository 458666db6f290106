package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A TourML AssetRef: a stop's (or the tour's) use of an asset. */
@Root(name = "AssetRef", strict = false)
public class AssetRef {

    /**
     * Required, so an AssetRef without an id fails the whole read.
     */
    @Attribute(name = "id")
    private String id;

    @Attribute(name = "usage", required = false)
    private String usage;

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
