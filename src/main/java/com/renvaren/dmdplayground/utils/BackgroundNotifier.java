package com.renvaren.dmdplayground.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.services.DmdBackgroundService;

/**
 * The "running in the background" notification of MainActivity: shown through
 * {@link DmdBackgroundService} while the app is out of sight, removed when it comes back.
 */
public final class BackgroundNotifier {

    /** DmdBackgroundService's channel and notification id. */
    public static final String CHANNEL_ID = "dmd_background";
    public static final int NOTIFICATION_ID = 4103;

    private BackgroundNotifier() {
    }

    /** Creates the notification channel once, before the first notification. */
    public static void init(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                context.getString(ResourceIds2.dmd_channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(context.getString(ResourceIds2.dmd_channel_description));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Removes a notification an earlier process left behind. */
    public static void cancelStale(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    /** The service falls back to its default title and text. */
    public static void show(Context context) {
        DmdBackgroundService.start(context, null, null);
    }

    public static void hide(Context context) {
        DmdBackgroundService.stop(context);
    }
}
