package com.aldenor.blesdk.model;

/**
 * How one beacon takes part in a trigger: the RSSI thresholds for counting a reading in or out,
 * and how many consecutive readings in (or out) put the beacon in (or out of) range.
 */
public class BeaconConfig {
    /**
     * Used when the config gives no positive count of readings.
     */
    public static final int DEFAULT_NB_READINGS_CONSIDER_IN_OUT = 3;

    private String idBeacon;
    private int rssiIn;
    private int rssiOut;
    private int nbReadingsConsiderInOut = DEFAULT_NB_READINGS_CONSIDER_IN_OUT;

    /**
     * The count of readings is not a constructor argument; it starts at the default.
     */
    public BeaconConfig(String idBeacon, int rssiIn, int rssiOut) {
        this.idBeacon = idBeacon;
        this.rssiIn = rssiIn;
        this.rssiOut = rssiOut;
    }

    public String getIdBeacon() {
        return idBeacon;
    }

    /**
     * A reading at or above this RSSI counts as in.
     */
    public int getRssiIn() {
        return rssiIn;
    }

    /**
     * A reading below this RSSI counts as out.
     */
    public int getRssiOut() {
        return rssiOut;
    }

    /**
     * Consecutive readings in (or out) needed to consider the beacon in (or out of) range.
     */
    public int getNbReadingsConsiderInOut() {
        // A count of zero or less falls back to 3, so isInRange and isOutOfRange never hold before
        // any reading.
        return nbReadingsConsiderInOut > 0 ? nbReadingsConsiderInOut : DEFAULT_NB_READINGS_CONSIDER_IN_OUT;
    }
}
