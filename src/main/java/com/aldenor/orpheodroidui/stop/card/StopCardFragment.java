/*
 * Builds the card screen for a tour stop on top of the audio fragment it extends. onViewCreated
 * moves the parent's pager, indicator and arrows into the card's gallery area over a themed
 * background image, may add a video thumbnail as page 0, fills the cartel text fields and two HTML
 * web views from stop properties, and appends one section per "list" asset. The shared
 * imagePagerAdapter and videoThumbnail tie the gallery together: once the thumbnail loads, every
 * image page index is shifted by one, and updateViewPager rebuilds the pages in that order.
 * onResume and onConfigurationChanged wait for a layout pass before sizing the gallery with
 * updateGalleryHeight. onMediaCompletion can open another stop.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.stop.player.StopAudioFragment;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Card template implementation
 */

public class StopCardFragment extends StopAudioFragment
{
    /**
     * Holds the inner stop_card_root_layout rather than the inflated view; its measured height is
     * the base for the gallery height in updateGalleryHeight.
     */
    protected View rootView;
    /**
     * Set in onViewCreated; when non-null it counts as one extra gallery page when deciding
     * whether the gallery is shown, even before its thumbnail has loaded.
     */
    private Asset assetVideo;
    /**
     * Stays null until the video thumbnail bitmap loads; while it is null, page 0 is an ordinary
     * image and slideshow positions are not shifted.
     */
    private Bitmap videoThumbnail;

    //Gallery
    protected ImageView imgGalleryBackground;
    protected ScrollView scrollView;
    protected RelativeLayout stopAudioLayout;

    /**
     * Read from the tour's "tour_color"; when null the separators keep their layout color and list
     * backgrounds fall back to transparent.
     */
    protected Integer tourColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The parent's returned view is not used; the card layout inflated below is what the
        // fragment shows.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.stop_card, container, false);

        // The local rootView shadows the field, so the field gets the inner root layout while the
        // whole inflated tree is returned.
        this.rootView = rootView.findViewById(R.id.stop_card_root_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.stop_card_scrollview);



        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be read before the createList calls further down, which fall back on tourColor for
        // list backgrounds.
        tourColor = TourMLManager.getInstance().getColorProperty(mTour, "tour_color");

        scrollView.setScrollbarFadingEnabled(false);
        LinearLayout scrollLayout = (LinearLayout) view.findViewById(R.id.stop_card_scroll_layout);

        //Gallery
        if(imagePagerAdapter == null)
        {
            // The adapter can already exist because updateViewPager creates one when saved images
            // arrive first; creating it only when missing keeps those bitmaps.
            imagePagerAdapter = new ImagePagerAdapter(new ArrayList<Bitmap>());
        }

        // The stop's scaling type is used unless "gallery_display_image_fullscreen" equals "true"
        // in any letter case, which forces "crop"; when both are absent the adapter keeps its own
        // setting.
        String imageType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");

        String isFullScreenDisplay = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        if ((isFullScreenDisplay != null) && (isFullScreenDisplay.toLowerCase().equals("true")))
        {
            imageType = "crop";
        }

        if(imageType != null) {
            imagePagerAdapter.setImageScalingType(imageType);
        }

        imagePagerAdapter.setOnSingleFlingListener(null);

        // The background image view is added to stopAudioLayout before the pager, so it sits
        // beneath every gallery page and fills the area with center crop.
        imgGalleryBackground = new ImageView(view.getContext());
        imgGalleryBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imgGalleryBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgGalleryBackground.setBackgroundColor(ThemeManager.getInstance().getColor("theme_gallery_bg_color", Color.TRANSPARENT));

