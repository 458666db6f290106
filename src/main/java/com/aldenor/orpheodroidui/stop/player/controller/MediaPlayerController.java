/*
 * Wraps Android's MediaPlayer in the controller interface, with the base class supplying the
 * `released` flag and subtitle following. `setDataSource` sets the source and reads the subtitles.
 * `prepare` starts an asynchronous preparation whose callback marks the controller prepared,
 * applies any language chosen earlier, tells the caller and starts following subtitles. The
 * surface is attached and detached through the SurfaceHolder callbacks, so the video follows the
 * surface's life. Every player call is gated on `prepared` and `released`, because MediaPlayer
 * errors on calls made in the wrong state.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays a media file or stream with Android's MediaPlayer, on the given surface when there is one,
 * and follows the position to show the SRT subtitles.
 */
public class MediaPlayerController extends SubtitlesPlayerController implements SurfaceHolder.Callback {

    private static final String TAG = "MediaPlayerController";

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final SurfaceView surfaceView;

    /**
     * True only when MediaPlayer accepted the source; when `setDataSource` failed, `prepare`
     * returns at once.
     */
    private boolean hasSource = false;
    private boolean prepared = false;
    /**
     * Kept even before preparation, so a language chosen early is applied in the prepared
     * callback.
     */
    private Locale trackLocale;

    private OnCompletionListener completionListener;
    private VideoSizeChangedListener videoSizeChangedListener;

    /** @param surfaceView the surface the video is shown on, or null for audio. */
    public MediaPlayerController(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        mediaPlayer.setOnCompletionListener(mp -> {
            if (!released && completionListener != null) {
                completionListener.onMediaCompletion();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (!released && width > 0 && height > 0 && videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        });
        if (surfaceView != null) {
            // The surface may not exist yet: it is attached once created.
            surfaceView.getHolder().addCallback(this);
            // When the surface already exists, `surfaceCreated` will not fire for it, so it is
            // attached here at once.
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
        }
    }

    @Override
    public void setDataSource(File media, File subtitlesSrt) {
        // A file is played through its absolute path, the same route as a URI string.
        setDataSource(media.getAbsolutePath(), subtitlesSrt);
    }

    @Override
    public void setDataSource(String uri, File subtitlesSrt) {
        try {
            mediaPlayer.setDataSource(uri);
            hasSource = true;
        } catch (IOException e) {
            // On failure `hasSource` stays false, but the subtitles are still read below.
            Log.e(TAG, "Can't read " + uri, e);
        }
        readSubtitles(subtitlesSrt);
    }

    @Override
    public void prepare(OnPreparedListener listener) {
        if (!hasSource) return;
        // The listener is set again on each `prepare`, so a later preparation reports to its own
        // listener.
        mediaPlayer.setOnPreparedListener(mp -> {
            // If the controller was released while preparing, the callback does nothing.
            if (released) return;
            prepared = true;
            if (trackLocale != null) {
                selectTrack(trackLocale);
            }
            if (listener != null) {
                listener.onMediaPlayerPrepared();
            }
            followSubtitles();
        });
        // This returns at once, and the listener above runs when preparation ends.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (prepared && !released) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        // Pausing goes through `isPlaying`, so it is skipped before preparation, after release and
        // when already paused.
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (prepared && !released) {
            mediaPlayer.stop();
            // A stopped MediaPlayer needs another `prepare`; `hasSource` is still true, so
            // `prepare` can be called again.
            prepared = false;
        }
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        prepared = false;
        // Subtitles and the surface callback are detached before the player is released, so
        // neither touches it afterwards.
        stopFollowingSubtitles();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }
        mediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return prepared && !released && mediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return prepared && !released ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared && !released ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(long ms) {
        if (ms >= 0 && prepared && !released) {
            // MediaPlayer takes the position as an int of milliseconds.
            mediaPlayer.seekTo((int) ms);
        }
    }

    @Override
    public void selectTrack(Locale locale) {
        // The locale is stored before the state check, so a call made before preparation takes
        // effect once prepared.
        trackLocale = locale;
        if (!prepared || released) return;
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        // The first audio track whose language matches wins; when none matches, the current track
        // is kept.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    && isLanguage(tracks[i].getLanguage(), locale)) {
                mediaPlayer.selectTrack(i);
                return;
            }
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!released) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!released) {
            // The display is cleared when the surface goes, and `surfaceCreated` sets it again if
            // the surface comes back.
            mediaPlayer.setDisplay(null);
        }
    }

    /** Whether a track's language code (ISO 639-2, or 639-1) is the locale's language. */
    static boolean isLanguage(String trackLanguage, Locale locale) {
        // Both the locale's language code and its three-letter code are tried, case-insensitively:
        // for a French locale, "fr" and "FRA" both match.
        return trackLanguage != null
                && (trackLanguage.equalsIgnoreCase(locale.getLanguage())
                || trackLanguage.equalsIgnoreCase(locale.getISO3Language()));
    }
}
