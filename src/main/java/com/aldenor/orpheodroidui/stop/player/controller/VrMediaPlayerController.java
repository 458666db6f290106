/*
 * Adapts a VrVideoView to the controller interface through the view's event listener. Loading
 * starts in `setDataSource`, while `prepare` only stores the listener that `onLoadSuccess` calls.
 * The `loaded` flag set there decides whether `seekTo` seeks at once or keeps the position for the
 * load. The `playing` flag starts true and is changed by `start`, `pause` and completion. The
 * subtitles file, track selection and the video size listener are ignored.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.net.Uri;
import android.util.Log;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays a 360° video in a VrVideoView; the view plays the video once loaded unless paused, and has
 * neither audio tracks to choose nor subtitles.
 */
public class VrMediaPlayerController implements IMediaPlayerController {

    private static final String TAG = "VrMediaPlayerController";

    private final VrVideoView videoView;

    private boolean loaded = false;
    /**
     * Starts true because the view plays once loaded; `isPlaying` also needs `loaded`, so it stays
     * false until then.
     */
    private boolean playing = true;
    private boolean released = false;
    /**
     * -1 means no seek is waiting; a seek made before the load is stored here.
     */
    private long pendingSeek = -1;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnClickListener clickListener;

    public VrMediaPlayerController(VrVideoView videoView) {
        this.videoView = videoView;
        videoView.setEventListener(new VrVideoEventListener() {
            @Override
            public void onLoadSuccess() {
                loaded = true;
                // A seek asked for before the load is applied here once, and then cleared.
                if (pendingSeek >= 0) {
                    videoView.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                // The listener is read only at this point, so `prepare` must have been called
                // before the load finishes for it to be told.
                if (preparedListener != null) {
                    preparedListener.onMediaPlayerPrepared();
                }
            }

            @Override
            public void onLoadError(String errorMessage) {
                // A load error is only logged: `loaded` stays false and the prepared listener is
                // never called.
                Log.e(TAG, "Can't load the video: " + errorMessage);
            }

            @Override
            public void onClick() {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }

            @Override
            public void onCompletion() {
                // Cleared at the end, so `isPlaying` turns false without a call to `pause`.
                playing = false;
                if (!released && completionListener != null) {
                    completionListener.onMediaCompletion();
                }
            }
        });
    }

    /** Loads the video with its layout options; may be called off the main thread. */
    public void setDataSource(Uri uri, VrVideoView.Options options) {
        try {
            // `loadVideo` can throw IOException, which is logged rather than passed to the caller.
            videoView.loadVideo(uri, options);
        } catch (IOException e) {
            Log.e(TAG, "Can't load " + uri, e);
        }
    }

    /** Listens to taps on the video. */
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public VrVideoView getVideoView() {
        return videoView;
    }

    @Override
    public void setDataSource(File media, File subtitlesSrt) {
        // The subtitles file is not used, and the video loads with default Options.
        setDataSource(Uri.fromFile(media), new VrVideoView.Options());
    }

    @Override
    public void setDataSource(String uri, File subtitlesSrt) {
        setDataSource(Uri.parse(uri), new VrVideoView.Options());
    }

    /** The listener hears when the video has loaded. */
    @Override
    public void prepare(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void start() {
        playing = true;
        videoView.playVideo();
    }

    @Override
    public void pause() {
        playing = false;
        videoView.pauseVideo();
    }

    @Override
    public void stop() {
        // Stopping only pauses, so the position is kept and `start` resumes from it.
        pause();
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        // After `shutdown`, `released` makes `isPlaying` false and silences the completion
        // listener.
        videoView.shutdown();
    }

    @Override
    public boolean isPlaying() {
        return loaded && playing && !released;
    }

    @Override
    public long getCurrentPosition() {
        // The position and duration are read straight from the view, with no `loaded` or
        // `released` check.
        return videoView.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    /** Before the video has loaded, the position is kept and sought once it has. */
    @Override
    public void seekTo(long ms) {
        // Negative positions are ignored, whether or not the video has loaded.
        if (ms < 0) return;
        if (loaded) {
            videoView.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    @Override
    public void selectTrack(Locale locale) { }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener listener) { }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener listener) { }

    /** Told of a tap on the video. */
    public interface OnClickListener {
        void onClick();
    }
}
