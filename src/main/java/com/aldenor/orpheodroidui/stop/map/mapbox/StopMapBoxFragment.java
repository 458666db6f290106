package com.aldenor.orpheodroidui.stop.map.mapbox;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.map.MapFragment;
import com.aldenor.orpheodroidui.stop.map.Marker;

import java.util.Locale;

/**
 * Stands in for the Mapbox map, a renderer that cannot run here: it shows the stop's title, the
 * user's position as text and the markers as a list; a tap on a marker opens its stop.
 */
public class StopMapBoxFragment extends MapFragment {

    private TextView positionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_mapbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.stop_mapbox_title)).setText(mStop.getTitle());
        positionView = view.findViewById(R.id.stop_mapbox_position);

        LinearLayout markersLayout = view.findViewById(R.id.stop_mapbox_markers);
        for (Marker marker : markers) {
            marker.setOnClickListener(v -> openStop(marker.stop, marker.positionGPS != null));
            markersLayout.addView(marker);
        }
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {
        positionView.setText(String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