        // The slideshow background image is preferred and the gallery background image is the
        // fallback; when neither exists, only the theme background color shows.
        String uriToPlaceHolder = ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image");
        if (uriToPlaceHolder == null) {
            uriToPlaceHolder = ThemeManager.getInstance().getAssetUri("theme_gallery_bg_image");
        }
        if(uriToPlaceHolder != null)
        {
            // The file is loaded asynchronously; a null source leaves only the background color.
            dataPersistence.getSourceByUri(uriToPlaceHolder, new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if(source == null) {
                        return;
                    }
                    Picasso.get().load(new File(source.getFilePath())).into(imgGalleryBackground);
                }
            });
        }

        stopAudioLayout = (RelativeLayout) view.findViewById(R.id.stop_card_stop_audio_layout);

        // A view can only have one parent, so each gallery view is detached from the parent's
        // layout before being added to the card's area; the add order sets drawing order, with the
        // arrows on top.
        mLayout.removeView(mViewPager);
        mLayout.removeView(mIndicator);
        mLayout.removeView(arrowLeft);
        mLayout.removeView(arrowRight);

        stopAudioLayout.addView(imgGalleryBackground);
        stopAudioLayout.addView(mViewPager);
        stopAudioLayout.addView(mIndicator);
        stopAudioLayout.addView(arrowLeft);
        stopAudioLayout.addView(arrowRight);

        switchImageRunning = true;

        // The video thumbnail is only looked up when the stop has a video asset.
        assetVideo = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");
        if (assetVideo != null) {
            Asset assetThumbnail = TourMLManager.getInstance().getAsset(mTour, mStop, "video_thumbnail");
            if (assetThumbnail != null) {
                // On success the thumbnail is inserted at index 0, pushing every image one page to
                // the right; the adapter is set on the pager again and the indicator rebound so
                // both see the new count. A null bitmap leaves videoThumbnail null, so page 0
                // stays an image.
                AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), assetThumbnail, thumbnail -> {
                    if(thumbnail == null)
                    {
                        return;
                    }
                    videoThumbnail = thumbnail;
                    List<Bitmap> bitmaps = imagePagerAdapter.getBitmaps();
                    bitmaps.add(0, thumbnail);
                    imagePagerAdapter.setBitmaps(bitmaps);

                    imagePagerAdapter.notifyDataSetChanged();
                    mViewPager.setAdapter(imagePagerAdapter);
                    mIndicator.setViewPager(mViewPager);
                });
            }
        }

        // With a media controller, it is anchored to the card's slot and kept on screen; without
        // one, the slot is hidden.
        final RelativeLayout mediaControllerLayout = (RelativeLayout) view.findViewById(R.id.stop_card_mediacontroller);
        if (mediaController != null) {
            mediaController.setAnchorView(mediaControllerLayout);
            mediaController.forceKeepDisplaying();
        } else {
            mediaControllerLayout.setVisibility(View.GONE);
        }

        // Counts the images plus one when a video asset exists. For example, 0 images and a video
        // give 1, so the gallery stays visible; 0 images and no video give 0, so it is hidden.
        final int numTotalImag = images.size() + ((assetVideo == null)?0:1);
        stopAudioLayout.setVisibility((numTotalImag > 0) ? View.VISIBLE : View.GONE);

        // The video thumbnail, when present, is the first page of the gallery
        imagePagerAdapter.setOnClickListener((v) -> {
            final int index = mViewPager.getCurrentItem();
            // Page 0 opens the video only when the video thumbnail is shown; otherwise page 0 is
            // an ordinary image.
            if (videoThumbnail != null && index == 0) {
                startActivity(StopFactory.stopActivityIntent(getActivity(), mStop, "Poi VIDEO"));
            }else{
                String imageScalingType = imagePagerAdapter.getImageScalingType();
                // Toggles the scaling for the slideshow: "fit" in any letter case becomes "crop",
                // and anything else, including null, becomes "fit".
                String newImageScalingType = ("fit".equalsIgnoreCase(imageScalingType)) ? "crop" : "fit";
                Intent activityI = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi SLIDESHOW");
                // The slideshow shows the images alone: the video page is not one of them.
                activityI.putExtra("position", videoThumbnail == null ? index : index - 1);
                activityI.putExtra("EXTRA_OVERRIDE_IMAGE_SCALING_TYPE", newImageScalingType);
                activityI.putExtra("stack", true);
                activityI.putExtra("EXTRA_STOP_PAUSE_AUDIO", false);

                startActivity(activityI);
            }
        });

        if (mIndicator != null) {
            mIndicator.setBackgroundColor(Color.TRANSPARENT);
        }

        // Cartel text defaults to black when the stop has no "cartel_text_color".
        Integer textColor = TourMLManager.getInstance().getColorProperty(mStop, "cartel_text_color");
        if(textColor == null)
            textColor = Color.BLACK;

        LinearLayout cartelLayout = (LinearLayout) view.findViewById(R.id.stop_card_cartel);

        OrpheoTextView tvTitle = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_title);
        OrpheoTextView tvAuthor = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_author);
        OrpheoTextView tvAuthorInfos = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_author_infos);
        OrpheoTextView tvDate = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_date);
        OrpheoTextView tvTechniques = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_techniques);
        OrpheoTextView tvDimensions = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_dimensions);
        OrpheoTextView tvCopyright = (OrpheoTextView) view.findViewById(R.id.stop_card_cartel_copyright);

        tvTitle.setTextColor(textColor);
        tvAuthor.setTextColor(textColor);
        tvAuthorInfos.setTextColor(textColor);
        tvDate.setTextColor(textColor);
        tvTechniques.setTextColor(textColor);
        tvDimensions.setTextColor(textColor);
        tvCopyright.setTextColor(textColor);

        tvTitle.setTextSize(FontSize.H6);
        tvAuthor.setTextSize(FontSize.H6);
        tvAuthorInfos.setTextSize(FontSize.H6);
        tvDate.setTextSize(FontSize.H6);

        tvTechniques.setTextSize(FontSize.subtitle1);
        tvDimensions.setTextSize(FontSize.subtitle2);
        tvCopyright.setTextSize(FontSize.caption);

        RelativeLayout separatorCartel = (RelativeLayout) view.findViewById(R.id.stop_card_cartel_separator);
        RelativeLayout separatorDescription = (RelativeLayout) view.findViewById(R.id.stop_card_description_separator);
        RelativeLayout separatorAudioTranscription = (RelativeLayout) view.findViewById(R.id.stop_card_audio_transcription_separator);

        // The three separators are tinted only when the tour defines a color.
        if(tourColor != null) {
            separatorCartel.setBackgroundColor(tourColor);
            separatorDescription.setBackgroundColor(tourColor);
            separatorAudioTranscription.setBackgroundColor(tourColor);
        }

        // Each cartel field is shown as parsed HTML when its property exists and hidden otherwise,
        // so an empty cartel collapses field by field.
        updateTextViewProperty(tvTitle, "cartel_title");
        updateTextViewProperty(tvAuthor, "cartel_author");
        updateTextViewProperty(tvAuthorInfos, "cartel_author_infos");
        updateTextViewProperty(tvDate, "cartel_date");

        updateTextViewProperty(tvTechniques, "cartel_techniques");
        updateTextViewProperty(tvDimensions, "cartel_dimensions");
        updateTextViewProperty(tvCopyright, "cartel_copyright");

        // The stop's background color paints the whole scroll view; when it is absent, the
        // layout's own background stays.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "poi_bg_color");

        if(bgColor != null) {
            scrollView.setBackgroundColor(bgColor);
        }


        // A stop without an "html" property hides the description web view; that visibility later
        // decides which separators remain.
        WebView webViewDescription = (WebView) view.findViewById(R.id.stop_card_description);
        String description = TourMLManager.getInstance().getProperty(mStop, "html");
        if(description == null) {
            webViewDescription.setVisibility(View.GONE);
        }else {

            // The body1 size is truncated to an int and the padding is read in pixels, and both
            // are passed to embbedHTMLString together with the raw HTML.
            int fontSize = (int) FontSize.body1.getSize();
            int webViewPadding = getResources().getDimensionPixelSize(R.dimen.webviewPadding);

            String finalText = StringFormat.embbedHTMLString(description, fontSize, webViewPadding, view.getContext());

            if(OrpheoApplication.isDebugModeEnabled)
                finalText = FontSize.body1.toString();

            webViewDescription.getSettings().setBuiltInZoomControls(false);
            webViewDescription.setBackgroundColor(Color.TRANSPARENT);
            String mime = "text/html";
            String encoding = "utf-8";

            webViewDescription.loadDataWithBaseURL("file:///android_asset/", finalText, mime, encoding, null);
        }

        WebView webViewAudioTranscription = (WebView) view.findViewById(R.id.stop_card_audio_transcription);
        // The transcription is shown here only when the theme does not place a transcription
        // button in the media controller and a description exists; hasDescription reports the
        // description only in the button case, so the text appears in one place at a time.
        if(ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller") || mDescription == null) {
            webViewAudioTranscription.setVisibility(View.GONE);
        }else {
            int fontSize = (int) FontSize.body1.getSize();
            int webViewPadding = getResources().getDimensionPixelSize(R.dimen.webviewPadding);

            // mDescription is overwritten with the wrapped HTML, so after this point the field no
            // longer holds the raw text.
            mDescription = StringFormat.embbedHTMLString(mDescription, fontSize, webViewPadding, view.getContext());

            if(OrpheoApplication.isDebugModeEnabled)
                mDescription = FontSize.body1.toString();

            webViewAudioTranscription.getSettings().setBuiltInZoomControls(false);

            webViewAudioTranscription.setBackgroundColor(Color.TRANSPARENT);

            String mime = "text/html";
            String encoding = "utf-8";
            webViewAudioTranscription.loadDataWithBaseURL("file:///android_asset/", mDescription, mime, encoding, null);
        }

        // Each "list" asset becomes one section appended in order to the scroll layout; its index
        // gives the list1, list2… id used for the per-list properties.
        List<Asset> listAssets = TourMLManager.getInstance().getAssets(mTour, mStop, "list");

        for(int i=0;i<listAssets.size();i++){
            LinearLayout stopCard = createList(listAssets.get(i), i);
            scrollLayout.addView(stopCard);
        }


        List<String> listCartelProperties = Arrays.asList("cartel_title", "cartel_author", "cartel_author_infos", "cartel_date", "cartel_techniques", "cartel_dimensions", "cartel_copyright");

        // The cartel block is hidden when this lookup over the seven cartel names returns null.
        String cartelProperty = TourMLManager.getInstance().getProperty(mStop, listCartelProperties);

        if(cartelProperty == null) {
            cartelLayout.setVisibility(View.GONE);
        }

        // The description separator is always hidden on the card.
        separatorDescription.setVisibility(View.GONE);

        // The cartel separator stays only when the cartel is present and at least one of the two
        // web views is visible.
        if(cartelProperty == null || (webViewDescription.getVisibility() == View.GONE && webViewAudioTranscription.getVisibility() == View.GONE)) {
            separatorCartel.setVisibility(View.GONE);
        }

        // The transcription separator stays only when both web views are visible.
        if(webViewAudioTranscription.getVisibility() == View.GONE || webViewDescription.getVisibility() == View.GONE) {
            separatorAudioTranscription.setVisibility(View.GONE);
        }

        // The "plus" menu is initialised only when a listener with an action bar is attached.
        if(stopActivityListener != null && stopActivityListener.getOrpheoActionBar() != null)
            stopActivityListener.getOrpheoActionBar().initMenuPlus(TourMLManager.getInstance().getCurrentApplication(), mTour, mStop);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener removes itself on the first layout pass, so updateGalleryHeight runs once
        // per resume, after rootView has a measured height instead of 0.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateGalleryHeight();
            }
        });

        // Reports the card screen to Firebase Analytics on each resume, using the same string as
        // both the screen name and the class override.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        String stopTourScreenID = getResources().getString(R.string.analytics_screen_poi_card);
        mFirebaseAnalytics.setCurrentScreen(getActivity(), stopTourScreenID, stopTourScreenID);
    }

    @Override
    protected void updateViewPager() {
        // The parent would build a new adapter from the images alone, losing the video page and
        // the card's clicks: the card's adapter gets the images loaded so far, after the video page.
        List<Bitmap> bitmaps = new ArrayList<>();
        if (videoThumbnail != null) bitmaps.add(videoThumbnail);
        for (Image image : images) bitmaps.add(image.bitmap);
        // The current page is saved because setting an adapter can move the pager back to the
        // first page; it is restored afterwards. For example, a user on page 2 stays on page 2
        // when another image arrives.
        int position = mViewPager.getCurrentItem();
        // Saved images arrive while the parent's view is being set up, before the card has its adapter.
        if (imagePagerAdapter == null) imagePagerAdapter = new ImagePagerAdapter(new ArrayList<Bitmap>());
        imagePagerAdapter.setBitmaps(bitmaps);
        mViewPager.setAdapter(imagePagerAdapter);
        mViewPager.setCurrentItem(position);
        updateArrowsAndBubblesVisibility();
    }

    /**
     * The card reports a description only when the theme puts the transcription button in the
     * media controller, and then only if the parent also reports one; otherwise the text is shown
     * in the card's own web view.
     */
    @Override
    public boolean hasDescription() {

        if(ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller"))
            return super.hasDescription();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size is captured before the new configuration is laid out, so the listener can tell
        // when the root view has actually been resized.
        final int oldHeight = rootView.getHeight();
        final int oldWidth = rootView.getWidth();

        // Each layout pass recomputes the gallery height; the listener removes itself once either
        // dimension differs from the saved one, so it stays registered until then.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Stop listening once a dimension has changed
                if(rootView.getHeight() != oldHeight || rootView.getWidth() != oldWidth)
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateGalleryHeight();
            }
        });
    }

    @Override
    public void onMediaCompletion() {
        // The video and audio auto-open properties are looked up together; when the returned id
        // resolves to a stop in this tour and yields an intent, that stop is opened.
        List<String> listAutoPropName = Arrays.asList("video_open_poi_when_media_finished", "audio_open_poi_when_media_finished");
        String autoOpenPOIID = TourMLManager.getInstance().getProperty(mStop, listAutoPropName);
        Stop autoOpenPOI = null;

        if(autoOpenPOIID != null)
            autoOpenPOI = TourMLManager.getInstance().getStopById(mTour, autoOpenPOIID);

        if(autoOpenPOI != null)
        {
            Intent intent = StopFactory.stopActivityIntent(getActivity(), autoOpenPOI);
            if(intent != null) {
                startActivity(intent);
            }
        }

        // The current media is rewound to the start whether or not another stop was opened.
        seekTo(0);
    }

    private void updateTextViewProperty(TextView textView, String property)
    {
        // A null property hides the view; otherwise the text is parsed as HTML and the view is
        // made visible again.
        String tmpText = TourMLManager.getInstance().getProperty(mStop, property);
        if(tmpText != null)
        {
            textView.setText(Html.fromHtml(tmpText));
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Create the view for the item on list
     */
    protected LinearLayout createList(Asset  assetInfoList, int position){

        // The title starts empty so that a list without "list_title" hides its title view further
        // down.
        String listTitle = "";
        List<Stop> listStopItems = new ArrayList<Stop>();

        List<Property> listProperties = assetInfoList.getPropertySet().getList();
        // Properties are scanned in order: a later "list_title" replaces an earlier one, and each
        // "poi_ref" that resolves to a stop in this tour is appended, duplicates included, while
        // unknown ids are skipped.
        for(Property p : listProperties){
            if(p.getName().equalsIgnoreCase("list_title"))
            {
                listTitle = p.getProperty();
            }
            else if(p.getName().equalsIgnoreCase("poi_ref"))
            {
                Stop stop = TourMLManager.getInstance().getStopById(mTour, p.getProperty());
                if (stop != null) {
                    listStopItems.add(stop);
                }
            }
        }

        // Position 0 gives "list1", so the first list reads properties such as
        // "card_list1_text_color".
        String listId = "list" + (position+1);

        // Text color falls back from the stop's per-list property to the two theme spellings of
        // the list item color, then to white.
        Integer fontStringColor = TourMLManager.getInstance().getColorProperty(mStop, "card_" + listId + "_text_color");
        if(fontStringColor == null)
        {
            if(ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null)
                fontStringColor = ThemeManager.getInstance().getProperty("theme_list_item_text_color");
            else if(ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null)
                fontStringColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");
            else
                fontStringColor = Color.WHITE;
        }

        // The background falls back from the stop's per-list property to the two theme spellings,
        // then to the tour color, then to transparent.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "card_" + listId + "_bg_color");
        if(bgColor == null)
        {
            if(ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null)
                bgColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
            else if(ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null)
                bgColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
            else if(tourColor != null)
                bgColor = tourColor;
            else
                bgColor = Color.TRANSPARENT;
        }

        // The per-list thumbnail type on the stop overrides the theme default, and either may be
        // null; Enum.valueOf throws IllegalArgumentException for a name that is not a constant of
        // ListThumbnailFormat.
        ListThumbnailFormat defaultThumbnailFormat = null;
        if(ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type") != null)
            defaultThumbnailFormat = ListThumbnailFormat.valueOf(ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type"));

        ListThumbnailFormat gridThumbnailFormat;
        String thumbnailType = TourMLManager.getInstance().getProperty(mStop, "card_" + listId + "_thumbnail_type");

        if(thumbnailType != null)
            gridThumbnailFormat = ListThumbnailFormat.valueOf(thumbnailType);
        else
            gridThumbnailFormat = defaultThumbnailFormat;

        String imageScalingType = TourMLManager.getInstance().getProperty(mStop, "card_" + listId + "_image_scaling_type");

        // The section is inflated without a parent because onViewCreated adds the returned view to
        // the scroll layout itself.
        LinearLayout listInfoLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.stop_card_list, null, false);

        LinearLayout listLayout = (LinearLayout) listInfoLayout.findViewById(R.id.stop_card_list_layout);

        OrpheoTextView textList = (OrpheoTextView) listInfoLayout.findViewById(R.id.stop_card_list_title);
        textList.setTextSize(FontSize.H6);

        textList.setTextColor(fontStringColor);

        if(listTitle != null && !listTitle.isEmpty()) {
            textList.setText(listTitle);
            textList.setBackgroundColor(Color.TRANSPARENT);
        }else{
            textList.setVisibility(View.GONE);
        }

        // A list with no resolved stops is still returned, but hidden, so the caller can add it
        // unconditionally.
        if(listStopItems.size()<=0){
            listInfoLayout.setVisibility(View.GONE);
            return listInfoLayout;
        }

        // Every row except the last gets a bottom margin of the divider height. For example, three
        // rows get margins below the first two only.
        for(int cpt=0; cpt<listStopItems.size(); cpt++){
            View itemView = getListItemView(listStopItems.get(cpt), listLayout, gridThumbnailFormat, imageScalingType, bgColor, fontStringColor);
            if(itemView!=null){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (cpt<listStopItems.size()-1){
                   params.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.list_item_divider_height));
                }
                listLayout.addView(itemView, params);
            }
        }

        return listInfoLayout;
    }

    /**
     * Update the height of the player
     */
    protected void updateGalleryHeight() {

        // With a single page, adjustment enabled by the resource flag, and "fit" scaling, the
        // gallery height follows the bitmap's aspect ratio; in every other case it is a percentage
        // of the root height.
        boolean isAdjustmentEnabled = getResources().getBoolean(R.bool.card_adjust_gallery_height_if_one_item);

        // A single page can also be the video thumbnail alone, in which case the ratio comes from
        // the thumbnail.
        boolean areImagesEqualsOne = (imagePagerAdapter.getCount() == 1);

        String imgGalleryScalingType = imagePagerAdapter.getImageScalingType();
        //Null code safe
        if(imgGalleryScalingType == null)
            imgGalleryScalingType = "";

        if(areImagesEqualsOne && isAdjustmentEnabled && imgGalleryScalingType.equalsIgnoreCase("fit")) {
            // The floats avoid integer division. For example, a bitmap 800 wide and 600 high gives
            // a ratio of 0.75; with the layout 1080 wide, the height becomes 810.
            Float defaultHWRatio = Float.valueOf(imagePagerAdapter.getBitmaps().get(0).getHeight()) / Float.valueOf(imagePagerAdapter.getBitmaps().get(0).getWidth());
            ViewGroup.LayoutParams galleryLayoutParams = stopAudioLayout.getLayoutParams();
            Float finalGalleryHeight = defaultHWRatio * Float.valueOf(stopAudioLayout.getWidth());
            galleryLayoutParams.height = finalGalleryHeight.intValue();
            stopAudioLayout.setLayoutParams(galleryLayoutParams);
        }else{
            // The integer resource is a percentage. For example, 40 with a root height of 2000
            // gives a gallery 800 high.
            float playerRatio = this.getResources().getInteger(R.integer.poi_card_gallery_height_ratio) / 100f;
            ViewGroup.LayoutParams galleryLayoutParams = stopAudioLayout.getLayoutParams();
            float finalGalleryHeight = playerRatio * rootView.getHeight();
            galleryLayoutParams.height = (int)finalGalleryHeight;
            stopAudioLayout.setLayoutParams(galleryLayoutParams);
        }

        // Resetting the scroll keeps the resized gallery at the top of the card.
        scrollView.scrollTo(0, 0);
    }

    protected View getListItemView(final Stop stop, LinearLayout parent, ListThumbnailFormat listThumbnailFormat, String imageScalingType, int bgColor, int fontColor)
    {
        View rowView;
        // The left-aligned row is used when the stop has no "poi_thumbnail" or the format is
        // LeftAlign; otherwise the full-width banner row is used.
        Asset preferredPoiThumbnail = TourMLManager.getInstance().getAsset(mTour, stop, "poi_thumbnail");
        if(preferredPoiThumbnail == null || listThumbnailFormat == ListThumbnailFormat.LeftAlign){
            rowView = getLayoutInflater().inflate(R.layout.stop_list_item_left_align, parent, false);

            View layout = rowView.findViewById(R.id.list_item_layout);
            layout.setBackgroundColor(bgColor);
        }
        else{
            rowView = getLayoutInflater().inflate(R.layout.stop_list_item_full_width, parent, false);

            View layout = rowView.findViewById(R.id.list_item_layout_banner);
            layout.setBackgroundColor(bgColor);

            View viewGradient = rowView.findViewById(R.id.list_item_view_gradient);
            // The gradient appears only when the background is fully transparent (alpha 0).
            if(Color.alpha(bgColor) <= 0)
                viewGradient.setVisibility(View.VISIBLE);
            else
                viewGradient.setVisibility(View.GONE);
        }

        View loader = rowView.findViewById(R.id.list_item_progressbar);
        loader.setVisibility(View.GONE);


        // A known thumbnail format overrides the per-list scaling type; only a null or other
        // format lets the stop's own "card_listN_image_scaling_type" apply.
        if(listThumbnailFormat == ListThumbnailFormat.LeftAlign ||
                listThumbnailFormat == ListThumbnailFormat.FullWidthFixedHeight) {
            imageScalingType = "center crop";
        }
        else if(listThumbnailFormat == ListThumbnailFormat.FullWidthAutoHeight) {
            imageScalingType = "auto height";
        }

        ImageView imgVignette = (ImageView) rowView.findViewById(R.id.list_item_vignette);
        imgVignette.setVisibility(View.VISIBLE);
        if(imageScalingType != null) {
            if (imageScalingType.equalsIgnoreCase("fit xy")) {
                imgVignette.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (imageScalingType.equalsIgnoreCase("fit center")) {
                imgVignette.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (imageScalingType.equalsIgnoreCase("center crop")) {
                imgVignette.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (imageScalingType.equalsIgnoreCase("auto height")) {
                imgVignette.setScaleType(ImageView.ScaleType.FIT_XY);
                imgVignette.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // The thumbnail is loaded into the row asynchronously; without one, the image view is
        // hidden.
        if(preferredPoiThumbnail != null)
        {
            AssetPresenter.INSTANCE.loadBitmapInto(getContext(), dataPersistence, preferredPoiThumbnail, imgVignette);
        }
        else
        {
            imgVignette.setVisibility(View.GONE);
        }

        OrpheoTextView title = (OrpheoTextView) rowView.findViewById(R.id.list_item_text);
        title.setTextSize(FontSize.H6);
        title.setText(getListItemTitle(stop));
        title.setTextColor(fontColor);

        OrpheoTextView subtitle = (OrpheoTextView) rowView.findViewById(R.id.list_item_txt_subtitle);
        subtitle.setTextSize(FontSize.H6);
        subtitle.setText(getListItemSubtitle(stop));
        subtitle.setTextColor(fontColor);

        OrpheoTextView txtKeycode = (OrpheoTextView) rowView.findViewById(R.id.list_item_txt_keycode);
        txtKeycode.setTextSize(FontSize.H6);
        txtKeycode.setText(getListItemKeycode(stop));
        txtKeycode.setTextColor(fontColor);

        // An empty title becomes INVISIBLE and keeps its space, while an empty subtitle or keycode
        // becomes GONE and collapses.
        if(title.getText().length() == 0) {title.setVisibility(View.INVISIBLE);}
        if(subtitle.getText().length() == 0) {subtitle.setVisibility(View.GONE);}
        if(txtKeycode.getText().length() == 0) {txtKeycode.setVisibility(View.GONE);}

        // The lambda captures the row's stop, so each row opens its own stop.
        rowView.setOnClickListener((v) -> {
            onListItemClicked(stop);
        });

        return rowView;
    }

    /**
     * Manage action when an item of the list is clicked
     */
    protected void onListItemClicked(Stop poi)
    {
        // The target stop is opened first, then any playback is paused, and the media controller
        // refreshes its state so its controls match the pause.
        startActivity(StopFactory.stopActivityIntent(getActivity(), poi));
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
            if(mediaController != null) {
                mediaController.updateStates();
            }

        }
    }

    private String getListItemTitle(Stop poi)
    {
        String title = poi.getTitle();
        return (title == null) ? "" : title;
    }

    private String getListItemSubtitle(Stop poi)
    {
        String subtitle = TourMLManager.getInstance().getProperty(poi, "poi_subtitle");
        return (subtitle == null) ? "" : subtitle;
    }

    private String getListItemKeycode(Stop poi)
    {
        // The keycode is shown when either the listed stop's "poi_display_keycode" or the card's
        // "list_display_keycode" is set; a missing keycode or "-1" gives an empty string. With a
        // non-empty title the separator is appended. For example, keycode "12" with title "Vase"
        // returns "12 - ".
        if (poi == null) return "";

        final boolean display = TourMLManager.getInstance().isProperty(poi, "poi_display_keycode");
        final boolean displayFromList = TourMLManager.getInstance().isProperty(mStop, "list_display_keycode");

        if (!display && !displayFromList) return "";

        String keycode = TourMLManager.getInstance().getProperty(poi,"keycode");

        if (keycode==null || keycode.equals("-1")) return "";

        if (!TextUtils.isEmpty(getListItemTitle(poi)) && !TextUtils.isEmpty(keycode)) {
            keycode+=" - ";
        }

        return keycode;
    }

    @Override
    public int preferredScreenOrientation() {
        // The card follows any orientation the user's rotation settings allow.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
