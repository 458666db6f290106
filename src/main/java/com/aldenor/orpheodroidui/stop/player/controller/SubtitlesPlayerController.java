package com.aldenor.orpheodroidui.stop.player.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Base of the players that show SRT subtitles: reads the file, then follows the position and tells
 * the subtitles listener the cue shown whenever it changes, on the main thread.
 */
abstract class SubtitlesPlayerController implements IMediaPlayerController {

    /**
     * A cue change shows at most about 100 ms late.
     */
    private static final long SUBTITLES_PERIOD_MS = 100;

    protected boolean released = false;

    /**
     * The main looper makes the updater, and so the listener, run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SrtSubtitles subtitles;
    private String currentCue;
    private SubtitlesListener subtitlesListener;

    private final Runnable subtitlesUpdater = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            String cue = subtitles.cueAt(getCurrentPosition());
            // The listener is told only of a change, including the change to null between cues.
            if (cue == null ? currentCue != null : !cue.equals(currentCue)) {
                currentCue = cue;
                if (subtitlesListener != null) {
                    subtitlesListener.onSubtitlesChanged(cue);
                }
            }
            // The updater posts itself again until released or until stopFollowingSubtitles
            // removes it.
            handler.postDelayed(this, SUBTITLES_PERIOD_MS);
        }
    };

    /** Reads the subtitles file; without one, or when it can't be read, there are no subtitles. */
    protected void readSubtitles(File subtitlesSrt) {
        // Cleared first so that a file that fails or is absent doesn't leave the previous
        // subtitles.
        subtitles = null;
        if (subtitlesSrt != null) {
            try {
                subtitles = new SrtSubtitles(subtitlesSrt);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Can't read the subtitles " + subtitlesSrt, e);
            }
        }
    }

    /** Starts following the position, when there are subtitles. */
    protected void followSubtitles() {
        if (subtitles != null) {
            handler.post(subtitlesUpdater);
        }
    }

    protected void stopFollowingSubtitles() {
        handler.removeCallbacks(subtitlesUpdater);
    }

    @Override
    public void setSubtitlesListener(SubtitlesListener listener) {
        this.subtitlesListener = listener;
    }
}
