package com.aldenor.orpheodroidui.stop.list;

import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment;
import com.aldenor.orpheodroidui.stop.list.base.MarginItemDecoration;

/**
 * The "List" stop and "list" menu tab: the stop's children in a vertical list, in the theme's
 * thumbnail format (LeftAlign by default).
 */
public class StopListFragment extends BaseStopListFragment {

    @Override
    protected MarginItemDecoration buildMarginItemDecoration() {
        return new ListItemMarginDecoration(getResources().getDimensionPixelSize(R.dimen.list_item_divider_height));
    }

    @Override
    protected ListAdapter buildAdapter() {
        ListAdapter adapter = new ListAdapter(getContext(), dataPersistence);
        adapter.setItemHolderFactory(new ListItemHolderFactory());
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager buildLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {
        String format = ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type");
        return TextUtils.isEmpty(format) ? ListThumbnailFormat.LeftAlign : ListThumbnailFormat.valueOf(format);
    }
}
