package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Download priority of an asset. The queue is a stack filled in this order, so the last declared
 * priority is downloaded first: REQUIRED, then IMAGE, APPLICATION, VIDEO, AUDIO and DEFAULT.
 */
public enum AssetPriority {
    /**
     * Declaration order is the download order, reversed; reordering these changes which assets
     * come first.
     */
    DEFAULT,
    AUDIO,
    VIDEO,
    APPLICATION,
    IMAGE,
    REQUIRED
}
