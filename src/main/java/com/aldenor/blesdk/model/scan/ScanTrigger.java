/*
 * Copies a trigger's settings and pairs each beacon seen in a scan with the trigger's beacon
 * configs whose id matches. The range checks count paired beacons in or out of range against the
 * trigger's minimums.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Trigger;

import java.util.ArrayList;
import java.util.List;

public class ScanTrigger extends Trigger {
    /**
     * One entry per matching beacon and config pair. It stays empty when either input list is null
     * or nothing matches.
     */
    public List<ScanBeacon> scanBeacons = new ArrayList<>();

    public ScanTrigger(Trigger trigger, List<Beacon> recognizedBeacon) {
        setConfigBeacons(trigger.getConfigBeacons());
        setIdZone(trigger.getIdZone());
        setNbMinBeaconConsiderInRange(trigger.getNbMinBeaconConsiderInRange());
        setNbMinBeaconConsiderOutOfRange(trigger.getNbMinBeaconConsiderOutOfRange());
        setUuid(trigger.getUuid());
        setTriggerInAction(trigger.getTriggerInAction());
        setTriggerOutAction(trigger.getTriggerOutAction());
        setName(trigger.getName());
        setIdTours(trigger.getIdTours());
        setVersion(trigger.getVersion());
        if (recognizedBeacon != null && trigger.getConfigBeacons() != null) {
            for(Beacon beacon : recognizedBeacon) {
                // A beacon matched by two configs with the same id is added twice and counts twice
                // below.
                for (BeaconConfig beaconConfig : trigger.getConfigBeacons()) {
                    if (beaconConfig.getIdBeacon().equals(beacon.getId())) {
                        scanBeacons.add(new ScanBeacon(beacon, beaconConfig));
                    }
                }
            }
        }
    }

    public boolean isInRange() {
        int countInRange = 0;
        for (ScanBeacon scanBeacon : scanBeacons) {
            if (scanBeacon.isInRange()) {
                 countInRange += 1;
            }
        }
        // With a minimum of 2, two in-range beacons out of three gives true. A minimum of 0 gives
        // true even with no paired beacons.
        return countInRange >= getNbMinBeaconConsiderInRange();
    }
    public boolean isOutOfRange(){
        int countOutOfRange = 0;
        for (ScanBeacon scanBeacon : scanBeacons) {
            if (scanBeacon.isOutOfRange()) {
                countOutOfRange += 1;
            }
        }
        // Counted separately from isInRange, so both checks can be true at once.
        return countOutOfRange >= getNbMinBeaconConsiderOutOfRange();
    }
}
