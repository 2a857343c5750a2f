package com.renvaren.dmdplayground.services;

import android.app.Notification;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.renvaren.dmdplayground.home.views.NotificationItem;
import com.renvaren.dmdplayground.utils.NotificationFilter;
import com.renvaren.dmdplayground.utils.NotificationMuter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's notifications, once the rider grants notification access: each posted one becomes a
 * {@link NotificationItem} for the home notification card, and the program's {@link Listener}
 * hears of each change.
 */
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    /** What the program hears: access connected, an item posted, an item removed (by key). */
    public interface Listener {
        void onConnected();
        void onPosted(NotificationItem item);
        void onRemoved(String key);
    }

    public static volatile Listener listener;
    /** The notifications showing now, newest last, by key. */
    public static final Map<String, NotificationItem> active = new LinkedHashMap<>();

    public static void setListener(Listener l) {
        listener = l;
    }

    public static List<NotificationItem> getActiveItems() {
        synchronized (active) {
            return new ArrayList<>(active.values());
        }
    }

    @Override
    public void onListenerConnected() {
        StatusBarNotification[] showing = getActiveNotifications();
        synchronized (active) {
            active.clear();
            if (showing != null) for (StatusBarNotification sbn : showing) if (!isFiltered(sbn)) active.put(sbn.getKey(), toItem(sbn));
        }
        Listener l = listener;
        if (l != null) l.onConnected();
    }

    @Override
    public void onListenerDisconnected() {
        synchronized (active) {
            active.clear();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isFiltered(sbn)) return;
        NotificationItem item = toItem(sbn);
        synchronized (active) {
            // A repost moves the notification to the end.
            active.remove(item.key);
            active.put(item.key, item);
        }
        Listener l = listener;
        if (l != null) l.onPosted(item);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        synchronized (active) {
            active.remove(sbn.getKey());
        }
        Listener l = listener;
        if (l != null) l.onRemoved(sbn.getKey());
    }

    /** The rider's choices on the notification apps page: a hidden app's notifications, and muted ones, stay out. */
    public final boolean isFiltered(StatusBarNotification sbn) {
        return NotificationFilter.isBlocked(this, sbn.getPackageName()) || NotificationMuter.shouldSuppress(this,
                NotificationMuter.classifyNotification(this, sbn.getNotification(), sbn.getPackageName()));
    }

    public final NotificationItem toItem(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        Bundle extras = n.extras != null ? n.extras : new Bundle();
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        Drawable icon = null;
        try {
            icon = getPackageManager().getApplicationIcon(sbn.getPackageName());
        } catch (Exception ignored) {
            // An app gone since it posted shows the card's placeholder icon.
        }
        return new NotificationItem(sbn.getKey(), sbn.getPackageName(), icon,
                title != null ? title.toString() : null, text != null ? text.toString() : null,
                sbn.getPostTime(), n.contentIntent);
    }
}
