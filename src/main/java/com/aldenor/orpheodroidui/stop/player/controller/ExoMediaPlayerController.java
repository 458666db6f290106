package com.aldenor.orpheodroidui.stop.player.controller;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays a media file or stream with ExoPlayer on the given surface, and follows the position to
 * show the SRT subtitles.
 */
public class ExoMediaPlayerController implements IMediaPlayerController {

    private static final String TAG = "ExoMediaPlayerController";
    private static final long SUBTITLES_PERIOD_MS = 100;

    private final ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaItem mediaItem;
    private boolean prepared = false;
    private boolean released = false;

    private SrtSubtitles subtitles;
    private String currentCue;
    private OnPreparedListener preparedListener;
    private SubtitlesListener subtitlesListener;
    private OnCompletionListener completionListener;
    private VideoSizeChangedListener videoSizeChangedListener;

    private final Runnable subtitlesUpdater = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            String cue = subtitles.cueAt(getCurrentPosition());
            if (cue == null ? currentCue != null : !cue.equals(currentCue)) {
                currentCue = cue;
                if (subtitlesListener != null) {
                    subtitlesListener.onSubtitlesChanged(cue);
                }
            }
            handler.postDelayed(this, SUBTITLES_PERIOD_MS);
        }
    };

    public ExoMediaPlayerController(SurfaceView surfaceView) {
        player = new ExoPlayer.Builder(surfaceView.getContext()).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    if (preparedListener != null) {
                        preparedListener.onMediaPlayerPrepared();
                    }
                    if (subtitles != null) {
                        handler.post(subtitlesUpdater);
                    }
                } else if (state == Player.STATE_ENDED && completionListener != null) {
                    completionListener.onMediaCompletion();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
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

    private void readSubtitles(File subtitlesSrt) {
        subtitles = null;
        if (subtitlesSrt != null) {
            try {
                subtitles = new SrtSubtitles(subtitlesSrt);
            } catch (IOException e) {
                Log.e(TAG, "Can't read the subtitles " + subtitlesSrt, e);
            }
        }
    }

    @Override
    public void prepare(OnPreparedListener listener) {
        if (mediaItem == null) return;
        preparedListener = listener;
        player.setMediaItem(mediaItem);
        player.prepare();
    }

    @Override
    public void start() {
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
            prepared = false;
        }
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        prepared = false;
        handler.removeCallbacks(subtitlesUpdater);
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
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(locale.getLanguage()).build());
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener listener) {
        this.subtitlesListener = listener;
    }

    @Override
    public void setOnVideoSizeChanged(VideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }
}
