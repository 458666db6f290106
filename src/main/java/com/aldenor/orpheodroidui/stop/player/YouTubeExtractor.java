/* Stand-in for extracting a YouTube video's stream address: YouTube can't be reached here, so a
 * video id resolves to the file of that name, <id>.mp4, on the content server. */
package com.aldenor.orpheodroidui.stop.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.server.Server;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;

/**
 * Finds the stream address of a video id and tells the listener on the main thread.
 */
public class YouTubeExtractor {

    private final String videoId;

    public YouTubeExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void startExtracting(YouTubeExtractorListener listener) {
        Server server = ServerManager.getInstance().getCheckedServer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (server == null) {
                listener.onFailure(new Error("No content server"));
            } else {
                listener.onSuccess(new YouTubeExtractorResult(Uri.parse(server.getUri() + videoId + ".mp4")));
            }
        });
    }

    /** Told of the stream address, or of the failure to find one. */
    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    /** The stream address found. */
    public static class YouTubeExtractorResult {
        private final Uri videoUri;

        YouTubeExtractorResult(Uri videoUri) {
            this.videoUri = videoUri;
        }

        public Uri getVideoUri() {
            return videoUri;
        }
    }
}
