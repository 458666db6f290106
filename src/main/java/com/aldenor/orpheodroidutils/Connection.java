package com.aldenor.orpheodroidutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and whether a Bluetooth headset is connected.
 */
public class Connection {

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isInternetConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service reads as offline, not as an error.
        if (connectivityManager == null) {
            return false;
        }
        // With no active network this is null, which also reads as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * True when a headset or an A2DP audio device is connected over Bluetooth. False when the
     * device has no Bluetooth adapter, or when the app may not read the connection state.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // Reading the profile state may throw SecurityException when the app lacks Bluetooth
        // permission; that reads as not connected.
        try {
            // Either profile connected is enough. A disabled adapter reads as nothing connected,
            // without asking the profiles.
            return adapter.isEnabled()
                    && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
        } catch (SecurityException e) {
            return false;
        }
    }
}
