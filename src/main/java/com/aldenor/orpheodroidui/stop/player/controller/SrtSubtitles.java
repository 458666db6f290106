package com.aldenor.orpheodroidui.stop.player.controller;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cues of an SRT subtitles file, each with its start and end time, looked up by position.
 */
class SrtSubtitles {

    /**
     * The ms part may follow a comma or a dot, and spaces may surround the arrow, e.g.
     * "00:01:02,500 --> 00:01:04,000".
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    SrtSubtitles(File srtFile) throws IOException {
        byte[] bytes = new byte[(int) srtFile.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(srtFile))) {
            // The whole file is read at once.
            input.readFully(bytes);
        }
        String content = new String(bytes, StandardCharsets.UTF_8);
        // Cues are separated by blank lines: an index line, a timing line, then the text lines.
        for (String block : content.replace("\r", "").split("\n\\s*\n")) {
            // "\r" is removed before the split, so CRLF files split the same as LF ones.
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMING.matcher(lines[i]);
                // The index line isn't needed. The lines after the timing line are joined with <br
                // />, and a block with no timing line is dropped.
                if (m.find()) {
                    StringBuilder text = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        if (text.length() > 0) text.append("<br />");
                        text.append(lines[j].trim());
                    }
                    times.add(new long[]{toMs(m, 1), toMs(m, 5)});
                    texts.add(text.toString());
                    break;
                }
            }
        }
    }

    /** The text of the cue shown at the position, or null between cues. */
    String cueAt(long positionMs) {
        for (int i = 0; i < times.size(); i++) {
            // The start is inclusive and the end exclusive. The first matching cue in file order
            // wins.
            if (positionMs >= times.get(i)[0] && positionMs < times.get(i)[1]) {
                return texts.get(i);
            }
        }
        return null;
    }

    private static long toMs(Matcher m, int group) {
        // E.g. 01:02:03,456 → 3600000 + 120000 + 3000 + 456 = 3723456 ms.
        return Long.parseLong(m.group(group)) * 3600000L
                + Long.parseLong(m.group(group + 1)) * 60000L
                + Long.parseLong(m.group(group + 2)) * 1000L
                + Long.parseLong(m.group(group + 3));
    }
}
