package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Download state of an asset.
 */
public enum DLState {
    /**
     * Declared from not yet queued to fully downloaded, with PAUSED between DOWNLOADING and
     * DOWNLOADED.
     */
    INITIAL,
    WAITING_IN_QUEUE,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED
}
