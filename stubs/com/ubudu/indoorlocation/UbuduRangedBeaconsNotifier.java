/* Stand-in for the Ubudu indoor-location SDK's ranging callback (served by no registry here). */
package com.ubudu.indoorlocation;

import java.util.List;

/**
 * Told of the beacons in range after each ranging pass.
 */
public interface UbuduRangedBeaconsNotifier {

    void beaconsRanged(List<ILBeacon> beaconsInRange);
}
