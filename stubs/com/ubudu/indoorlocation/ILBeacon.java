/* Stand-in for the Ubudu indoor-location SDK's beacon (served by no registry here). */
package com.ubudu.indoorlocation;

/**
 * A ranged Bluetooth beacon: its major and minor ids and its signal strength.
 */
public class ILBeacon {

    private final int major;
    private final int minor;
    private final int rssi;

    public ILBeacon(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
