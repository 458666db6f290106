/*
 * Plays a tour stop's audio file while showing the stop's image gallery, background image and
 * captions. Once the view is created, it reads theme and stop properties and starts downloading
 * the stop's assets; each downloaded asset is handed to a callback chosen by its usage. The audio
 * callback builds the player through initPlayer, either directly or through a synchronisation
 * task. Preparation ends in onMediaPlayerPrepared, which starts playback and the SwitchImageAuto
 * thread. That thread moves the pager to the image whose timecode matches the playback position,
 * and it shares restartSwitchImageTime, switchImageRunning and imageToDisplay with the UI thread.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidui.triggering.manager.IInfraredTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopAudioFragment extends StopPlayerFragment implements IMediaPlayerController.OnPreparedListener, ServiceConnection, ViewPager.OnPageChangeListener {

    /**
     * Stop property that, when set, hides the slide instruction image even when the gallery holds
     * a single image.
     */
    private static final String PROPERTY_DISABLE_INSTRUCTION_IMAGE = "gallery_disable_slide_instruction_image";
    /**
     * Playback position in ms to seek back to once the player is prepared; -1 means nothing was
     * stored. It is filled by onPauseStop, onSaveInstanceState and onCreate.
     */
    protected int mPreviousPosition = -1;
    /**
     * Whether playback starts on prepare; true by default, so a new stop plays at once, and
     * restored from the saved state.
     */
    protected boolean isPlaying = true;

    // VIEWS
    protected RelativeLayout mLayout;
    private ImageView mBackground;
    protected ImageViewPager mViewPager;
    protected CircleIndicator mIndicator;
    protected ImageView arrowLeft;
    protected ImageView arrowRight;
    protected ExpandableTextView descriptionView;

    // DESCRIPTION
    private String mAudioFilePath;

    // IMAGES
    protected List<Image> images = new ArrayList<>();
    /**
     * Rebuilt by updateViewPager each time an image bitmap arrives, so it can be replaced while
     * the pager is showing.
     */
    protected ImagePagerAdapter imagePagerAdapter;
    /**
     * Background thread that follows image timecodes; at most one runs, since
     * onMediaPlayerPrepared interrupts the old one before starting another.
     */
    private SwitchImageAuto switchImageAuto;

    // synchro video
    private String mSynchroURLStartVideo = null;
    /**
     * Both synchro values must be non-null for initPlayer to take the synchronised path instead of
     * a plain prepare.
     */
    private String mSynchroNTPServer = null;

    /**
     * Time in ms before which automatic image switching is held back; user touches push it to now
     * plus pauseSwitchAuto.
     */
    private long restartSwitchImageTime = System.currentTimeMillis();
    /**
     * Loop flag of SwitchImageAuto; set when any image carries a timecode, cleared in onDestroy to
     * end the thread.
     */
    protected boolean switchImageRunning = false;
    /**
     * Written by SwitchImageAuto and read on the UI thread; -1 means no image timecode has been
     * reached yet.
     */
    private int imageToDisplay = -1;
    /**
     * Keeps the UI thread from starting a second automatic page change while one is still being
     * applied.
     */
    private boolean imageIsChanging = false;

    // param
    private long pauseSwitchAuto = 4000;
    private boolean displayBubbles = true;
    private boolean displayArrows = false;

    /**
     * Read by the download callbacks to decide whether the player may be created now or must wait
     * for onResume.
     */
    public boolean isActivityActive = true;

    private RequestSynchroTaskThenPlay task;
    protected IDataPersistence dataPersistence;
    /**
     * Shown only when shouldDisplaySlideInstructionImage holds, otherwise removed from the layout.
     */
    private ImageView imgInstructionSlideWithin;
    /**
     * Set when TriggeringService binds and cleared on disconnect; onDestroy uses it to pause
     * infrared triggering.
     */
    private TriggeringService.TriggeringBinder triggeringBinder;

    /**
     * Theme property that keeps the media controller always shown instead of only showing it once.
     */
    private static final String THEME_CONTROLLER_KEEP_VISIBLE = "theme_player_mediacontroller_keep_visible";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the position and play state saved by onSaveInstanceState, so a recreated
        // fragment resumes where it was.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Only looks up the views; all configuration waits for onViewCreated.
        View v = inflater.inflate(R.layout.stop_audio, container, false);
        mLayout = (RelativeLayout) v.findViewById(R.id.stop_audio_root_layout);
        mBackground = (ImageView) v.findViewById(R.id.stop_audio_background_imageview);
        mViewPager = (ImageViewPager) v.findViewById(R.id.stop_audio_viewpager);
        mIndicator = (CircleIndicator) v.findViewById(R.id.stop_audio_indicator);
        arrowLeft = (ImageView) v.findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = (ImageView) v.findViewById(R.id.stop_audio_arrow_right);
        descriptionView = (ExpandableTextView) v.findViewById(R.id.stop_audio_description);
        imgInstructionSlideWithin = v.findViewById(R.id.stop_audio_img_instruction_slide_within);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the fragment active again, because onPause clears the flag and download callbacks
        // check it.
        isActivityActive = true;
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_audio_bg_color", Color.WHITE));

        // Runs on every layout pass, so the description padding follows the controller as it shows
        // and hides.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::refreshDescriptionPadding);
        mViewPager.addOnPageChangeListener(this);

        // Returning false lets the pager still handle the swipe; the touch only delays automatic
        // switching.
        mViewPager.setOnTouchListener((v, event) -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            return false;
        });

        // The arrows page by one; setCurrentItem ignores indexes outside the adapter, and
        // onPageSelected disables the arrow at each end.
        arrowLeft.setOnClickListener(v -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        });

        arrowRight.setOnClickListener(v -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        });

        // Persistence instance shared by the background loader, the download callbacks and the
        // synchronisation task.
        dataPersistence = new DataFilesPersistence(view.getContext());

        // Theme background image, loaded from its stored file; a null source means the file is not
        // available and nothing is drawn.
        if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if (sourceDB == null) return;

                    Picasso.get()
                            .load(new File(sourceDB.getFilePath()))
                            .into(mBackground);

                }
            });
        }




        // A media controller is only built when at least one asset usage contains audio_media;
        // otherwise the stop shows images alone.
        boolean hasAudioAsset = false;
        if (mStop.getAssetRefList() != null) {
            for(AssetRef assetRef : mStop.getAssetRefList()){
                if (assetRef.getUsage().contains("audio_media")){
                    hasAudioAsset = true;
                    break;
                }
            }
        }



        if (hasAudioAsset) {
            try {
                // The controller class is named in a string resource and created by reflection, so
                // it needs a public constructor taking a Context.
                Class<?> clazz = Class.forName(getResources().getString(R.string.class_mediacontroller));
                Constructor<?> constructor = clazz.getConstructor(Context.class);
                mediaController = (MediaController) constructor.newInstance(view.getContext());

            } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | java.lang.InstantiationException e) {
                e.printStackTrace();
            } finally {
                // Falls back to the default MediaController whenever reflection failed, so the
                // code below always has a controller.
                if (mediaController == null)
                    mediaController = new MediaController(view.getContext());
            }

            // A tap on the layout toggles the controller between shown and hidden.
            mLayout.setOnClickListener(v -> {
                if (mediaController != null) {
                    if (!mediaController.isShowing()) {
                        showMediaController();
                    } else {
                        mediaController.hide();
                    }
                }
            });

            // Returning false leaves the touch unconsumed, so the click listener above still
            // fires.
            mLayout.setOnTouchListener((v, event) -> false);

            // Anchors the controller to the root layout and pins it to the bottom of it.
            mediaController.setAnchorView(mLayout);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mediaController.getLayoutParams());

            //layout position for controllers
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            mediaController.setLayoutParams(lp);
            // The play button stays hidden until onMediaPlayerPrepared, so the user cannot press
            // play before the file is ready.
            mediaController.getPlayButton().setVisibility(View.INVISIBLE);

            // With the keep-visible theme property the controller never hides; otherwise it is
            // shown once here.
            if (ThemeManager.getInstance().isProperty(THEME_CONTROLLER_KEEP_VISIBLE) && mediaController != null)
                mediaController.forceKeepDisplaying();
            else
                showMediaController();
            // We should always have the MediaController showing
        }

        // Theme values are read first; the stop properties below come later and override them.
        if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null)
            displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));

        if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null)
            displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));

        // For the description, the last property in the list named description, poi_description or
        // audio_description wins, compared without case.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description") ||
                        property.getName().equalsIgnoreCase("poi_description") ||
                        property.getName().equalsIgnoreCase("audio_description"))
                    mDescription = property.getProperty();

                if (property.getName().equalsIgnoreCase("audio_synchro_ntp_server"))
                    mSynchroNTPServer = property.getProperty();

                if (property.getName().equalsIgnoreCase("audio_synchro_url_start_video"))
                    mSynchroURLStartVideo = property.getProperty();

                if (property.getName().equalsIgnoreCase("gallery_display_bubbles"))
                    displayBubbles = Boolean.parseBoolean(property.getProperty());

                if (property.getName().equalsIgnoreCase("gallery_display_arrows"))
                    displayArrows = Boolean.parseBoolean(property.getProperty());
            }
        }

        // The gallery is rebuilt from the tour model; bitmaps are attached later as image
        // downloads finish.
        images = TourMLManager.getInstance().getImages(mTour, mStop);

        // A single image with a timecode other than -1 is enough to enable the timecode-driven
        // switching thread.
        for (Image i : images) {
            if (i.timecode != -1)
                switchImageRunning = true;
        }

        //format description
        mDescription = formatAudioDescription(mDescription);
        // Formatting runs before the downloads start, so the HTML passed on by
        // onAudioDescriptionClicked is the formatted one.
        downloadStopAudioAssets();

        // BIND_AUTO_CREATE starts the triggering service if needed; the binder arrives later in
        // onServiceConnected.
        Intent triggeringServiceIntent = new Intent(view.getContext(), TriggeringService.class);
        view.getContext().bindService(triggeringServiceIntent, StopAudioFragment.this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the controller like a tap; other keys go to the parent class.
        if (keyCode == KeyEvent.KEYCODE_MENU && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                showMediaController();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the live playback position and play state; if the player controller is already null
     * the exception is caught and nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            mPreviousPosition = (int) mediaPlayerController.getCurrentPosition();
            outState.putInt("PreviousPosition", mPreviousPosition);
            outState.putBoolean("IsPlaying", mediaPlayerController.isPlaying());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();
        if (mediaPlayerController != null) {
            mPreviousPosition = (int) mediaPlayerController.getCurrentPosition();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
    }

    @Override
    public void onDestroy() {
        // Tears down in order: player, controller views, switching thread, synchro task, bitmaps,
        // infrared pause and service binding.
        super.onDestroy();
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
            mediaPlayerController = null;
        }

        if (mediaController != null) {
            mediaController.removeAllViews();
            mediaController = null;
        }

        try {
            // Clearing the flag ends the loop, and interrupt wakes the thread from its sleep so it
            // exits through its outer catch.
            switchImageRunning = false;
            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
                switchImageAuto = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (task != null) {
            task.stopProcessing();
            task.cancel(true);
        }

        // Recycles every loaded bitmap, so the images must not be drawn after this point.
        if(images != null) {
            for(Image image : images) {
                if(image.bitmap != null)
                    image.bitmap.recycle();
            }
        }

        // When the theme gives a duration in ms, infrared triggering is paused for that long after
        // leaving the stop; the binder may be null if the service never connected.
        if (ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop") != null) {
            if (triggeringBinder != null) {
                IInfraredTriggeringManager infraredTriggeringManager = (IInfraredTriggeringManager) triggeringBinder.getTriggeringManager("MANAGER_TYPE_INFRARED");
                if (infraredTriggeringManager != null) {
                    infraredTriggeringManager.pauseInfraredTriggeringDuring(ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop"));
                }
            }
        }

        // Unbinding throws if the service is not bound; that exception is ignored.
        try{getContext().unbindService(this);}catch (Exception e){}
    }

    @Override
    public void seekTo(int msec) {
        // An explicit seek lets automatic switching resume at once, so the image follows the new
        // position.
        restartSwitchImageTime = System.currentTimeMillis();
        super.seekTo(msec);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    /**
     * Recreates the player when the audio file is known but onPauseStop released it, or when the
     * download finished while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        isActivityActive = true;

        if (mAudioFilePath != null && mediaPlayerController == null) {
            initPlayer(true);
        }

        // Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Reports the audio stop screen to Firebase Analytics on every resume.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_poi_audio), getResources().getString(R.string.analytics_screen_poi_audio));
    }

    @Override
    public void clear() {
        if (mediaPlayerController != null) {
            mediaPlayerController.stop();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // The binder is kept only to look up the infrared triggering manager in onDestroy.
        triggeringBinder = (TriggeringService.TriggeringBinder) iBinder;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        triggeringBinder = null;
    }

    /* Media player */

    @Override
    public void onMediaPlayerPrepared() {
        mediaController.getProgressBar().setVisibility(View.GONE);
        mediaController.getPlayButton().setVisibility(View.VISIBLE);

        if (isPlaying)
            start();
        seekTo(mPreviousPosition);

        mediaController.setEnabled(true);

        showMediaController();
        mediaController.updateStates();

        // Any running switching thread is interrupted before a new one starts, so re-preparing
        // never leaves two threads moving the pager.
        if (switchImageRunning) {
            if (switchImageAuto != null) {
                switchImageAuto.interrupt();
            }
            switchImageAuto = new SwitchImageAuto();
            switchImageAuto.start();
        }

        // Synchronisation check defined in the parent class, run after playback is set up.
        checkSync();
    }

    @Override
    public void onMediaCompletion() {
        super.onMediaCompletion();
        seekTo(0);
    }

    /**
     * Downloads every stop asset and handles each one by its usage: audio_media builds the player,
     * image attaches a bitmap to the gallery, and audio_bg_image replaces the background.
     */
    private void downloadStopAudioAssets() {
        DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                if (downloadAsset.getAssetRef().getUsage().equals("audio_media")) {

                    // Only the first source of the audio asset is used.
                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {

                            // This may run off the UI thread. Player creation is posted to the UI
                            // thread and skipped if the fragment is paused; onResume then creates
                            // it. Once the stop is left there is no activity to post to.
                            mAudioFilePath = sourceDB.getFilePath();

                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                // A paused fragment skips creation here; onResume sees the known
                                // path and a null player and calls initPlayer then.
                                if (isActivityActive) {
                                    initPlayer(true);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // When the audio file cannot be loaded, the player is still
                            // initialised, without audio, so the spinner is hidden: on the UI
                            // thread too, unless onDestroy has released the controller.
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                if (mediaController != null) {
                                    initPlayer(false);
                                }
                            });
                        }
                    });
                }

                // Bitmap decoding runs in this callback; only the pager update is posted to the UI
                // thread.
                if (downloadAsset.getAssetRef().getUsage().equals("image") && downloadAsset.getAsset().getSourceList() != null && downloadAsset.getAsset().getSourceList().get(0) != null) {

                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB == null) return;

                            Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());
                            if (bitmap == null) return;

                            // Every gallery image whose id matches the downloaded asset gets the
                            // bitmap, so duplicated images all fill at once.
                            for (Image image : images) {
                                if (image.id.equals(downloadAsset.getAsset().getId())) {
                                    image.bitmap = bitmap;
                                }
                            }

                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(StopAudioFragment.this::updateViewPager);
                        }
                    });
                }

                if (downloadAsset.getAssetRef().getUsage().equals("audio_bg_image") && downloadAsset.getAsset().getSourceList() != null
                        && downloadAsset.getAsset().getSourceList().get(0) != null) {

                    dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB == null) return;

                            // Picasso loads into a view only from the UI thread.
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> Picasso.get()
                                    .load(new File(sourceDB.getFilePath()))
                                    .into(mBackground));

                        }
                    });

                }
            }
        });
    }

    /**
     * Builds a fresh adapter from the current bitmaps, which may still hold nulls for images not
     * yet loaded, and keeps the page the user was on.
     */
    protected void updateViewPager() {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Image i : images) {
            bitmaps.add(i.bitmap);
        }
        int position = 0;
        if (mViewPager.getAdapter() != null) {
            position = mViewPager.getCurrentItem();
        }
        // A tap on an image toggles the controller and, like a pinch zoom, delays automatic
        // switching by pauseSwitchAuto.
        imagePagerAdapter = new ImagePagerAdapter(bitmaps, v -> {
            restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto; //stop autoSwipe when clicked is called


            if (mediaController != null) {
                if (!mediaController.isShowing()) {
                    showMediaController();
                } else {
                    hideMediaController();
                }
            }

        }, (scaleFactor, focusX, focusY) -> {
                    restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto; //stop autoSwipe when scaling
                }


            );

        // The scaling type is chosen in order: an explicit gallery_image_scaling_type, then crop
        // when gallery_display_image_fullscreen is set and true, else fit.
        String imgScalingType;
        if (TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type") != null) {
            imgScalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        } else if(TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen") != null
                && TourMLManager.getInstance().isProperty(mStop, "gallery_display_image_fullscreen")){
            imgScalingType = "crop";
        } else {
            imgScalingType = "fit";
        }

        imagePagerAdapter.setImageScalingType(imgScalingType);
        mViewPager.setAdapter(imagePagerAdapter);
        mViewPager.setCurrentItem(position);

        updateArrowsAndBubblesVisibility();
        // A separate final copy is needed because position is reassigned above and so cannot be
        // captured by the lambda.
        int savedPagePosition = position;
        // Posted so the caption and arrow states are refreshed after the pager has laid out the
        // new adapter.
        mViewPager.post(() -> onPageSelected(savedPagePosition));

        if (shouldDisplaySlideInstructionImage()) {
            imgInstructionSlideWithin.setVisibility(View.VISIBLE);
        }
        else {
            imgInstructionSlideWithin.setVisibility(View.GONE);
        }
    }

    protected void updateArrowsAndBubblesVisibility() {

        // Bubbles only show for two or more images and when enabled; with zero or one image they
        // are removed from the layout.
        if (images.size() <= 1 || !displayBubbles) {
            mIndicator.setVisibility(View.GONE);
        } else {
            if (displayBubbles) {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.setViewPager(mViewPager);
            }
        }

        // The arrows turn INVISIBLE rather than GONE, so they keep their space in the layout.
        if (images.size() <= 1 || !displayArrows) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        } else {
            if (displayArrows) {
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Builds a new player controller and starts loading. With both synchro values set, the
     * controller stays disabled and hidden while the synchronisation task prepares and plays;
     * otherwise the file is prepared directly. With audio false there is nothing to prepare, so
     * only the spinner is hidden.
     */
    protected void initPlayer(boolean audio) {
        //caption and arrows of the page shown
        mViewPager.post(() -> onPageSelected(mViewPager.getCurrentItem()));

        // The controller is created before both branches, because the synchro task, setMediaPlayer
        // and playAudio all rely on it being non-null.
        mediaPlayerController = new MediaPlayerController(null);
        // The fragment itself is the player that the controller's buttons drive.
        mediaController.setMediaPlayer(this);

        // synchro video update UI before task
        if (mSynchroNTPServer != null && mSynchroURLStartVideo != null) {

            // The controller is disabled until onMediaPlayerPrepared enables it again after the
            // task has prepared the file.
            mediaController.setEnabled(false);
            mediaController.hide();
            mediaController.updateStates();
            if (audio) {
                mediaController.setDescriptionListener(v -> onAudioDescriptionClicked());
                // The task receives the controller already loaded with the file.
                mediaPlayerController.setDataSource(new File(mAudioFilePath), null);
                mediaPlayerController.setOnCompletionListener(this);
            }

            task = new RequestSynchroTaskThenPlay(getActivity(), dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mediaPlayerController);
            // Once prepared, the stop goes on as after a plain prepare, then plays synchronised.
            task.setOnPreparedListener(this);

            // executeOnExecutor exists from Honeycomb on; the serial executor runs tasks one after
            // another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            if (audio) {

                mediaController.setDescriptionListener(v -> onAudioDescriptionClicked());

                playAudio();
            } else {
                mediaController.getProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prepares asynchronously with this fragment as listener, which leads to
     * onMediaPlayerPrepared.
     */
    private void playAudio() {
        mediaPlayerController.setDataSource(new File(mAudioFilePath), null);
        mediaPlayerController.prepare(this);
        mediaPlayerController.setOnCompletionListener(this);
    }

    /**
     * Returns null for a null description, so hasDescription can reject it; otherwise the text is
     * wrapped in HTML with the body font size and the web view padding.
     */
    protected String formatAudioDescription(String description) {
        if (description == null) return null;
        if (OrpheoApplication.isDebugModeEnabled)
            return FontSize.body1.toString();
        return StringFormat.embbedHTMLString(description,  (int) FontSize.body1.getSize(), getResources().getDimensionPixelSize(R.dimen.webviewPadding), getContext());
    }

    /**
     * Adds bottom padding equal to the controller height while it shows, so the caption is not
     * covered; nothing happens before a controller exists.
     */
    protected void refreshDescriptionPadding(){
        if(mediaController == null)
            return;

        descriptionView.setPadding(0, 0, 0, mediaController.isShowing() ? mediaController.getMeasuredHeight() : 0);
    }

    /**
     * Logs an analytics event with the tour language and stop title, then opens the same stop as
     * an HTML page with the description. Passing false for EXTRA_STOP_PAUSE_AUDIO leaves the audio
     * playing behind it.
     */
    protected void onAudioDescriptionClicked(){
        if(!hasDescription()) return;
        boolean enabledAccessibility = ThemeManager.getInstance().isProperty("theme_player_enable_transcription_accessibility");

        Bundle bundle = new Bundle();
        bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
        bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), bundle);

        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi HTML");
        intent.putExtra(StopHTMLFragment.ARG_ENABLE_ACCESSIBILITY, enabledAccessibility);
        intent.putExtra(StopHTMLFragment.ARG_HTML, mDescription);
        intent.putExtra(StopHTMLFragment.ARG_TITLE, mStop.getTitle());
        intent.putExtra(StopActivity.EXTRA_STOP_PAUSE_AUDIO, false);
        startActivity(intent);
    }

    /**
     * True only when there is exactly one image, the resource allows the instruction for a single
     * item, and the stop does not disable it.
     */
    protected boolean shouldDisplaySlideInstructionImage(){
        boolean onlyOneImage = images.size() == 1;
        boolean displayInstructionForOneImage = getResources().getBoolean(R.bool.gallery_display_instruction_when_one_item);
        boolean disabledByTourml = TourMLManager.getInstance().isProperty(mStop, PROPERTY_DISABLE_INSTRUCTION_IMAGE);
        return onlyOneImage && displayInstructionForOneImage && !disabledByTourml;
    }

    /* PAGER INTERFACE */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        try {
            String description = "";

            if (images.get(position).description != null) {
                description += images.get(position).description;
                description = description.replaceAll("<p>","");
                description = description.replaceAll("</p>","");
            } else {
                if (images.get(position).title != null)
                    description = "<b>" + images.get(position).title + "</b>";

                if (images.get(position).legend != null)
                    description += (images.get(position).title == null ? "" : "<br />") + "<i>" + images.get(position).legend + "</i>";

                if (images.get(position).copyright != null)
                    description += (images.get(position).title != null || images.get(position).legend != null ? "<br />" : "") + images.get(position).copyright;
            }

            if (description != null && description.length() > 0) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(Html.fromHtml(description));
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // The left arrow is disabled on the first page and the right one on the last; with one
            // image both are disabled.
            if (position == 0) {
                arrowLeft.setEnabled(false);
            } else {
                arrowLeft.setEnabled(true);
            }

            if (position == images.size() - 1) {
                arrowRight.setEnabled(false);
            } else {
                arrowRight.setEnabled(true);
            }

            // Resets the zoom of the newly selected image.
            imagePagerAdapter.resetScaleImage(position);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) { }

    @Override
    public int preferredScreenOrientation() {
        // Lets the user's rotation setting pick any of the four orientations.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    @Override
    public void refresh(){

    }

    /**
     * Three times a second, while audio plays and no touch delay is active, it finds the last
     * image whose timecode has been reached and moves the pager to it on the UI thread.
     */
    private class SwitchImageAuto extends Thread {

        @SuppressWarnings("BusyWait")
        @Override
        public void run() {
            try {

                while (switchImageRunning) {

                    if (mediaPlayerController != null && mediaPlayerController.isPlaying()) {
                        try {
                            // Checks the flag again, since onDestroy may have cleared it during
                            // the sleep.
                            if (switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {
                                int i = 0;

                                    imageToDisplay = -1;
                                    for (Image image : images) {
                                        if (image.timecode != -1) {
                                            // The last match wins, e.g. timecodes 0, 5000, -1,
                                            // 12000 at position 7000 ms give index 1; before the
                                            // first timecode the value stays -1 and no page change
                                            // happens.
                                            if (mediaPlayerController.getCurrentPosition() >= image.timecode) {
                                                imageToDisplay = i;
                                            }
                                        }

                                        i++;
                                    }

                                    // Page changes must run on the UI thread; the field
                                    // imageToDisplay carries the chosen index there.
                                    getActivity().runOnUiThread(() -> {
                                        try {
                                            if (imageToDisplay != -1 &&
                                                    imageToDisplay != mViewPager.getCurrentItem() &&
                                                    !imageIsChanging) {

                                                imageIsChanging = true;

                                                //look again
                                                if (imageToDisplay != -1 && imageToDisplay != mViewPager.getCurrentItem()) {
                                                    mViewPager.setCurrentItem(imageToDisplay);
                                                }

                                                imageIsChanging = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            imageIsChanging = false;
                                        }
                                    });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Integer division gives a 333 ms pause between checks.
                    Thread.sleep(1000 / 3);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
