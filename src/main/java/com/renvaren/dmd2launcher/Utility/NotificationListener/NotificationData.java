/*
 * Holds one notification's extracted fields together with the StatusBarNotification they came
 * from. Every field is final and is set only in the constructor, so instances don't change after
 * creation. Apart from getTime, which boxes its value, each getter returns the stored reference.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

public class NotificationData {
    /**
     * Kept beside the extracted fields, so callers can reach data that was not copied out.
     */
    private final StatusBarNotification statusBarNotification;
    private final String packageName;
    private final String appName;
    private final String notificationTitle;
    private final String notificationMessage;
    /**
     * Stored as a primitive, so it is never null. getTime autoboxes it, which means two results
     * compared with == compare Long objects, not values.
     */
    private final long time;
    private final Drawable notificationIcon;
    private final PendingIntent pendingIntent;
    private final String tag;

    public StatusBarNotification getStatusBarNotification() {
        return statusBarNotification;
    }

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

    public String getTag() {
        return tag;
    }

    public Long getTime() {
        return time;
    }

    /**
     * The parameter order differs from the field order: the icon comes before the pending intent,
     * and time comes last, after tag. Callers must pass arguments in this order.
     */
    public NotificationData(StatusBarNotification statusBarNotification, String packageName, String appName, String notificationTitle, String notificationMessage, Drawable notificationIcon, PendingIntent pendingIntent, String tag, long time) {
        this.statusBarNotification = statusBarNotification;
        this.packageName = packageName;
        this.appName = appName;
        this.notificationTitle = notificationTitle;
        this.notificationMessage = notificationMessage;
        this.notificationIcon = notificationIcon;
        this.pendingIntent = pendingIntent;
        this.tag = tag;
        this.time = time;
    }
}
