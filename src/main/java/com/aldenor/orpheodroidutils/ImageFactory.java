package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Builds bitmaps from image files.
 */
public class ImageFactory {

    /**
     * @return the decoded image, or null when there is no such file or it cannot be decoded
     */
    public static Bitmap createBitmapFromFilePath(Context context, String path) {
        // Checked first, so a missing path or a folder gives null without a decode attempt. The
        // context is not used.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
