package com.aldenor.orpheodroidui.triggering.manager;

import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;

import java.util.List;

/**
 * Triggering by GPS position: the stops' trigger zones, watched against the visitor's location.
 */
public interface IGpsTriggeringManager {

    /** The GPS trigger zones of the current tour's stops. */
    List<GPSTrigger> getTriggers();
}
