package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A TourML Connection: a link from one stop to a child stop. */
@Root(name = "Connection", strict = false)
public class Connection {

    @Attribute(name = "srcId")
    private String srcId;

    @Attribute(name = "destId")
    private String destId;

    /**
     * Optional; it stays 0 when absent, so connections that lack it all share the same priority.
     */
    @Attribute(name = "priority", required = false)
    private int priority;

    public String getSrcId() {
        return srcId;
    }

    public String getDestId() {
        return destId;
    }

    public int getPriority() {
        return priority;
    }
}
