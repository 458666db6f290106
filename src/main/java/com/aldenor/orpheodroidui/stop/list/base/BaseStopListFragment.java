package com.aldenor.orpheodroidui.stop.list.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.list.ListAdapter;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;

/**
 * Stop showing the stop's children in a RecyclerView; subclasses choose the adapter, layout
 * manager, item margins and thumbnail format, and a click on a child opens it.
 */
public abstract class BaseStopListFragment extends StopFragment {

    protected ViewGroup mLayout;
    protected RecyclerView recyclerView;
    protected ListAdapter listAdapter;

    protected abstract MarginItemDecoration buildMarginItemDecoration();

    protected abstract ListAdapter buildAdapter();

    protected abstract RecyclerView.LayoutManager buildLayoutManager();

    protected abstract ListThumbnailFormat getThumbnailFormat(Stop stop);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (ViewGroup) inflater.inflate(R.layout.stop_list, container, false);
        recyclerView = mLayout.findViewById(R.id.stop_list_recyclerview);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(buildLayoutManager());
        recyclerView.addItemDecoration(buildMarginItemDecoration());

        listAdapter = buildAdapter();
        listAdapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(listAdapter);

        refresh();
    }

    /**
     * Opens the clicked child stop; a click on a row not bound yet gives no stop and does nothing.
     */
    protected void onItemClicked(Stop stop) {
        if (stop != null && getActivity() != null) {
            StopLauncher.openStop(getActivity(), stop);
        }
    }

    @Override
    public void refresh() {
        if (listAdapter == null)
            return;

        int bgColor = ThemeManager.getInstance().getColor("theme_list_item_bg_color", getResources().getColor(R.color.list_item_bg));
        int textColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", getResources().getColor(R.color.list_item_text));
        boolean displayKeycode = TourMLManager.getInstance().isProperty(mStop, "list_display_keycode");

        listAdapter.initWith(TourMLManager.getInstance().getNextStops(mTour, mStop), displayKeycode, false,
                bgColor, textColor, getThumbnailFormat(mStop));
    }

    @Override
    public void clear() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
