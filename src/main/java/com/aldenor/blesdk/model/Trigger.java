package com.aldenor.blesdk.model;

import java.util.List;

/**
 * A trigger zone: the beacons that define it, how many of them must be in or out of range, the
 * action reported on entering and leaving, and the tours it is limited to.
 */
public class Trigger {
    /**
     * May name the same idBeacon twice; BleScan keeps only one Beacon per id.
     */
    private List<BeaconConfig> configBeacons;
    private String idZone;
    /**
     * How many of the trigger's beacons must be in range; parseTriggers defaults it to 1.
     */
    private int nbMinBeaconConsiderInRange;
    /**
     * How many of the trigger's beacons must be out of range; parseTriggers defaults it to 1.
     */
    private int nbMinBeaconConsiderOutOfRange;
    private String uuid;
    /**
     * parseTriggers defaults this to "ENTERING" and triggerOutAction to "LEAVING".
     */
    private String triggerInAction;
    private String triggerOutAction;
    private String name;
    /**
     * parseTriggers always sets a list here, empty when the JSON has no idTours.
     */
    private List<String> idTours;
    /**
     * 0 when the JSON gives no version.
     */
    private int version;

    public List<BeaconConfig> getConfigBeacons() {
        return configBeacons;
    }

    public void setConfigBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
    }

    public String getIdZone() {
        return idZone;
    }

    public void setIdZone(String idZone) {
        this.idZone = idZone;
    }

    public int getNbMinBeaconConsiderInRange() {
        return nbMinBeaconConsiderInRange;
    }

    public void setNbMinBeaconConsiderInRange(int nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    }

    public int getNbMinBeaconConsiderOutOfRange() {
        return nbMinBeaconConsiderOutOfRange;
    }

    public void setNbMinBeaconConsiderOutOfRange(int nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * "ENTERING" or "LEAVING": the area event reported when the zone comes in range.
     */
    public String getTriggerInAction() {
        return triggerInAction;
    }

    public void setTriggerInAction(String triggerInAction) {
        this.triggerInAction = triggerInAction;
    }

    /**
     * "ENTERING" or "LEAVING": the area event reported when the zone goes out of range.
     */
    public String getTriggerOutAction() {
        return triggerOutAction;
    }

    public void setTriggerOutAction(String triggerOutAction) {
        this.triggerOutAction = triggerOutAction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The tours this trigger is limited to; empty or null means every tour.
     */
    public List<String> getIdTours() {
        return idTours;
    }

    public void setIdTours(List<String> idTours) {
        this.idTours = idTours;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
