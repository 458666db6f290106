/*
 * Binds a Stop to a list row: its title, subtitle and keycode texts, their colors, and a thumbnail
 * that is downloaded and then shown with Picasso. initWith must run before updateUi, because
 * updateUi reads the colors and the keycode flag that initWith stores. The thumbnail goes through
 * three steps: a download, then a persistence lookup that maps the first source's URI to a local
 * file path, then a Picasso load on the UI thread sized by getEstimatedVignetteSize. Clicks report
 * the stop most recently bound through updateUi.
 */
package com.aldenor.orpheodroidui.stop.list.viewholder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {

    public OrpheoTextView text;
    public OrpheoTextView txtSubtitle;
    public OrpheoTextView txtKeycode;
    public ImageView vignette;
    public ProgressBar progressBar;

    /**
     * When true, keycodes are shown for every stop, even stops without the poi_display_keycode
     * property.
     */
    protected boolean itemDisplayKeycode;
    protected int itemBGColor;
    protected int itemTextColor;
    protected boolean centerText;
    protected Stop stop;
    /**
     * May be null, in which case clicks are ignored.
     */
    protected OnItemClickListener clickListener;
    protected ListThumbnailFormat thumbnailFormat;

    public interface OnItemClickListener {
        void onItemClicked(Stop stop);
    }

    /**
     * Side length in pixels of the square that Picasso resizes the thumbnail to.
     */
    protected abstract int getEstimatedVignetteSize();

    /**
     * Every child view is looked up by id, so the item layout must contain each of them. Font
     * sizes are set once here, not on each bind.
     */
    public BaseItemViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.list_item_text);
        text.setTextSize(FontSize.H6);

        txtSubtitle = itemView.findViewById(R.id.list_item_txt_subtitle);
        txtSubtitle.setTextSize(FontSize.body1);

        txtKeycode = itemView.findViewById(R.id.list_item_txt_keycode);
        txtKeycode.setTextSize(FontSize.H6);

        progressBar = itemView.findViewById(R.id.list_item_progressbar);
        vignette = itemView.findViewById(R.id.list_item_vignette);

        // The view click is wired once here, while the target it reports to is replaced later
        // through setOnClickListener.
        itemView.setOnClickListener(this::onItemClicked);
    }

    public void initWith(boolean itemDisplayKeycode, boolean centerText, int itemBGColor, int itemTextColor, ListThumbnailFormat thumbnailFormat) {
        this.itemDisplayKeycode = itemDisplayKeycode;
        this.itemBGColor = itemBGColor;
        this.itemTextColor = itemTextColor;
        this.thumbnailFormat = thumbnailFormat;
        this.centerText = centerText;
    }

    public void updateUi(Stop stop, IDataPersistence dataPersistence) {
        this.stop = stop;

        // Inactive stops get empty texts and keep whatever text colors the holder already had, so
        // their keycode and subtitle rows collapse below.
        if (stop.getView().equalsIgnoreCase("POI Inactive")) {
            text.setText("");
            txtSubtitle.setText("");
            txtKeycode.setText("");
        } else {
            text.setTextColor(itemTextColor);
            txtSubtitle.setTextColor(itemTextColor);
            txtKeycode.setTextColor(itemTextColor);
            text.setText(getTitle());
            txtSubtitle.setText(getSubtitle());
            txtKeycode.setText(getKeycode());
        }

        // Visibility follows the text actually set, so an empty subtitle or keycode collapses its
        // row instead of leaving blank space.
        txtKeycode.setVisibility(txtKeycode.getText().length() > 0 ? View.VISIBLE : View.GONE);
        txtSubtitle.setVisibility(txtSubtitle.getText().length() > 0 ? View.VISIBLE : View.GONE);

        TourMLManager tourMLManager = TourMLManager.getInstance();
        Tour currentTour = tourMLManager.getCurrentTour();
        // Asks for the stop's poi_thumbnail or list_item_image asset in the current tour. A null
        // result hides both the spinner and the image.
        Asset asset = tourMLManager.getAsset(currentTour, stop, Arrays.asList("poi_thumbnail", "list_item_image"));

        initVignetteView(asset, dataPersistence);
    }

    public void setOnClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    private void initVignetteView(Asset thumbnail, IDataPersistence dataPersistence) {
        if (thumbnail == null) {
            progressBar.setVisibility(View.GONE);
            vignette.setVisibility(View.GONE);
            return;
        }

        // The spinner stays visible through the download and the lookup, until loadVignetteInView
        // reaches one of its outcomes.
        progressBar.setVisibility(View.VISIBLE);

        // Hide the vignette until its image has been loaded
        vignette.setVisibility(View.GONE);


        // The stop this download is for: a recycled holder bound to another stop meanwhile
        // ignores the late result.
        final Stop boundStop = stop;
        // The download handler may fire after this holder has been rebound to another stop. The
        // only check against boundStop happens in the final persistence callback.
        DownloadManager.getInstance().downloadAsset(itemView.getContext(), thumbnail, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                Asset asset = downloadAsset.getAsset();
                // Only the first source is read; an empty source list gives none.
                Source source = asset.getSourceList().isEmpty() ? null : asset.getSourceList().get(0);
                if (source != null && source.getUri() != null) {
                    // Get the file's local path
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            // A missing database record ends the chain here, before any image load
                            // starts.
                            if (source == null || stop != boundStop) return;
                            String sourcePath = source.getFilePath();
                            loadVignetteInView(sourcePath);
                        }
                    });
                }
            }
        });
    }

    private void loadVignetteInView(String path) {
        // A null or empty path hides both the image and the spinner, the same outcome as a failed
        // image load.
        if (path == null || path.isEmpty()) {
            vignette.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        ((Activity) vignette.getContext()).runOnUiThread(() -> {
            File originalFile = new File(path);

            int vignetteSize = getEstimatedVignetteSize();

            // Combined with resize, centerInside scales the image to fit within a vignetteSize
            // square while keeping its aspect ratio.
            Picasso.get()
                .load(originalFile)
                // Optimize vignette image by resizing it according to screen size
                .resize(vignetteSize, vignetteSize)
                .centerInside()
                .into(vignette, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The image becomes visible only after it has loaded, at which point it
                        // replaces the spinner.
                        vignette.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                   }

                    @Override
                    public void onError(Exception e) {
                        vignette.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                 }
                });
        });
    }

    /**
     * Reports the stop from the latest updateUi, or null if the holder has never been bound.
     */
    protected void onItemClicked(View view) {
        if (clickListener != null) {
            clickListener.onItemClicked(stop);
        }
    }

    /**
     * A missing poi_subtitle property yields an empty string, which hides the subtitle row.
     */
    protected String getSubtitle() {
        if (stop == null) return "";

        String subtitle = TourMLManager.getInstance().getProperty(stop, "poi_subtitle");
        return (subtitle != null) ? subtitle : "";
    }

    protected String getTitle() {
        if (stop == null) return "";

        String title = stop.getTitle();
        return (title != null) ? title : "";
    }

    protected String getKeycode() {
        if (stop == null) return "";

        String keycode = "";
        // The keycode shows when either the holder-wide flag or the stop's poi_display_keycode
        // property is on. A missing keycode, or the value -1, counts as none.
        boolean displayKeycodeProperty = TourMLManager.getInstance().isProperty(stop, "poi_display_keycode");
        if (itemDisplayKeycode || displayKeycodeProperty) {
            keycode = TourMLManager.getInstance().getProperty(stop, "keycode");
            if (keycode == null || keycode.equals("-1")) {
                keycode = "";
            }

            // Format keycode for display
            if (!TextUtils.isEmpty(stop.getTitle()) && !TextUtils.isEmpty(keycode)) {
                // The separator is added only when both the title and the keycode are non-empty.
                // For example, a stop with a title and keycode 12 gives "12 - ", placed ahead of
                // the title.
                keycode += " - ";
            }
        }

        return keycode;
    }
}
