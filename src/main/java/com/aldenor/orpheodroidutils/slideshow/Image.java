package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;

/**
 * One image of a slideshow: the asset it comes from, its captions, the time in the audio at which
 * it is shown, and its bitmap once loaded.
 */
public class Image {
    /**
     * Id of the asset the image comes from.
     */
    public String id;

    /**
     * Uri of the image source.
     */
    public String uri;

    /**
     * Position in the audio, in ms, at which the image is shown; -1 for none.
     */
    public long timecode = -1;

    /**
     * The decoded image, or null while it is not loaded.
     */
    public Bitmap bitmap;

    /**
     * Captions shown with the image; each is null until set.
     */
    public String description;
    public String title;
    public String legend;
    public String copyright;
}
