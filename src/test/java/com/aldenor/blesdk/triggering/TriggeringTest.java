/*
 * Tests Triggering, which turns a beacon's signal readings into zone enter and leave actions. A
 * single beacon is mapped to one trigger with an in and an out threshold and is fed batches of
 * three equal readings. The tests check the actions returned, how marking a zone as triggered
 * silences entries, and how a trigger kept to one tour id filters readings made during another
 * tour.
 */
package com.aldenor.blesdk.triggering;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.scan.ScanTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TriggeringTest {

    private Triggering triggering;

    @Before
    public void setUp() {
        Trigger trigger = new Trigger();
        trigger.setIdZone("zone1");
        // With these thresholds, the tests show -60 counting as in range, -90 as out of range, and
        // -78 moving the beacon neither way.
        trigger.setConfigBeacons(List.of(new BeaconConfig("b1", -70, -85)));
        trigger.setNbMinBeaconConsiderInRange(1);
        trigger.setNbMinBeaconConsiderOutOfRange(1);
        trigger.setTriggerInAction("ENTERING");
        trigger.setTriggerOutAction("LEAVING");
        ScanTrigger scanTrigger = new ScanTrigger(trigger, List.of(new Beacon("b1")));
        HashMap<String, List<ScanTrigger>> mapping = new HashMap<>();
        mapping.put("b1", Collections.singletonList(scanTrigger));
        triggering = new Triggering(RuntimeEnvironment.getApplication(), mapping);
    }

    /** Feeds the reading three times, the readings a beacon needs to change its state. */
    private List<Triggering.TriggerAction> readings(int rssi) {
        triggering.processBeacon("b1", rssi, "tour1");
        triggering.processBeacon("b1", rssi, "tour1");
        return triggering.processBeacon("b1", rssi, "tour1");
    }

    @Test
    public void readingsEnterThenLeaveAZoneMarkedTriggered() {
        // -78 lies between -70 and -85, so three readings give no action; three readings of -60,
        // above -70, then report entering zone1.
        assertTrue(readings(-78).isEmpty());
        List<Triggering.TriggerAction> in = readings(-60);
        assertEquals("zone1", in.get(0).zoneId);
        assertEquals(BleScan.ACTION.ENTERING_AREA, in.get(0).action);

        // While the zone is marked triggered a new entry yields nothing, yet leaving is still
        // reported; clearing the mark lets the next entry be reported again.
        triggering.setTriggersTriggeredForZoneId("zone1");
        assertTrue(readings(-60).isEmpty());
        assertEquals(BleScan.ACTION.LEAVING_AREA, readings(-90).get(0).action);

        triggering.clearTriggersTriggeredForZoneId("zone1");
        assertEquals(BleScan.ACTION.ENTERING_AREA, readings(-60).get(0).action);
    }

    @Test
    public void aTriggerOfAnotherTourIsFiltered() {
        Triggering filtered = triggeringForTour("tour9");
        for (int i = 0; i < 3; i++) {
            // The trigger of b2 is kept to tour9, so readings taken during tour1 give an empty
            // list each time.
            assertTrue(filtered.processBeacon("b2", -60, "tour1").isEmpty());
        }
        // A beacon id missing from the mapping gives null rather than an empty list.
        assertTrue(filtered.processBeacon("unknown", -60, "tour1") == null);
    }

    @Test
    public void aTourWhoseIdOnlyContainsTheTriggersTourIsFiltered() {
        Triggering filtered = triggeringForTour("1");
        for (int i = 0; i < 3; i++) {
            // Tour ids are compared whole: "12" contains "1" but is not taken as a match.
            assertTrue(filtered.processBeacon("b2", -60, "12").isEmpty());
        }
        // A single reading with the matching tour now reports the entry, which shows the three
        // filtered readings still counted toward the state of b2.
        assertEquals(BleScan.ACTION.ENTERING_AREA, filtered.processBeacon("b2", -60, "1").get(0).action);
    }

    /** Beacon b2 entering zone2, a trigger kept to the given tour. */
    private static Triggering triggeringForTour(String tourId) {
        Trigger trigger = new Trigger();
        trigger.setIdZone("zone2");
        trigger.setConfigBeacons(List.of(new BeaconConfig("b2", -70, -85)));
        trigger.setNbMinBeaconConsiderInRange(1);
        trigger.setTriggerInAction("ENTERING");
        // Keeps the trigger to this one tour id.
        trigger.setIdTours(List.of(tourId));
        HashMap<String, List<ScanTrigger>> mapping = new HashMap<>();
        mapping.put("b2", Collections.singletonList(new ScanTrigger(trigger, List.of(new Beacon("b2")))));
        return new Triggering(RuntimeEnvironment.getApplication(), mapping);
    }
}
