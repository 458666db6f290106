/*
 * Maps one Source element of an Asset, where only uri is required.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A TourML Source: one file of an asset, by format and URI. */
@Root(name = "Source", strict = false)
public class Source {

    @Attribute(name = "format", required = false)
    private String format;

    /**
     * The key of the saved download record, which the file persistence URL-encodes into the
     * record's file name.
     */
    @Attribute(name = "uri")
    private String uri;

    @Attribute(name = "lang", required = false)
    private String lang;

    /**
     * A primitive, so when the attribute is absent the field stays 0.
     */
    @Attribute(name = "filesize", required = false)
    private long filesize;

    public String getFormat() {
        return format;
    }

    public String getUri() {
        return uri;
    }

    public String getLang() {
        return lang;
    }

    public long getFilesize() {
        return filesize;
    }
}
