package com.aldenor.orpheodroidui.stop.list.grid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListAdapter;
import com.aldenor.orpheodroidui.stop.list.ListItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.stop.list.base.BaseStopListFragment;
import com.aldenor.orpheodroidui.stop.list.base.MarginItemDecoration;

/**
 * Two-column stop list whose item heights are sized so that at most a configured number of rows
 * fill the visible layout.
 */
public class StopGridFragment extends BaseStopListFragment {

    private static final int GRID_COLUMN_NUMBER = 2;
    private static final String PROPERTY_MAX_ROW_ON_SCREEN = "grid_max_row_on_screen";

    private int maxRowOnScreen;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Integer maxRowOnScreen = TourMLManager.getInstance().getIntProperty(mStop, PROPERTY_MAX_ROW_ON_SCREEN);
        // Without the TourML property, two rows fit on screen; the column count is reused as that
        // default.
        this.maxRowOnScreen = maxRowOnScreen != null ? maxRowOnScreen : GRID_COLUMN_NUMBER;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItemsSize(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing true keeps the listener until the layout has really taken its new size after
        // rotation.
        updateItemsSize(true);
    }

    @Override
    protected MarginItemDecoration buildMarginItemDecoration() {
        int itemMarginPx = getResources().getDimensionPixelSize(R.dimen.list_item_divider_height);
        return new GridItemMarginDecoration(itemMarginPx);
    }

    @Override
    protected ListAdapter buildAdapter() {
        if (getContext() == null) {
            return null;
        }

        ListAdapter adapter = new ListAdapter(getContext(), dataPersistence);

        ListItemHolderFactory listItemHolderFactory = new GridItemHolderFactory();
        adapter.setItemHolderFactory(listItemHolderFactory);

        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager buildLayoutManager() {
        return new CustomGridLayoutManager(getContext(), GRID_COLUMN_NUMBER);
    }

    @Override
    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {
        // The grid always uses a fixed-height thumbnail style
        return ListThumbnailFormat.FullWidthFixedHeight;
    }

    /**
     * Recomputes the item size once the layout has been laid out, according to the maximum number of rows displayed on the screen.
     * @param onConfigurationChanged true when called after a configuration change; the listener then stays until both layout dimensions have changed.
     */
    private void updateItemsSize(boolean onConfigurationChanged) {
        final int oldHeight = mLayout.getHeight();
        final int oldWidth = mLayout.getWidth();

        ViewTreeObserver observer = mLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // After a configuration change, early layout passes may still report the old size;
                // the listener is removed only once both height and width differ from before, and
                // until then every pass resizes the items.
                if (!onConfigurationChanged ||
                        (mLayout.getHeight() != oldHeight && mLayout.getWidth() != oldWidth)) {
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Runs on every pass the listener sees, including the last one before removal.
                listAdapter.updateItemSize(getItemsSize());
            }
        });
    }

    /**
     * Computes the item height from the layout height, according to the maximum number of rows visible on the screen.
     * @return Item Size.
     */
    private int getItemsSize() {
        // Two items per row, rounded up: 5 items give 3 rows.
        int rowCount = (int) Math.ceil(listAdapter.getItemCount() / (float) GRID_COLUMN_NUMBER);
        // With maxRowOnScreen 2 and 5 items the count is capped to 2, so the rows fill the layout
        // height.
        rowCount = rowCount > maxRowOnScreen ? maxRowOnScreen : rowCount;

        // Must match the top margin the decoration adds between rows.
        int totalDividersHeight = (rowCount - 1) * getResources().getDimensionPixelSize(R.dimen.list_item_divider_height);
        // Zero items give zero rows: nothing to size.
        if (rowCount == 0)
            return mLayout.getHeight();
        int h = (mLayout.getHeight() - totalDividersHeight) / rowCount;
        // When items overflow the visible rows, the rows are shortened so the next row peeks in as
        // a scroll hint.
        if (listAdapter.getItemCount() > (rowCount * GRID_COLUMN_NUMBER)) {
            // Shrink items when not all of them fit on the screen
            h -= 20;
        }

        return h;
    }
}
