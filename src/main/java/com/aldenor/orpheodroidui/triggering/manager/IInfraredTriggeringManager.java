package com.aldenor.orpheodroidui.triggering.manager;

/**
 * Triggering by infrared beacons, which can be paused for a while.
 */
public interface IInfraredTriggeringManager {

    /** Ignores infrared triggers for the given time in ms. */
    void pauseInfraredTriggeringDuring(int ms);
}
