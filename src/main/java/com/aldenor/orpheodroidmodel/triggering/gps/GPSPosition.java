package com.aldenor.orpheodroidmodel.triggering.gps;

/**
 * A geographic position in degrees (WGS84).
 */
public class GPSPosition {
    /**
     * Public and mutable, and no range check is made on either value.
     */
    public double latitude;
    public double longitude;

    public GPSPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
