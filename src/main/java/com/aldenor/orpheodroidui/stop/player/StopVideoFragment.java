/*
 * Plays a stop's video inside the stop screen, either from a downloaded file or from a YouTube
 * link, with optional subtitles and a link to a description page. onViewCreated reads the stop's
 * properties and builds the on-screen controls through initPlayer. When the drawing surface
 * appears, surfaceCreated downloads the stop's assets and records the local video path, then
 * launchThePlayerIfNeeded creates a fresh player backend and playVideo prepares and starts it. The
 * lifecycle callbacks share the playback position and the playing flag, so a stop or a recreation
 * releases the backend and the next start resumes where playback left off. Player callbacks resize
 * the surface to the video and show subtitle text.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;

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
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.OrpheoTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.IOrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.html.StopHTMLFragment;
import com.aldenor.orpheodroidui.stop.player.controller.ExoMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;
import com.aldenor.orpheodroidui.stop.player.controller.MediaPlayerController;
import com.aldenor.orpheodroidutils.IO;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.MissingResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopVideoFragment extends StopPlayerFragment
        implements SurfaceHolder.Callback, IMediaPlayerController.SubtitlesListener, IMediaPlayerController.VideoSizeChangedListener {

    //Logger
    private Logger LOG = LoggerFactory.getLogger(StopVideoFragment.class);

    /**
     * Set from the "youtube_url" property and used only when no local video file path is known.
     */
    private String mYoutubeURL;
    /**
     * Absolute path of the downloaded video file, filled in by the asset download in
     * surfaceCreated; while it stays null the player falls back to the YouTube link.
     */
    private String mVideoFilePath;

    /**
     * Position passed to seekTo once the video is prepared; it stays -1 until a position is read
     * from the backend or restored from saved state.
     */
    private long mPreviousPosition = -1;
    /**
     * Starts true so that a first preparation begins playback; onPause stores the backend's state
     * here, so a video the user had paused stays paused after resuming.
     */
    private boolean isPlaying = true;

    private ImageView mBackground;
    private ProgressBar mProgressBar;
    private RelativeLayout mLayout;
    private OrpheoTextView txtSubtitles;

    /**
     * Raw subtitle text from the "video_srt" property, written to a file before each launch.
     */
    private String srt;

    private SurfaceView mSurfaceView;
    /**
     * Created in onViewCreated and used both for the theme background image and for resolving
     * downloaded video sources.
     */
    private IDataPersistence dataPersistence;

    public StopVideoFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState stored; a missing key keeps the field's starting
        // value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition"))
                this.mPreviousPosition = savedInstanceState.getLong("PreviousPosition");
            if (savedInstanceState.containsKey("IsPlaying"))
                this.isPlaying = savedInstanceState.getBoolean("IsPlaying");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_video, container, false);

        mLayout = view.findViewById(R.id.stop_video_root_layout);
        mBackground = view.findViewById(R.id.stop_video_background_imageview);
        mProgressBar = view.findViewById(R.id.stop_video_progressbar);
        txtSubtitles = view.findViewById(R.id.stop_video_subtitles);
        mSurfaceView = view.findViewById(R.id.stop_video_surface);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // White is the fallback when the theme defines no video background color.
        mLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_player_video_bg_color", Color.WHITE));
        txtSubtitles.setTextSize(FontSize.H5);

        dataPersistence = new DataFilesPersistence(view.getContext());

        // The background image is looked up asynchronously by asset URI; a source that can't be
        // found leaves the image view untouched.
        if (ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null) return;
                    Picasso
                            .get()
                            .load(new File(source.getFilePath()))
                            .into(mBackground);
                }
            });
        }


        // Any of three property names fills the description, so when several are present the last
        // one in the list wins; names that match nothing are ignored.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("description") ||
                        property.getName().equalsIgnoreCase("poi_description") ||
                        property.getName().equalsIgnoreCase("video_description")) {
                    mDescription = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("youtube_url")) {
                    mYoutubeURL = property.getProperty();
                } else if (property.getName().equalsIgnoreCase("video_srt_font_size")) {
                    try {
                        int size = Integer.parseInt(property.getProperty());
                        // The value is read in scaled pixels, so "18" gives 18sp text and
                        // overrides the default H5 size set above.
                        txtSubtitles.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    } catch (NumberFormatException e) {
                        // A non-numeric value keeps the default size.
                    }
                } else if(property.getName().equalsIgnoreCase("video_srt")){
                    this.srt = property.getProperty();
                }
            }
        }

        // Must run before onStart, which calls launchThePlayerIfNeeded and needs the media
        // controller created here.
        initPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the controls only once they exist; every other key goes to the
        // parent class.
        if (keyCode == KeyEvent.KEYCODE_MENU && mediaController != null) {
            if (mediaController.isShowing())
                hideMediaController();
            else
                showMediaController();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If reading the position from a missing or released backend throws, the catch keeps the
        // last recorded position.
        try {
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putLong("PreviousPosition", mPreviousPosition);
        outState.putBoolean("IsPlaying", isPlaying);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen awake only while the stop is visible; onStop clears the flag.
        mLayout.setKeepScreenOn(true);
        // A new backend is built on every start, because onStop releases the previous one.
        launchThePlayerIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLayout.setKeepScreenOn(false);
        if (mediaPlayerController != null) {
            // The position is read before release so that the next launch can seek back to it.
            mPreviousPosition = mediaPlayerController.getCurrentPosition();
            mediaPlayerController.release();
            mediaPlayerController = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the controller's child views and the reference to it lets them be collected
        // along with the fragment.
        if (mediaController != null) {
            mediaController.removeAllViews();
            mediaController = null;
        }
    }

    @Override
    public void onPause() {
        if (mediaPlayerController != null) {
            // Recorded before pausing; reading it after pause would always give false.
            isPlaying = mediaPlayerController.isPlaying();
            mediaPlayerController.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the video stop as the current screen, using the same string for the screen name
        // and the class.
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(getContext());
        fba.setCurrentScreen(getActivity(),
                getResources().getString(R.string.analytics_screen_poi_video),
                getResources().getString(R.string.analytics_screen_poi_video));
    }

    @Override
    public void clear() {
        // Once the backend is gone, a further call does nothing.
        if (mediaPlayerController == null) return;
        mediaPlayerController.stop();
        mediaPlayerController.release();
        mediaPlayerController = null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onSubtitlesChanged(String subtitles) {
        if (subtitles != null) {
            // Subtitle cues may carry HTML markup, which is turned into styled text here.
            Spanned spanned = Html.fromHtml(subtitles);
            SpannableStringBuilder str = (SpannableStringBuilder) spanned;
            // Alpha 204 of 255 is about 80% opaque black, painted behind the whole cue so the text
            // stays readable over bright frames.
            str.setSpan(new BackgroundColorSpan(Color.argb(204, 0, 0, 0)), 0, str.length(), 0);
            txtSubtitles.setText(str);
            txtSubtitles.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the subtitle view's space in the layout while no
            // cue is shown.
            txtSubtitles.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // Without an action bar, nothing is subtracted from the screen height.
        IOrpheoActionBar oa = getOrpheoActionBar();
        int actionBarHeight = 0;
        if (oa != null) {
            actionBarHeight = oa.getActionBar().getHeight();
        }

        // For example, a 1280x720 video gives 1.78.
        float videoProportion = (float) videoWidth / (float) videoHeight;

        // 1. To have the MediaController displayed correctly,
        //     Check if the TitleBar is set to hide when the MediaController is displayed
        int heightToRemove = 0;
        // When the title bar stays visible with the controls, its height is subtracted from the
        // usable height below; otherwise the multiplier of 0 keeps the full screen height.
        if (!getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
            heightToRemove = 1;
        }

        // 2. Get the current screen size
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);

        int screenWidth = point.x;
        // For example, a 1920x1080 screen with a 168 px action bar kept visible leaves 912 px of
        // height and a proportion of about 2.11.
        int screenHeight = point.y - (actionBarHeight * heightToRemove);

        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        int widthToFit, heightToFit;

        // 3.1. Check the video scaling type (default is "fit", else is "fill")
        String videoScalingType = TourMLManager.getInstance().getProperty(mStop, "video_scaling_type");
        boolean isFitScaling = true;
        // "fill" takes effect only when the video is not wider than the screen; a wider video is
        // always fitted to the screen width.
        if (videoScalingType != null && videoScalingType.equalsIgnoreCase("fill") && videoProportion <= screenProportion) {
            isFitScaling = false;
        }

        // 3.2. Depending on the scaling type, fit or overtake the TitleBar (withe or without overlap)
        if ((videoProportion > screenProportion && isFitScaling) || (videoProportion <= screenProportion && !isFitScaling)) {
            // The videoSurface will be the width of the screen
            widthToFit = screenWidth;
            // Width-first sizing is used for a wide video in fit mode and for a narrow video in
            // fill mode. With the numbers above, fill gives 1920 wide and 1920 / 1.78 = 1080 high,
            // which is taller than the 912 px area, so the surface overflows it.
            heightToFit = (int) ((float) widthToFit / videoProportion);
        } else {
            // The videoSurface will be the height of the screen
            heightToFit = screenHeight;
            // Height-first sizing: in fit mode the 1.78 video on the 912 px area becomes 1621 x
            // 912, leaving bars at the sides.
            widthToFit = (int) (heightToFit * videoProportion);
        }

        // 3.3. Resize the surface view
        lp.width = widthToFit;
        lp.height = heightToFit;

        // Final copies let the layout listener below read the sizes after this method has
        // returned.
        final ViewGroup.LayoutParams lpSurfaceView = lp;
        final int finalScreenHeight = screenHeight;
        mSurfaceView.setLayoutParams(lp);

        // 4.1. Move the Top to the front
        mSurfaceView.bringToFront();
        // Later bringToFront calls end up on top, so the controls sit above the subtitles and both
        // sit above the video.
        txtSubtitles.bringToFront();
        mediaController.bringToFront();
        // 4.2. Move the media controller to the right place if we overlap this one
        // The controller's height is not known until it has been laid out, so the subtitle margin
        // is computed from a layout callback instead of here.
        mediaController.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A zero height means the controller hasn't been measured yet; the listener stays
                // registered and waits for the next layout pass.
                if (mediaController.getHeight() == 0) return;
                // Removed after the first measured pass, so the margin is computed once per size
                // change.
                mediaController.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // This will be zero if they are no overlap down side
                int overlapDownSide = 0;
                // diff is the empty band below a vertically centred surface; it is negative when
                // the surface is taller than the area.
                int diff = (finalScreenHeight - lpSurfaceView.height) / 2;
                // For example, a 150 px controller over the fitted 912 px surface (diff 0) gives a
                // 150 px margin. Over the filled 1080 px surface (diff -84) it gives 234, lifting
                // the subtitles clear of the controls.
                if (diff < mediaController.getHeight()) overlapDownSide = mediaController.getHeight() - diff;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtSubtitles.getLayoutParams();
                lp.setMargins(0, 0, 0, overlapDownSide);
                txtSubtitles.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LOG.debug("Surface created");
        // Without asset references nothing is downloaded, and only a YouTube link can play.
        if (mStop.getAssetRefList() != null) {
            DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset asset) {
                    // Only the asset used as "video_media" counts, and only the first of its
                    // sources is taken.
                    if (!asset.getAssetRef().getUsage().equals("video_media")) return;
                    if (asset.getAsset().getSourceList() == null) return;

                    Source source = asset.getAsset().getSourceList().get(0);

                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            // The path is stored first so that the launch below, or a later
                            // onStart, plays the local file.
                            mVideoFilePath = sourceDB.getFilePath();

                            // Launch the player on the main thread, while the stop is started:
                            // after onStop, onStart launches it again. Once the stop is left
                            // there is no activity to post to.
                            Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(() -> {
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) launchThePlayerIfNeeded();
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int heigth) {
        LOG.debug("Surface CHANGED");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LOG.debug("Surface DESTROYED");
    }

    private void launchThePlayerIfNeeded() {
        // Any earlier backend is released before it is replaced, so each call leaves one live
        // backend.
        if (mediaPlayerController != null) {
            mediaPlayerController.release();
        }
        // Relies on initPlayer having already created mediaController.
        mediaController.setMediaPlayer(this);

        // Choose which video backend, Android native or Exo
        if (getResources().getBoolean(R.bool.player_use_new_media_player)) {
            // The resource flag chooses the backend; both draw into the same surface and are used
            // afterwards through the same interface.
            mediaPlayerController = new ExoMediaPlayerController(mSurfaceView);
        } else {
            mediaPlayerController = new MediaPlayerController(mSurfaceView);
        }

        mediaPlayerController.setSubtitlesListener(this);


        // A local file takes precedence over the YouTube link; with neither, the backend is
        // created but given no source.
        if (mVideoFilePath != null) {
            File srtFile = null;
            if(this.srt != null && !this.srt.isEmpty()){
                // The subtitle file is rewritten on every launch under the app's external files
                // directory, one file per stop id, such as assets/<id>.srt.
                String path = getActivity().getExternalFilesDir(null).getAbsolutePath()+"/assets/"+mStop.getId()+".srt";
                srtFile = new File(path);
                IO.writeToFile(srtFile.getAbsolutePath(), this.srt);
            }
            // A null subtitle file means the video plays without subtitles.
            mediaPlayerController.setDataSource(new File(mVideoFilePath), srtFile);
            playVideo();
        } else if (mYoutubeURL != null) {
            String youtubeURL = mYoutubeURL;
            youtubeURL = youtubeURL.replace("https://youtu.be/", "");
            youtubeURL = youtubeURL.replace("https://www.youtube.com/watch?v=", "");

            YouTubeExtractor youTubeExtractor = new YouTubeExtractor(youtubeURL);
            youTubeExtractor.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
                @Override
                public void onSuccess(YouTubeExtractor.YouTubeExtractorResult youTubeExtractorResult) {
                    LOG.debug("YouTubeExtractor: SUCCESS");

                    // Any failure while handing the stream to the backend closes the activity, as
                    // an extraction failure does below.
                    try {
                        String videoUri = youTubeExtractorResult.getVideoUri().toString();
                        mediaPlayerController.setDataSource(videoUri, null);
                        mProgressBar.setVisibility(View.GONE);
                        // Both spinners are hidden as soon as a stream is found, before
                        // preparation finishes.
                        mediaController.getProgressBar().setVisibility(View.GONE);
                        playVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishActivity();
                    }
                }

                @Override
                public void onFailure(Error e) {
                    LOG.debug("YouTubeExtractor: ERROR IN SURFACE CREATION ");
                    finishActivity();
                }
            });
        }
    }


    private void initPlayer() {

        // Get MediaController
        try {
            // The controller class is named in a string resource, so a resource variant can
            // substitute a subclass that has a Context constructor.
            mediaController = (MediaController) Class.forName(getResources().getString(R.string.class_mediacontroller)).getConstructor(Context.class).newInstance(getContext());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | java.lang.InstantiationException e) {
            e.printStackTrace();
        } finally {
            // The finally block falls back to the stock controller whenever no instance was
            // assigned.
            if (mediaController == null)
                mediaController = new MediaController(getContext());   // Default MediaController
        }

        // Manage visibility options
        IOrpheoActionBar oa = getOrpheoActionBar();
        if (oa != null) {
            // When the flag is set, the controller gets the action bar and hide-on-scroll is
            // enabled; when it is clear, hide-on-scroll is turned off.
            if (getResources().getBoolean(R.bool.player_video_hide_title_bar_with_mediacontroller)) {
                mediaController.setActionBar(oa.getActionBar());
                try {
                    oa.getActionBar().setHideOnContentScrollEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                oa.getActionBar().setHideOnContentScrollEnabled(false);
            }
        }
        // Tapping anywhere on the root layout toggles the controls.
        mLayout.setOnClickListener(v -> {
            if (mediaController != null) {
                if (!mediaController.isShowing())
                    showMediaController();
                else
                    hideMediaController();
            }
        });

        mediaController.setAnchorView(mLayout);

        // Set position
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mediaController.getLayoutParams());
        // Copies the controller's existing size and pins it to the bottom of its parent.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mediaController.setLayoutParams(lp);

        // Set audio description button
        mediaController.setDescriptionListener(v -> onAudioDescriptionClicked());

        // Listen to the surface lifecycle
        mSurfaceView.getHolder().addCallback(this);
        // The controls start hidden until the user taps or presses the menu key.
        hideMediaController();
    }


    private void playVideo() {
        // Start video when the MediaPlayer is ready
        mediaPlayerController.prepare(() -> {
            // The video is prepared
            mProgressBar.setVisibility(View.GONE);
            // A video that was paused before a stop or recreation is prepared and positioned but
            // not started.
            if (isPlaying) {
                mediaPlayerController.start();
            }
            // Restores the saved position after start; before any position has been recorded the
            // value is -1.
            mediaPlayerController.seekTo(mPreviousPosition);

            if (mediaController != null) {
                mediaController.getProgressBar().setVisibility(View.GONE);
                mediaController.setEnabled(true);
                mediaController.updateStates();
            }

            checkSync();
        });

        // Select the track matching the app language
        try {
            // Picks the track matching the application's language, so a language code "fr" gives a
            // French Locale; a MissingResourceException leaves the backend's default track.
            Locale locale = new Locale(((OrpheoApplication) getActivity().getApplication()).getLanguage().getLang());
            mediaPlayerController.selectTrack(locale);
        } catch (MissingResourceException ex) {
            ex.printStackTrace();
        }

        // Size and completion events are routed to this fragment and its parent, which reacts to
        // completion.
        mediaPlayerController.setOnVideoSizeChanged(this);
        mediaPlayerController.setOnCompletionListener(this);
    }

    private IOrpheoActionBar getOrpheoActionBar() {
        // Returns null when there is no activity listener or it has no action bar; callers check
        // for null.
        if (stopActivityListener != null && stopActivityListener.getOrpheoActionBar() != null) {
            return stopActivityListener.getOrpheoActionBar();
        }
        return null;
    }

    @Override
    public int preferredScreenOrientation() {
        // Asks for landscape, either way up, as the user's rotation setting allows.
        return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    protected void onAudioDescriptionClicked() {
        // Without a description there is nothing to open, so the click is ignored and playback
        // continues.
        if (!this.hasDescription()) {
            return;
        }
        // Playback is paused before the description page opens over it.
        mediaPlayerController.pause();

        // Whether the transcription page is accessible is a theme switch, passed along as an
        // extra.
        boolean hasAccessibility = ThemeManager.getInstance().isProperty("theme_player_enable_transcription_accessibility");

        Bundle params = new Bundle();
        params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
        params.putString(getResources().getString(R.string.analytics_parameter_poi_title), mStop.getGATitle());
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(getContext());
        fba.logEvent(getResources().getString(R.string.analytics_event_select_audiodescription), params);


        // Opens the same stop as an HTML page showing the description text and the stop title.
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mStop, "Poi HTML");
        intent.putExtra(StopHTMLFragment.ARG_ENABLE_ACCESSIBILITY, hasAccessibility);
        intent.putExtra(StopHTMLFragment.ARG_HTML, mDescription);
        intent.putExtra(StopHTMLFragment.ARG_TITLE, mStop.getTitle());

        startActivity(intent);
    }

}
