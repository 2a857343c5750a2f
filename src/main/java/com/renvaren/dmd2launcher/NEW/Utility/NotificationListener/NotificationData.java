/*
 * Immutable record of one accepted non-media notification, built by NotificationService and read
 * by whatever shows the queue.
 */
package com.renvaren.dmd2launcher.NEW.Utility.NotificationListener;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

public class NotificationData {
    private final String packageName;
    /**
     * Empty when the service could not look up the app label.
     */
    private final String appName;
    private final String notificationTitle;
    /**
     * Message text with line breaks already replaced by spaces.
     */
    private final String notificationMessage;
    /**
     * Falls back to a bundled default icon when the notification carries none.
     */
    private final Drawable notificationIcon;
    /**
     * May be null when the notification has no content intent.
     */
    private final PendingIntent pendingIntent;
    /**
     * With tag grouping on, a later notification with an equal tag replaces this entry in place.
     */
    private final String tag;

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public Drawable getNotificationIcon() {
        return notificationIcon;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getTag() { return tag; }

    public NotificationData(String packageName, String appName, String notificationTitle, String notificationMessage, Drawable notificationIcon, PendingIntent pendingIntent, String tag) {
        this.packageName = packageName;
        this.appName = appName;
        this.notificationTitle = notificationTitle;
        this.notificationMessage = notificationMessage;
        this.notificationIcon = notificationIcon;
        this.pendingIntent = pendingIntent;
        this.tag = tag;
    }
}
