package com.aldenor.orpheodroidui.stop.player.synchro;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the audio in step with a video shown elsewhere: asks the NTP server ("host" or
 * "host:port") for the time and the "start video" URL for when the video started (epoch ms on the
 * NTP clock, as plain text), then prepares the player, seeks to the video's present position and
 * plays.
 */
public class RequestSynchroTaskThenPlay extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "RequestSynchroTask";
    /**
     * Used when ntpServer has no ":port" part.
     */
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private final String ntpServer;
    private final String urlStartVideo;
    private final IMediaPlayerController mediaPlayerController;
    private IMediaPlayerController.OnPreparedListener onPreparedListener;

    private volatile boolean stopped = false;
    /** NTP clock minus this device's clock, in ms. */
    private long clockOffset;
    private long videoStartTime;

    public RequestSynchroTaskThenPlay(Context context, IDataPersistence dataPersistence, Tour tour, String ntpServer, String urlStartVideo, IMediaPlayerController mediaPlayerController) {
        this.ntpServer = ntpServer;
        this.urlStartVideo = urlStartVideo;
        this.mediaPlayerController = mediaPlayerController;
    }

    /** Called once the player is prepared, before the synchronised seek and start. */
    public void setOnPreparedListener(IMediaPlayerController.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /** The player is no longer started, whatever the task has reached. */
    public void stopProcessing() {
        stopped = true;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The offset is measured first. Any failure in either step makes the task return
            // false, and the player is then never prepared.
            clockOffset = requestClockOffset();
            videoStartTime = requestVideoStartTime();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Synchro failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean synchronised) {
        // Nothing happens after a failure, after stopProcessing, or without a player.
        if (!synchronised || stopped || mediaPlayerController == null) return;
        mediaPlayerController.prepare(() -> {
            if (stopped) return;
            // The listener goes on as after a plain prepare; the synchronised position comes last.
            if (onPreparedListener != null) onPreparedListener.onMediaPlayerPrepared();
            // E.g. device 1000000, offset 500, start 900000 → seek to 100500 ms. A negative
            // result, before the video started, is ignored by seekTo.
            mediaPlayerController.seekTo(System.currentTimeMillis() + clockOffset - videoStartTime);
            mediaPlayerController.start();
        });
    }

    private long requestClockOffset() throws IOException {
        String host = ntpServer;
        int port = NTP_PORT;
        // E.g. "host:1230" gives host "host" and port 1230. A port that isn't a number throws and
        // counts as a failed synchro.
        int colon = ntpServer.lastIndexOf(':');
        if (colon > 0) {
            host = ntpServer.substring(0, colon);
            port = Integer.parseInt(ntpServer.substring(colon + 1));
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            // An NTP packet is 48 bytes, and the same buffer receives the reply.
            byte[] buffer = new byte[48];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // This waits at most TIMEOUT_MS, then throws an IOException.
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            // The server's transmit time, plus half the round trip, is the NTP time at the response.
            long serverTime = readTimestamp(buffer, 40) + (responseTime - requestTime) / 2;
            // E.g. sent at 1000, answered at 1040, server at 2000 → 2020 − 1040 = offset 980 ms.
            return serverTime - responseTime;
        }
    }

    private long requestVideoStartTime() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStartVideo).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line is read. An empty body gives null, and the exception counts as a
            // failed synchro.
            return Long.parseLong(reader.readLine().trim());
        } finally {
            connection.disconnect();
        }
    }

    /** An NTP timestamp (seconds since 1900 and a 32-bit fraction) as epoch ms. */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction is under 2^32, so fraction × 1000 fits in a long. E.g. 0x80000000 → 500 ms.
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000L + (fraction * 1000L >>> 32);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Each byte is masked with 0xFF so that negative Java bytes read as 0 to 255.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
