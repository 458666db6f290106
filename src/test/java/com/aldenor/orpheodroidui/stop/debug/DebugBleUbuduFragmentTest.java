/*
 * Opens the stop screen directly on the "debug_ble" stop id. It then reports two ranged beacons to
 * the Ubudu indoor-location manager and checks that the screen's console prints one line per
 * beacon, in the order given.
 */
package com.aldenor.orpheodroidui.stop.debug;

import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.MediaTestSupport;
import com.ubudu.indoorlocation.ILBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DebugBleUbuduFragmentTest {

    @Test
    public void printsTheBeaconsInRange() throws Exception {
        MediaTestSupport.loadTour();
        // The custom stop arrays route the "Debug BLE" view to the console.
        StopActivity activity = Robolectric.buildActivity(StopActivity.class,
                new Intent().putExtra("ARG_STOP_ID", "debug_ble")).setup().get();

        // This stands for a ranging report from the SDK. As the expected text below shows,
        // ILBeacon(1, 7, -60) prints as "1/7 -> rssi: -60": its first two numbers are joined by a
        // slash, then comes its rssi.
        UbuduIndoorLocationSDK.getSharedInstance(RuntimeEnvironment.getApplication()).getIndoorLocationManager()
                .beaconsRanged(Arrays.asList(new ILBeacon(1, 7, -60), new ILBeacon(1, 8, -75)));

        TextView console = activity.findViewById(R.id.console);
        // Every line, the last one included, ends with a newline.
        assertEquals("In range beacon: 1/7 -> rssi: -60\nIn range beacon: 1/8 -> rssi: -75\n", console.getText().toString());
    }
}
