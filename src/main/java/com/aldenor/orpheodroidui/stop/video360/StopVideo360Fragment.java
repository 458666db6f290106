/*
 * Plays a stop's 360 video in a VrVideoView through a VrMediaPlayerController, with a media
 * controller overlay toggled by taps. onViewCreated sets the orientation, builds player and
 * controller, then downloads the stop's assets; when the video_media asset is persisted, its local
 * file and options from the stop's properties go to a VideoLoaderTask that sets the data source
 * off the UI thread and starts playback unless paused. Position and paused state are saved in
 * onSaveInstanceState and applied at the end of onViewCreated. onDestroyView releases the player
 * and cancels a pending load, and the audio description action opens the same stop as an HTML
 * page.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.StopPlayerFragment;
import com.aldenor.orpheodroidui.stop.player.controller.VrMediaPlayerController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StopVideo360Fragment extends StopPlayerFragment {

    /**
     * Bundle keys for the saved playback state.
     */
    private final static String STATE_PROGRESS_TIME = "progressTime";
    private final static String STATE_VIDEO_DURATION = "videoDuration";
    private final static String STATE_IS_PAUSED = "isPaused";

    /**
     * At most one load is kept: a new load cancels the previous task before replacing it.
     */
    private VideoLoaderTask backgroundVideoLoaderTask;
    /**
     * One options object reused for every load; each load overwrites its input format and type
     * before handing it to the task.
     */
    private VrVideoView.Options videoOptions = new VrVideoView.Options();
    private IDataPersistence dataPersistence;

    /**
     * Playback intent shared by the loader task and the prepare callback: while true neither
     * starts the player.
     */
    private boolean isPaused = false;

    /** Sets the video source in a background thread and starts playback, unless paused */
    class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... args) {
            // A null URI or path leaves the player without a source; the task still reports true.
            if(args[0].first == null || args[0].first.getPath() == null)
                return true;
            // The VR controller takes the URI with the options; any other controller gets a File
            // built from the path and no options.
            if(mediaPlayerController instanceof VrMediaPlayerController)
                ((VrMediaPlayerController)mediaPlayerController).setDataSource(args[0].first, args[0].second);
            else
                mediaPlayerController.setDataSource(new File(args[0].first.getPath()), null);
            // Read on the background thread, so a pause restored in onViewCreated before the load
            // finishes keeps the video stopped.
            if(!isPaused)
                mediaPlayerController.start();
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stop_video_360, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle inState) {
        super.onViewCreated(rootView, inState);
        // Orientation is requested before the player is built, ahead of the asset download.
        initScreenOrientation();
        initMediaController();

        dataPersistence = new DataFilesPersistence(rootView.getContext());

        // load VR video
        DownloadManager.getInstance().downloadStopAssets(rootView.getContext(), mTour,mStop,dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                // Only the asset used as video_media is played; every other downloaded asset is
                // ignored.
                if(!downloadAsset.getAssetRef().getUsage().equals("video_media")){
                    return;
                }
                if(downloadAsset.getAsset().getSourceList() == null){
                    return;
                }
                // Only the first source of the asset is used.
                Source source = downloadAsset.getAsset().getSourceList().get(0);

                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        // Once the view is destroyed its player is released: nothing to load.
                        if (getView() == null) return;
                        // Start loading the video.
                        Uri uri = Uri.parse(sourceDB.getFilePath());
                        videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
                        final String videoFormat = TourMLManager.getInstance().getProperty(mStop, "video_360_format");
                        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
                        // Lower-casing makes the match case-insensitive: "Top/Bottom" contains
                        // "top" and selects stereo over-under, while "Side by side" or no property
                        // keeps mono.
                        if (videoFormat != null && videoFormat.toLowerCase().contains("top"))
                            videoOptions.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;

                        // Cancel any previous loading task.
                        if (backgroundVideoLoaderTask != null) {
                            // cancel(true) also interrupts a task already running, so an older
                            // source cannot be set after the newer one.
                            backgroundVideoLoaderTask.cancel(true);
                        }

                        backgroundVideoLoaderTask = new VideoLoaderTask();
                        backgroundVideoLoaderTask.execute(Pair.create(uri, videoOptions));
                    }
                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(this.getClass().getSimpleName(), "Error message: "+t.getMessage());
                        Log.e(this.getClass().getSimpleName(), "Error cause : "+t.getCause());
                    }
                });
            }
        });

        // Restoring seeks to the saved position, then pauses if the video was paused when the
        // state was saved.
        if(inState != null){
            long progressTime = inState.getLong(STATE_PROGRESS_TIME);
            mediaPlayerController.seekTo(progressTime);

            // Set before the download callback fires, so both the loader task and the prepare
            // callback honour the restored pause.
            isPaused = inState.getBoolean(STATE_IS_PAUSED);

            if(isPaused)
                mediaPlayerController.pause();
        }
    }

    private void initMediaController() {

        // A second initialisation releases the previous player before building a new one.
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
        }

        // Initialize the VrVideo view and specify the player as a MediaPlayer type.
        VrVideoView videoView = (VrVideoView) getView().findViewById(R.id.video_view);
        videoView.setInfoButtonEnabled(false);
        videoView.setFullscreenButtonEnabled(false);

        final String isVr = TourMLManager.getInstance().getProperty(mStop, "video_360_display_vr");
        // The stereo mode button appears only when video_360_display_vr is exactly "true".
        videoView.setStereoModeButtonEnabled("true".equals(isVr));

        this.mediaPlayerController = new VrMediaPlayerController(videoView);
        this.mediaPlayerController.setOnCompletionListener(this);

        // Create media controller
        try {
            // The controller class is named in a string resource and must be a MediaController
            // with a public constructor taking a Context; any reflection failure falls back to the
            // base MediaController.
            Class<?> classMediaController = Class.forName(getResources().getString(R.string.class_mediacontroller));
            Constructor<?> constructor = classMediaController.getConstructor(Context.class);
            mediaController = (MediaController)constructor.newInstance(getContext());
        } catch (ClassNotFoundException | NoSuchMethodException | java.lang.InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            if (mediaController == null) {
                mediaController = new MediaController(getContext());
            }
        } finally {
            // Also covers a reflective constructor that returned without throwing, so
            // mediaController is never null past this block.
            if (mediaController == null) {
                mediaController = new MediaController(getContext());
            }
        }
        mediaController.setMediaPlayer(this);

        if(this.getActivity() instanceof AppCompatActivity){
            ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();

            // With the resource flag set, the controller gets the action bar so it can hide it
            // along with itself; the hide-on-scroll call is wrapped because the action bar can
            // refuse it.
            if(getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
                mediaController.setActionBar(actionBar);
                try {
                    actionBar.setHideOnContentScrollEnabled(true);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                actionBar.setHideOnContentScrollEnabled(false);
            }
        }

        // Controller show on tap
        if (mediaPlayerController instanceof VrMediaPlayerController) {
            ((VrMediaPlayerController) mediaPlayerController).setOnClickListener(() -> {
                // A tap toggles the overlay: shown controls are hidden, hidden ones are shown.
                if (mediaController == null) {
                    return;
                }
                if (mediaController.isShowing()){
                    hideMediaController();
                }else{
                    showMediaController();
                }
            });
        }

        // The controller is anchored in the video container and pinned to its bottom edge.
        mediaController.setAnchorView((ViewGroup) getView().findViewById(R.id.stop_video_360_container));
        final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(mediaController.getLayoutParams());
        layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mediaController.setLayoutParams(layout);
        mediaController.setDescriptionListener(v -> onAudioDescriptionClicked());

        // The controls start hidden until the user taps the video.
        hideMediaController();

        // Once the player is prepared it starts unless paused, the controller's progress bar is
        // hidden and its controls are enabled and refreshed, then checkSync runs.
        mediaPlayerController.prepare(() -> {
            if(!isPaused)
                mediaPlayerController.start();
            if (mediaController != null) {
                mediaController.getProgressBar().setVisibility(View.GONE);
                mediaController.setEnabled(true);
                mediaController.updateStates();
            }
            checkSync();
        });
    }

    private void initScreenOrientation() {
        String orientation = TourMLManager.getInstance().getProperty(mStop, "video_360_screen_orientation");
        // A missing property or "Landscape", in any case, gives landscape; "Portrait" gives
        // portrait; any other value leaves the current request untouched, matching what the target
        // stop applies before opening this one.
        if(orientation == null || orientation.equalsIgnoreCase("Landscape")){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }else if(orientation.equalsIgnoreCase("Portrait")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Position and duration are read from the player; the duration is also what decides,
        // below, whether its playing state can be trusted.
        savedInstanceState.putLong(STATE_PROGRESS_TIME, mediaPlayerController.getCurrentPosition());
        savedInstanceState.putLong(STATE_VIDEO_DURATION, mediaPlayerController.getDuration());
        // Once the video has loaded, its own state tells whether the user paused it.
        savedInstanceState.putBoolean(STATE_IS_PAUSED, mediaPlayerController.getDuration() > 0 ? !mediaPlayerController.isPlaying() : isPaused);

        // The superclass saves its own state after these keys are written.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void refresh(){
    }

    @Override
    public void clear() {
        // Nothing to do for the moment ...
    }

    @Override
    public void onResume(){
        super.onResume();

        // Rendering of the VR view resumes with the fragment.
        if(mediaPlayerController instanceof  VrMediaPlayerController)
            ((VrMediaPlayerController) mediaPlayerController).getVideoView().resumeRendering();

        // The same string is given as screen name and as screen class.
        FirebaseAnalytics ga = FirebaseAnalytics.getInstance(this.getContext());
        ga.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_poi_video360), getResources().getString(R.string.analytics_screen_poi_video360));
    }

    @Override
    public void onDestroyView() {
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
        }
        if (backgroundVideoLoaderTask != null) {
            backgroundVideoLoaderTask.cancel(true);
        }
        // The player is released, and a pending load cancelled, before the view is torn down, so
        // it does not keep rendering into a detached view.
        super.onDestroyView();
    }

    @Override
    public int preferredScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    protected void onAudioDescriptionClicked(){
        // Without a description the action does nothing and playback keeps going.
        if(!hasDescription()){
            return;
        }
        // The video is paused before the HTML page is opened over it.
        mediaPlayerController.pause();

        // Theme flag passed to the HTML page to enable its accessibility transcription.
        final boolean withTranscription = ThemeManager.getInstance().isProperty(
                "theme_player_enable_transcription_accessibility");

        Bundle params = new Bundle();
        params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
        params.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
        FirebaseAnalytics.getInstance(getContext()).logEvent(
                getResources().getString(R.string.analytics_event_select_audiodescription), params);

        // Reopens this same stop with the "Poi HTML" view, carrying the description text and the
        // stop title as extras.
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi HTML");
        intent.putExtra(StopHTMLFragment.ARG_ENABLE_ACCESSIBILITY, withTranscription);
        intent.putExtra(StopHTMLFragment.ARG_HTML, mDescription);
        intent.putExtra(StopHTMLFragment.ARG_TITLE, mStop.getTitle());
        startActivity(intent);
    }
}
