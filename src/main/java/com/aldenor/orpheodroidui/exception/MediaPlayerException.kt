package com.aldenor.orpheodroidui.exception

import android.media.MediaPlayer

/**
 * Error reported by a MediaPlayer's error listener, carrying its what/extra codes.
 */
class MediaPlayerException(val mediaPlayer: MediaPlayer, val what: Int, val extra: Int) :
    Exception("MediaPlayer error (what=$what, extra=$extra)")
