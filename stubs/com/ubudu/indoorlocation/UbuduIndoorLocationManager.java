/* Stand-in for the Ubudu indoor-location SDK's manager (served by no registry here; the real one
 * ranges Bluetooth beacons): only what this app calls, plus the way in for ranged beacons. */
package com.ubudu.indoorlocation;

import java.util.List;

/**
 * Holds the notifier told of the beacons in range; with no radio, beacons are handed to it by
 * {@link #beaconsRanged(List)}.
 */
public class UbuduIndoorLocationManager {

    private UbuduRangedBeaconsNotifier rangedBeaconsNotifier;

    public void setRangedBeaconsNotifier(UbuduRangedBeaconsNotifier notifier) {
        this.rangedBeaconsNotifier = notifier;
    }

    /** Stands for one ranging pass of the radio: tells the notifier which beacons are in range. */
    public void beaconsRanged(List<ILBeacon> beacons) {
        if (rangedBeaconsNotifier != null) {
            rangedBeaconsNotifier.beaconsRanged(beacons);
        }
    }
}
