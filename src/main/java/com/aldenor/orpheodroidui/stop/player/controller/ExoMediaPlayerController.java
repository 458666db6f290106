/*
 * Wraps ExoPlayer in the same controller interface as the other players, with the base class
 * supplying the `released` flag and subtitle following. `setDataSource` only stores a MediaItem
 * and reads the subtitles, so `prepare` must come after it or nothing happens. `prepare` hands the
 * item to the player. The listener then marks the controller prepared at the first ready state,
 * tells the prepared listener and starts following subtitles. Until then, and after release,
 * position and duration read 0 and `start` and `seekTo` do nothing.
 */
package com.aldenor.orpheodroidui.stop.player.controller;

import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.Locale;

/**
 * Plays a media file or stream with ExoPlayer on the given surface, and follows the position to
 * show the SRT subtitles.
 */
public class ExoMediaPlayerController extends SubtitlesPlayerController {

    private final ExoPlayer player;

    private MediaItem mediaItem;
    /**
     * Set at the first STATE_READY after a `prepare`, and cleared by `stop` and `release`, which
     * gates `start`, `seekTo` and the position getters.
     */
    private boolean prepared = false;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private VideoSizeChangedListener videoSizeChangedListener;

    public ExoMediaPlayerController(SurfaceView surfaceView) {
        player = new ExoPlayer.Builder(surfaceView.getContext()).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_READY comes back after every seek or rebuffer, so the flag keeps the
                // prepared callback and subtitle following to one per preparation.
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    if (preparedListener != null) {
                        preparedListener.onMediaPlayerPrepared();
                    }
                    // Subtitles are followed only from here, so their position reads come from a
                    // prepared player rather than the 0 returned before.
                    followSubtitles();
                } else if (state == Player.STATE_ENDED && completionListener != null) {
                    completionListener.onMediaCompletion();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // ExoPlayer reports a 0×0 size while the size is unknown, for example for audio
                // only; that size is not passed on.
                if (videoSize.width > 0 && videoSize.height > 0 && videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChanged(videoSize.width, videoSize.height);
                }
            }
        });
    }

    @Override
    public void setDataSource(File media, File subtitlesSrt) {
        mediaItem = MediaItem.fromUri(Uri.fromFile(media));
        readSubtitles(subtitlesSrt);
    }

    @Override
    public void setDataSource(String uri, File subtitlesSrt) {
        mediaItem = MediaItem.fromUri(uri);
        readSubtitles(subtitlesSrt);
    }

    @Override
    public void prepare(OnPreparedListener listener) {
        // With no data source set, this returns before storing the listener, so the listener is
        // never called.
        if (mediaItem == null) return;
        preparedListener = listener;
        player.setMediaItem(mediaItem);
        player.prepare();
    }

    @Override
    public void start() {
        // Before the player is ready, a call here is dropped rather than queued; the caller must
        // call again after the prepared callback.
        if (prepared && !released) {
            player.play();
        }
    }

    @Override
    public void pause() {
        if (!released) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        if (!released) {
            player.stop();
            // After `stop` the player needs another `prepare`, so `start`, `seekTo` and the
            // getters stay inert until the next ready state.
            prepared = false;
        }
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        prepared = false;
        // The subtitle runnable is removed before the player is released, so it does not read the
        // position of a released player.
        stopFollowingSubtitles();
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return prepared && !released ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        // ExoPlayer returns the negative C.TIME_UNSET while the duration is unknown, for example
        // for a live stream; the clamp turns it into 0.
        return prepared && !released ? Math.max(0, player.getDuration()) : 0;
    }

    @Override
    public void seekTo(long ms) {
        if (ms >= 0 && prepared && !released) {
            player.seekTo(ms);
        }
    }

    @Override
    public void selectTrack(Locale locale) {
        if (released) return;
        // The language is a track selection preference, so it can be set before or after
        // preparation and is applied whenever tracks are chosen.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(locale.getLanguage()).build());
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }
}
