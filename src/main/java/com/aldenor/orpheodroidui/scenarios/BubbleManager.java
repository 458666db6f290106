/*
 * Builds and posts one notification per push call, numbered from the shared instance's counter.
 * Each notification carries the text, an optional large icon drawn from the drawable, and a
 * PendingIntent that starts the given intent and cancels the notification.
 */
package com.aldenor.orpheodroidui.scenarios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.aldenor.orpheodroidui.R;

/**
 * Pushes bubbles: notifications with a text and an icon that open a screen when touched.
 */
public class BubbleManager {

    public static final String CHANNEL_ID = "bubbles";

    /**
     * Shared instance, so lastId counts across all its callers in the process.
     */
    public static final BubbleManager instance = new BubbleManager();

    private int lastId = 0;

    /**
     * Shows the bubble; touching it starts the intent.
     *
     * @return the bubble's notification id
     */
    public int push(Context context, String text, Drawable icon, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Done on every push; creating a channel that already exists does not duplicate it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.bubble_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The same number is the notification id and the PendingIntent request code, so each
        // bubble keeps its own intent under FLAG_UPDATE_CURRENT: pushes give 1, 2, 3, and a new
        // process starts again at 1.
        int id = ++lastId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.unlocked)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Drawables without an intrinsic size report 0 or -1 and are skipped, since createBitmap
        // rejects such sizes.
        if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            builder.setLargeIcon(bitmap);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
        return id;
    }
}
