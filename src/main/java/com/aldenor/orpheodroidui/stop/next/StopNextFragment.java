/*
 * Shows a chaining stop that points to another stop: optional HTML text, an image, and a button
 * titled with the next stop that opens it. onViewCreated runs its steps in order. loadStop comes
 * first, resolving poi_ref into nextStop, because the text and image steps use it. The image comes
 * from downloading the stop's assets; for the asset whose usage is poi_next_image, Picasso loads
 * its locally stored file. Tapping the button, or the image when the tour has no chaining
 * scenario, starts the next stop's activity built by StopFactory.
 */
package com.aldenor.orpheodroidui.stop.next;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.squareup.picasso.Picasso;

import java.io.File;

/*
Stop Chaining
Property List :
 poi_ref : Id of the stop opened next
 poi_next_image : Image to display
 poi_next_scaling_type : "crop" crops the image, anything else fits it centered
 poi_next_text : Text displayed
 poi_next_bg_color : Background color
 poi_next_text_color : Text Color
 poi_next_hide_back_button: hide the back button on the ToolBar
 */
public class StopNextFragment extends StopFragment{

    /**
     * Keys read from the stop through TourMLManager; PROP_IMAGE is instead matched against each
     * downloaded asset's usage.
     */
    protected static final String PROP_REF = "poi_ref";
    protected static final String PROP_IMAGE = "poi_next_image";
    protected static final String PROP_SCALING_TYPE = "poi_next_scaling_type";
    protected static final String PROP_TEXT = "poi_next_text";
    protected static final String PROP_BG_COLOR = "poi_next_bg_color";
    protected static final String PROP_TEXT_COLOR = "poi_next_text_color";
    protected static final String PROP_HIDE_BACK_BUTTON = "poi_next_hide_back_button";

    /**
     * Null when poi_ref is missing or names no stop in the tour; then the next button is hidden
     * and openNext returns at once.
     */
    protected Stop nextStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_next, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadStop();
        setupActionBar();
        setupDescriptionAndNext();
        setupImage();
    }

    /**
     * Does nothing when there is no next stop or StopFactory gives no intent for it.
     */
    protected void openNext() {
        if (nextStop==null)
            return;

        Intent intent = StopFactory.stopActivityIntent(getActivity(), nextStop);
        if (intent!=null)
            startActivity(intent);
    }

    protected void loadStop() {
        String ref = TourMLManager.getInstance().getProperty(mStop,PROP_REF);
        if (ref!=null)
            nextStop = TourMLManager.getInstance().getStopById(mTour, ref);
    }

    protected void setupImage() {
        final ImageView image = getView().findViewById(R.id.stop_next_image);

        // With a chaining scenario the image gets no click listener; the next button still opens
        // the stop.
        if (!ScenarioManager.hasChaining(mTour)) {
            image.setOnClickListener((v)->{
                openNext();
            });
        }

        String scaleStr = TourMLManager.getInstance().getProperty(mStop,PROP_SCALING_TYPE);
        // Matching ignores case, so "Crop" also crops.
        if (scaleStr!=null && scaleStr.toLowerCase().equals("crop"))
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        else
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        IDataPersistence dataPersistence = new DataFilesPersistence(image.getContext());
        // The handler is given each downloaded asset and ignores any whose usage is not
        // poi_next_image.
        DownloadManager.getInstance().downloadStopAssets(image.getContext(), mTour, mStop, dataPersistence,
                new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadAsset) {
                        // Only the asset's first source is used; a null source list or a null
                        // first entry skips the asset.
                        if (!downloadAsset.getAssetRef().getUsage().equals(PROP_IMAGE) ||
                                downloadAsset.getAsset().getSourceList()== null ||
                                downloadAsset.getAsset().getSourceList().get(0)==null)
                            return;

                        // Persistence turns the source URI into its stored record; a null record
                        // leaves the image empty.
                        dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                if (source==null)
                                    return;
                                // Picasso loads from the local file that persistence resolved from
                                // the source URI, on the UI thread: the download calls back on its worker.
                                image.post(() -> Picasso.get()
                                        .load(new File(source.getFilePath()))
                                        .into(image));
                            }
                        });
                    }
                });
    }

    protected void setupActionBar() {
        // Without an activity listener, the action bar is left as it is.
        if (stopActivityListener==null)
            return;
        IOrpheoActionBar actionBar = stopActivityListener.getOrpheoActionBar();
        actionBar.displayHome(true);

        //If hide back button
        if(TourMLManager.getInstance().isProperty(mStop,PROP_HIDE_BACK_BUTTON)){
            actionBar.displayBack(false);
        }
    }

    protected void setupDescriptionAndNext() {
        OrpheoTextView description = getView().findViewById(R.id.stop_next_text);
        description.setTextSize(FontSize.body1);

        String text = TourMLManager.getInstance().getProperty(mStop, PROP_TEXT);
        if (text!=null) {
            // The text is parsed as HTML, so tags in the property become styled spans; without
            // text, the description is removed from the layout.
            description.setText(Html.fromHtml(text));
        } else {
            description.setVisibility(View.GONE);
        }

        TextView nextText = getView().findViewById(R.id.stop_next_next);
        // The button's size is set in raw pixels from FontSize.button, while the description takes
        // the FontSize value through OrpheoTextView.
        nextText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize.button.getSize());
        nextText.setOnClickListener((v)->{
            openNext();
        });

        // One color fills both the page and the button. On Lollipop and later it is a tint, which
        // keeps the button's background drawable. On older versions it replaces that drawable with
        // a flat color.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_BG_COLOR);
        if (bgColor!=null) {
            ViewGroup rootLayout = getView().findViewById(R.id.stop_next_root_layout);
            rootLayout.setBackgroundColor(bgColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nextText.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            } else {
                nextText.setBackgroundColor(bgColor);
            }
        }

        // The text color applies to both the description and the button.
        Integer textColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_TEXT_COLOR);
        if (textColor!=null) {
            description.setTextColor(textColor);
            nextText.setTextColor(textColor);
        }

        // loadStop has already run, so nextStop is resolved here; when there is none, the button
        // is hidden.
        if (nextStop!=null) {
            nextText.setText(nextStop.getTitle());
        } else {
            nextText.setVisibility(View.GONE);
        }
    }


    /**
     * The lifecycle hooks resume, pause, clear and refresh do nothing for this screen; it is built
     * once in onViewCreated.
     */
    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void clear() {

    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void refresh() {

    }
}
