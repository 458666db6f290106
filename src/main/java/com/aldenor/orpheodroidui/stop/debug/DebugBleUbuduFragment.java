/*
 * Shows a debug console of the BLE beacons reported by the Ubudu indoor location SDK. When the
 * view is ready, and the resource flag enables the SDK with a non-empty namespace, a
 * ranged-beacons notifier appends one coloured line per beacon through appendTextConsole. That
 * method caps the console at 1000 lines and scrolls it to the newest line.
 */
package com.aldenor.orpheodroidui.stop.debug;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.ubudu.indoorlocation.ILBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduZone;

public class DebugBleUbuduFragment extends StopFragment {

    /**
     * Auto-scroll to the newest line only happens once the elapsed time checked in
     * appendTextConsole exceeds this many milliseconds.
     */
    private static final long TIME_DISABLE_AUTO_SCROLL_DOWN_WHEN_TOUCH_MS = 6000L;

    private TextView console;
    private int countLine = 0;

    private UbuduZone currentZone = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_ble_ubudu, container, false);

        console = view.findViewById(R.id.console);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration is skipped when the SDK flag is off or the namespace resource is empty,
        // which leaves the console blank.
        if(getResources().getBoolean(R.bool.ble_use_ubudu_sdk)) {
            String namespace = getResources().getString(R.string.ble_ubudu_namespace);

            if (namespace != null && namespace.length() > 0) {
                // The notifier is set on the SDK's shared instance, built from the application
                // context. Each callback adds one "major/minor -> rssi" line per beacon, and a
                // null list adds nothing.
                UbuduIndoorLocationSDK.getSharedInstance(getActivity().getApplicationContext()).getIndoorLocationManager().setRangedBeaconsNotifier(beaconsInRange -> {
                    if (beaconsInRange != null) {
                        for (ILBeacon b : beaconsInRange) {
                            appendTextConsole("In range beacon: " + b.getMajor() + "/" + b.getMinor() + " -> rssi: " + b.getRssi(), Color.BLACK);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateActionBar() {
        if (getMenuActivityCallback() != null && getMenuActivityCallback().isCurrentFragment(this)) {

            IOrpheoActionBar orpheoActionBar = getMenuActivityCallback().getOrpheoActionBar();

            TextView titleTextView = orpheoActionBar.getTitleTextView();

            // The title is only replaced when a zone is set; otherwise the action bar keeps
            // whatever title it already shows.
            if (this.currentZone != null) {
                titleTextView.setText(this.currentZone.getName());
            }

            orpheoActionBar.displayBack(false);
        }

    }

    @Override
    public void clear() {}

    @Override
    public void refresh() {
        updateActionBar();
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    private void appendTextConsole(String text, int color) {

        if (console == null) {
            return;
        }

        if (countLine >= 1000) {
            console.setText("");
            countLine = 0;
        }

        // Formats the ARGB int as hex and drops the two alpha digits: Color.BLACK 0xFF000000 gives
        // "FF000000", then "000000". This relies on the hex form having eight digits.
        String hexColor = String.format("%X", color).substring(2);
        console.append(Html.fromHtml(String.format("<font color=\"#%s\">" + text + "</font><br />", hexColor)));

        // getLayout is null until the TextView has been laid out, so no scrolling is attempted
        // before then.
        Layout layout = console.getLayout();
        if(layout != null){
            long timeSinceLastTouch = System.currentTimeMillis() - 0;
            if(timeSinceLastTouch > TIME_DISABLE_AUTO_SCROLL_DOWN_WHEN_TOUCH_MS) {
                // This is the distance from the current scroll position to the bottom of the last
                // line. If that line ends at 1500 px, scrollY is 200 and the view is 1000 px high,
                // it scrolls by 300; zero or less means the end is already visible.
                int scrollAmount = layout.getLineBottom(console.getLineCount() - 1)
                        - console.getScrollY() - console.getHeight();
                if (scrollAmount > 0)
                    console.scrollBy(0, scrollAmount);
            }
        }

        countLine++;

    }

}
