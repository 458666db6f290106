package com.aldenor.orpheodroidui.stop.player.controller;

import java.io.File;
import java.util.Locale;

/**
 * A media player back-end driven by the player stops; every callback arrives on the main thread.
 */
public interface IMediaPlayerController {

    /**
     * A null subtitles file means there are no subtitles.
     */
    void setDataSource(File media, File subtitlesSrt);

    void setDataSource(String uri, File subtitlesSrt);

    /** Prepares asynchronously and calls the listener once the media is ready. */
    void prepare(OnPreparedListener listener);

    void start();

    void pause();

    void stop();

    /**
     * A second call does nothing.
     */
    void release();

    boolean isPlaying();

    /** Position in ms. */
    long getCurrentPosition();

    /** Duration in ms. */
    long getDuration();

    /** Seeks to the position in ms; a negative position is ignored. */
    void seekTo(long ms);

    /** Selects the audio track of the locale's language, once prepared. */
    void selectTrack(Locale locale);

    /**
     * A null listener stops the notifications; every caller of a listener checks for null first.
     */
    void setOnCompletionListener(OnCompletionListener listener);

    void setSubtitlesListener(SubtitlesListener listener);

    void setOnVideoSizeChanged(VideoSizeChangedListener listener);

    interface OnPreparedListener {
        void onMediaPlayerPrepared();
    }

    interface OnCompletionListener {
        void onMediaCompletion();
    }

    interface SubtitlesListener {
        /** The current cue's text (HTML), or null between cues. */
        void onSubtitlesChanged(String subtitles);
    }

    interface VideoSizeChangedListener {
        void onVideoSizeChanged(int videoWidth, int videoHeight);
    }
}
