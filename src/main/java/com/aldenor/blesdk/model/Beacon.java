package com.aldenor.blesdk.model;

/**
 * A BLE beacon known by the configuration, identified by its id.
 */
public class Beacon {
    /**
     * Taken from a config's idBeacon and matched against a scanned device address.
     */
    private String id;

    public Beacon(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
