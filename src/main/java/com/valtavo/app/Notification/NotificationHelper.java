/*
 * Builds and posts the VPN's single ongoing notification, opening MainActivity when tapped. Each
 * update reads the priority and lock-screen preferences that SettingsActivity writes, picks the
 * matching channel, and either makes the calling Service a foreground service or simply posts the
 * notification.
 */
package com.valtavo.app.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valtavo.app.Constants;
import com.valtavo.app.MainActivity;
import com.valtavo.app.R;
import com.valtavo.app.Utility.PrefUtil;

/**
 * The VPN service's ongoing notification. Priority and lock-screen visibility follow the
 * Settings preferences.
 */
public class NotificationHelper {

    /**
     * One fixed id, so each update replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 12345;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void updateNotification(String title, String text) {
        // Both preferences are read on every call, so a Settings change takes effect at the next
        // update.
        boolean highPriority = PrefUtil.getBooleanPreference(context, Constants.PREF_NOTIFICATION_PRIORITY, false);
        boolean onLockScreen = PrefUtil.getBooleanPreference(context, Constants.PREF_NOTIFICATION_LOCK_SCREEN, false);
        // Channel importance cannot change once created, so each priority has its own channel.
        String channelId = highPriority ? "vpn_status_high" : "vpn_status";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps a single channel, so this can run on
            // every update.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "VPN status",
                    highPriority ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses the one request-code-0 intent; newer Android versions require
        // a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setVisibility(onLockScreen ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET)
                .build();
        // Inside a Service the notification puts it in the foreground; from any other context it
        // is only posted.
        if (context instanceof Service) {
            ((Service) context).startForeground(NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
