/* Stand-in for the Ubudu indoor-location SDK's entry class (served by no registry here; the real SDK
 * drives the device's Bluetooth and a cloud account): only what this app calls. */
package com.ubudu.indoorlocation;

import android.content.Context;

/**
 * The shared SDK instance, which holds the indoor location manager.
 */
public class UbuduIndoorLocationSDK {

    private static UbuduIndoorLocationSDK sharedInstance;

    private final UbuduIndoorLocationManager indoorLocationManager = new UbuduIndoorLocationManager();

    public static synchronized UbuduIndoorLocationSDK getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new UbuduIndoorLocationSDK();
        }
        return sharedInstance;
    }

    public UbuduIndoorLocationManager getIndoorLocationManager() {
        return indoorLocationManager;
    }
}
