/* Stand-in for the Ubudu indoor-location SDK's zone (served by no registry here). */
package com.ubudu.indoorlocation;

/**
 * A named zone of the indoor map.
 */
public class UbuduZone {

    private final String name;

    public UbuduZone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
