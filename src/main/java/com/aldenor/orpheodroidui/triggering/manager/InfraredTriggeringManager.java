/* Stand-in for the infrared triggering manager: the infrared receiver of the visioguides is a
 * device this machine doesn't have, so nothing triggers; pauses are only kept. */
package com.aldenor.orpheodroidui.triggering.manager;

import android.os.SystemClock;

/**
 * Triggers stops from infrared beacons (none here), with pauses during which it ignores them.
 */
public class InfraredTriggeringManager implements IInfraredTriggeringManager {

    private long pausedUntil = 0;

    @Override
    public void pauseInfraredTriggeringDuring(int ms) {
        pausedUntil = SystemClock.elapsedRealtime() + ms;
    }
}
