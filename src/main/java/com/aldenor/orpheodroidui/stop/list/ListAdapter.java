package com.aldenor.orpheodroidui.stop.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.base.BaseItemHolderFactory;
import com.aldenor.orpheodroidui.stop.list.viewholder.BaseItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for a stop list. Each row's view type comes from its thumbnail format,
 * whether per stop or the adapter default.
 */
public class ListAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {

    /** Item view types constants */
    public static final int VIEW_TYPE_LEFT_ALIGN  = 0;
    public static final int VIEW_TYPE_FULL_WIDTH = 1;

    private List<Stop> stops = new ArrayList<>();
    private IDataPersistence dataPersistence;
    private BaseItemViewHolder.OnItemClickListener clickListener;
    private boolean itemDisplayKeycode;
    private boolean centerText;
    private int itemBGColor;
    private int itemTextColor;
    private ListThumbnailFormat thumbnailFormat;

    private int itemSize;

    private BaseItemHolderFactory itemHolderFactory;

    public ListAdapter(Context pContext, IDataPersistence pDataPersistence)
    {
        // Fixed height used for full width fixed height items
        itemSize = pContext.getResources().getDimensionPixelSize(R.dimen.stop_list_full_width_fixed_height);

        dataPersistence = pDataPersistence;
        itemHolderFactory = new ListItemHolderFactory();
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseItemViewHolder result = itemHolderFactory.makeItem(parent, viewType);

        // Display settings are applied once per created holder, so initWith must run before
        // holders are made for new settings to take effect.
        result.initWith(itemDisplayKeycode, centerText, itemBGColor, itemTextColor, thumbnailFormat);
        result.setOnClickListener(this::onClicked);

        return result;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position)
    {
        Stop stop = stops.get(position);
        holder.updateUi(stop, dataPersistence);

        ListThumbnailFormat format = getThumbnailFormat(stop);

        switch (format) {
            case LeftAlign:
                // LeftAlign and FullWidthAutoHeight both wrap their content; only
                // FullWidthFixedHeight forces itemSize as the height.
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case FullWidthAutoHeight:
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case FullWidthFixedHeight:
                // This reuses the holder's existing params, which must be non-null: the factory
                // inflates the item with a parent, so they are set.
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = itemSize;
                holder.itemView.setLayoutParams(params);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ListThumbnailFormat format = getThumbnailFormat(stops.get(position));

        // Both full-width formats share one view type, so a holder can move between the auto- and
        // fixed-height layouts when it is rebound.
        return format == ListThumbnailFormat.LeftAlign ? VIEW_TYPE_LEFT_ALIGN : VIEW_TYPE_FULL_WIDTH;
    }

    public void initWith(List<Stop> pStops,
                         boolean pItemDisplayKeycode,
                         boolean pCenterText,
                         int pItemBGColor,
                         int pItemTextColor,
                         ListThumbnailFormat pThumbnailFormat)
    {
        // The list is stored by reference and not copied, so later changes to pStops show up only
        // after a notify call.
        stops = pStops;
        itemDisplayKeycode = pItemDisplayKeycode;
        itemBGColor = pItemBGColor;
        itemTextColor = pItemTextColor;
        thumbnailFormat = pThumbnailFormat;
        centerText = pCenterText;

        notifyDataSetChanged();
    }

    /**
     * @return la liste des {@link Stop} liés à la liste
     */
    public List<Stop> getStops()
    {
        return stops;
    }

    public void setOnItemClickListener(BaseItemViewHolder.OnItemClickListener pClickListener)
    {
        clickListener = pClickListener;
    }

    protected void onClicked(Stop pStop)
    {
        if (clickListener != null)
        {
            clickListener.onItemClicked(pStop);
        }
    }

    /**
     * Changes the fixed height of FullWidthFixedHeight rows, then rebinds every row so the new
     * height is applied.
     */
    public void updateItemSize(int pSize)
    {
        itemSize = pSize;
        notifyDataSetChanged();
    }

    /**
     * Allow to inject a new {@link BaseItemHolderFactory} in order to customize the items to be displayed.
     * @param pItemHolderFactory the item holder factory to be injected.
     */
    public void setItemHolderFactory(BaseItemHolderFactory pItemHolderFactory)
    {
        // Holders already created stay in place; the new factory only affects holders created
        // after this call.
        this.itemHolderFactory = pItemHolderFactory;
    }

    /**
     *Allow to retrieve the {@link ListThumbnailFormat} to be applied for the passed Stop. Check for a Stop specific one first with
     * the "poi_list_thumbnail_type" property and if not available the adapter's default format will be returned
     * @param pStop the stop to be displayed
     * @return the format to be applied when displaying the list item.
     */
    private ListThumbnailFormat getThumbnailFormat(Stop pStop)
    {
        ListThumbnailFormat result = thumbnailFormat;
        String stopSpecificThumbFormat = TourMLManager.getInstance().getProperty(pStop, "poi_list_thumbnail_type");

        if (!TextUtils.isEmpty(stopSpecificThumbFormat))
        {
            // valueOf needs the exact enum constant name, for example "LeftAlign"; any other
            // non-empty value keeps the adapter's default format.
            try {
                result = ListThumbnailFormat.valueOf(stopSpecificThumbFormat);
            } catch (IllegalArgumentException e) {
                result = thumbnailFormat;
            }
        }

        return result;
    }
}
