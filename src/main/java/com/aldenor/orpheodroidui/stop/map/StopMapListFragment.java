package com.aldenor.orpheodroidui.stop.map;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Map stop with, under the map, the list of the stop's children; a tap on one opens it.
 */
public class StopMapListFragment extends StopMapFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.stop_map_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final List<Stop> stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
        List<String> titles = new ArrayList<>();
        for (Stop stop : stops) {
            titles.add(stop.getTitle());
        }
        ListView listView = view.findViewById(R.id.stop_map_list_listview);
        listView.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, itemView, position, id) -> openStop(stops.get(position), false));
    }
}
