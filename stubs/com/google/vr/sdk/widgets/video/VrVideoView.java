/* Stand-in for Google VR's 360° video widget (com.google.vr:sdk-videowidget, served by no registry
 * here; the real widget renders with OpenGL and the motion sensors): only what this app calls. It
 * draws nothing; it plays the video's media with Android's MediaPlayer. */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * A view that loads a 360° video, plays it from the time it has loaded unless paused, and tells
 * its {@link VrVideoEventListener} of load, click and completion.
 */
public class VrVideoView extends FrameLayout {

    /** How the video is laid out: its format and its mono or stereo type. */
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean loaded = false;
    private boolean paused = false;
    private VrVideoEventListener eventListener;

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (eventListener != null) {
                eventListener.onClick();
            }
        });
    }

    public void setEventListener(VrVideoEventListener listener) {
        this.eventListener = listener;
    }

    public void setInfoButtonEnabled(boolean enabled) { }

    public void setFullscreenButtonEnabled(boolean enabled) { }

    public void setStereoModeButtonEnabled(boolean enabled) { }

    /** Starts loading the video; the listener hears onLoadSuccess or onLoadError on the main thread. */
    public void loadVideo(Uri uri, Options options) throws IOException {
        mainHandler.post(() -> {
            releasePlayer();
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                loaded = true;
                if (!paused) {
                    mp.start();
                }
                if (eventListener != null) {
                    eventListener.onLoadSuccess();
                }
            });
            player.setOnCompletionListener(mp -> {
                if (eventListener != null) {
                    eventListener.onCompletion();
                }
            });
            try {
                player.setDataSource(getContext(), uri);
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                if (eventListener != null) {
                    eventListener.onLoadError(e.getMessage());
                }
            }
        });
    }

    public void playVideo() {
        paused = false;
        if (loaded) {
            player.start();
        }
    }

    public void pauseVideo() {
        paused = true;
        if (loaded && player.isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(long positionMs) {
        if (loaded) {
            player.seekTo((int) positionMs);
        }
    }

    public long getDuration() {
        return loaded ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return loaded ? player.getCurrentPosition() : 0;
    }

    public void resumeRendering() { }

    /** Frees the player; the view can't play afterwards. */
    public void shutdown() {
        mainHandler.post(this::releasePlayer);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loaded = false;
    }
}
