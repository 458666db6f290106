package com.aldenor.orpheodroidmodel.triggering.gps;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * A GPS trigger zone: the stop it opens, its centre and its radii in metres. The visitor enters
 * the zone inside the outer radius; the inner radius marks its core.
 */
public class GPSTrigger {
    public Stop stop;
    public GPSPosition position;
    /**
     * Both radii are in metres; the constructor does not check that the inner one is the smaller.
     */
    public double innerRadius;
    public double outerRadius;

    public GPSTrigger(Stop stop, GPSPosition position, double innerRadius, double outerRadius) {
        this.stop = stop;
        this.position = position;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }
}
