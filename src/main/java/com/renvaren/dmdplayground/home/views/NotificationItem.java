package com.renvaren.dmdplayground.home.views;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

/**
 * One phone or hub notification as the home notification card lists it: its key, the app that
 * posted it, its icon, title and text, when it was posted, and what a tap opens (may be null).
 */
public final class NotificationItem {
    public final String key;
    public final String packageName;
    public final Drawable icon;
    public final String title;
    public final String body;
    public final long timestamp;
    public final PendingIntent contentIntent;

    public NotificationItem(String key, String packageName, Drawable icon, String title, String body,
                            long timestamp, PendingIntent contentIntent) {
        this.key = key;
        this.packageName = packageName;
        this.icon = icon;
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
        this.contentIntent = contentIntent;
    }
}
