package com.aldenor.orpheodroidutils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public class IO {

    /**
     * Writes the text to the file in UTF-8, replacing what it held and creating its missing parent
     * folders.
     *
     * @return true when the whole text was written
     */
    public static boolean writeToFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If it fails, the open below throws and the method
        // returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened with append false, so a shorter text leaves no tail of the old content. Closing
        // the writer flushes it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            // A null text writes an empty file.
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            Log.e("IO", "Cannot write " + path, e);
            return false;
        }
    }
}
