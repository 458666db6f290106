package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;

/**
 * One beacon of a trigger during a scan. It counts consecutive readings in and out: the beacon is
 * in range after the config's number of readings in, and out of range after as many readings out.
 */
public class ScanBeacon {
    private Beacon beacon;
    private BeaconConfig beaconConfig;
    private int countIn = 0;
    private int countOut = 0;

    public ScanBeacon(Beacon beacon, BeaconConfig beaconConfig) {
        this.beacon = beacon;
        this.beaconConfig = beaconConfig;
    }

    public String getId() {
        return beacon.getId();
    }

    /**
     * Counts one reading in; a reading in breaks the run of readings out.
     */
    public void addCountIn() {
        // The cap keeps a beacon seen for a very long time from wrapping to a negative count and
        // dropping out of range.
        if (countIn < Integer.MAX_VALUE) {
            countIn += 1;
        }
        // Resetting the other count means at most one count is non-zero, so a beacon is never both
        // in range and out of range.
        countOut = 0;
    }

    /**
     * Counts one reading out; a reading out breaks the run of readings in.
     */
    public void addCountOut() {
        if (countOut < Integer.MAX_VALUE) {
            countOut += 1;
        }
        countIn = 0;
    }

    /**
     * After this the beacon is neither in range nor out of range until new readings arrive.
     */
    public void clearCount() {
        countIn = 0;
        countOut = 0;
    }

    public boolean isInRange() {
        return countIn >= beaconConfig.getNbReadingsConsiderInOut();
    }

    public boolean isOutOfRange() {
        return countOut >= beaconConfig.getNbReadingsConsiderInOut();
    }
}
