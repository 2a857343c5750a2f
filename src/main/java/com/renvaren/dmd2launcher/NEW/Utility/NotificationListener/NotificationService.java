/*
 * Receives every posted status-bar notification and routes it down one of two paths. Packages
 * whose names contain any of three fixed substrings are skipped, as is any notification without a
 * template extra. A MediaStyle template updates public static now-playing fields and notifies
 * media listeners when something changed. Any other template is queued only if its package is in
 * the filter, and only if its title and text differ from the last accepted pair; general listeners
 * are then notified. Listener lists, filter and queue are static, so UI code shares them with the
 * running service.
 */
package com.renvaren.dmd2launcher.NEW.Utility.NotificationListener;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.NEW.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NotificationService extends NotificationListenerService {
    /**
     * These lists are created lazily on first add, so each may still be null; the methods below
     * test for that, except getNextNotification.
     */
    private static List<NotificationInterface> mediaNotificationListeners;
    private static List<NotificationInterface> notificationListeners;
    private static List<NotificationData> notifications;
    private static List<String> filteredApps;
    /**
     * Now-playing state written by the media path and read by media listeners; each field stays
     * null until a media notification supplies it.
     */
    public static String MEDIA_PLAYING_PACKAGE_NAME;
    public static String MEDIA_PLAYING_TITLE;
    /**
     * Per instance, unlike the other now-playing fields, and used only to detect a changed album.
     */
    private String MEDIA_PLAYING_ALBUM = null;
    public static String MEDIA_PLAYING_ARTIST;
    public static Drawable MEDIA_PLAYING_ALBUM_COVER;
    /**
     * Title and text of the last accepted queued notification. Both start null, so the first
     * notification always passes the repeat check.
     */
    private String title;
    private String text;
    /**
     * Last album-cover Icon object, compared by identity to spot a new cover.
     */
    private Icon AlbumCoverIcon = null;

    public static boolean notificationEmpty(){
        return notifications == null || notifications.isEmpty();
    }

    /**
     * Throws when the queue was never created or is empty, so call notificationEmpty first.
     * Returns the oldest entry without removing it; clearNotification removes it.
     */
    public static NotificationData getNextNotification() {
        return notifications.get(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void addMediaNotificationListener(NotificationInterface notificationInterface) {
        if (mediaNotificationListeners == null)
            mediaNotificationListeners = new ArrayList<>();
        // Registering the same listener twice is ignored, so it is called once per event.
        if (!mediaNotificationListeners.contains(notificationInterface))
            mediaNotificationListeners.add(notificationInterface);
    }

    public static void removeMediaNotificationListener(NotificationInterface notificationInterface) {
        if (mediaNotificationListeners != null && !mediaNotificationListeners.isEmpty())
            mediaNotificationListeners.remove(notificationInterface);
    }

    public static void addNotificationListener(NotificationInterface notificationInterface) {
        if (notificationListeners == null)
            notificationListeners = new ArrayList<>();
        if (!notificationListeners.contains(notificationInterface))
            notificationListeners.add(notificationInterface);
    }

    public static void removeNotificationListener(NotificationInterface notificationInterface) {
        if (notificationListeners != null && !notificationListeners.isEmpty())
            notificationListeners.remove(notificationInterface);
    }

    /**
     * NotificationData does not override equals, so only the exact object taken from the queue is
     * removed.
     */
    public static void clearNotification(NotificationData notification) {
        if (notifications != null) notifications.remove(notification);
    }

    /**
     * Called from the app selection switches. A package already present is not added again, so one
     * remove always takes it out.
     */
    public static void addFilteredApp(String newFilteredApp) {
        if (filteredApps == null) filteredApps = new ArrayList<>();

        if (!filteredApps.contains(newFilteredApp)) filteredApps.add(newFilteredApp);
    }

    public static void removeFilteredApp(String filteredAppToRemove) {
        if (filteredApps != null) filteredApps.remove(filteredAppToRemove);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if (notification == null)
            return;
        // These are substring matches, so com.android.systemui, for example, is skipped because it
        // contains system. Packages sharing this code's own package prefix are skipped too.
        if (!sbn.getPackageName().contains("system") && !sbn.getPackageName().contains("com.renvaren") && !sbn.getPackageName().contains("com.carpe_iter.")) {
            Bundle extras = notification.extras;

            // Notifications without a template extra go to neither path.
            if (extras.containsKey(Notification.EXTRA_TEMPLATE) && extras.getCharSequence(Notification.EXTRA_TEMPLATE) != null) {
                // Matched by substring of the template class name, so any template whose name
                // contains MediaStyle counts as media.
                if (Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEMPLATE)).toString().contains("MediaStyle")) { //Media Style
                    if (extras.containsKey(Notification.EXTRA_TITLE) && extras.getCharSequence(Notification.EXTRA_TITLE) != null) { //Skip media notifications without a title
                        onNotificationMedia(sbn, extras);
                    }
                } else {
                    onNotificationNonMedia(sbn, notification, extras);
                }
            }
        }
    }

    private void onNotificationMedia(StatusBarNotification sbn, Bundle extras) {
        boolean newMediaInfo = false;
        if (extras.containsKey(Notification.EXTRA_TITLE) && extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
            // Each field is compared as text with the stored value, and only a difference
            // overwrites it and flags new info. A missing extra leaves the old value in place.
            if (MEDIA_PLAYING_TITLE == null || !Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TITLE)).toString().equals(MEDIA_PLAYING_TITLE)) {
                MEDIA_PLAYING_TITLE = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TITLE)).toString();
                newMediaInfo = true;
            }
        }

        // The sub text is kept as the album and, below, the main text as the artist.
        if (extras.containsKey(Notification.EXTRA_SUB_TEXT) && extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) {
            if (MEDIA_PLAYING_ALBUM == null || !Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).toString().equals(MEDIA_PLAYING_ALBUM)) {
                MEDIA_PLAYING_ALBUM = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).toString();
                newMediaInfo = true;
            }
        }

        if (extras.containsKey(Notification.EXTRA_TEXT) && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            if (MEDIA_PLAYING_ARTIST == null || !Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString().equals(MEDIA_PLAYING_ARTIST)) {
                MEDIA_PLAYING_ARTIST = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
                newMediaInfo = true;
            }
        }

        // Icon extras are read only on API 23 and up. A failed cast or drawable load is logged and
        // leaves the cover drawable unchanged.
        if (extras.containsKey(Notification.EXTRA_LARGE_ICON) && extras.get(Notification.EXTRA_LARGE_ICON) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // A different Icon object counts as a new cover even if it shows the same image,
                // so the drawable is reloaded.
                if (AlbumCoverIcon == null || (Icon) extras.get(Notification.EXTRA_LARGE_ICON) != AlbumCoverIcon) {
                    AlbumCoverIcon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);

                    Icon icon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);
                    newMediaInfo = true;
                    if (icon != null) {
                        MEDIA_PLAYING_ALBUM_COVER = icon.loadDrawable(getApplicationContext());
                    }
                }
            } catch (Exception e) {
                Log.v("DMD2", e.toString());
            }
        }

        // Set on every media post, even when nothing changed and no listener is told.
        MEDIA_PLAYING_PACKAGE_NAME = sbn.getPackageName();

        if (newMediaInfo) {
            // The static fields are already updated, so a listener registered later still reads
            // the current track.
            if (mediaNotificationListeners == null || mediaNotificationListeners.isEmpty()) return;
            for (NotificationInterface notificationInterface : mediaNotificationListeners) {
                if (notificationInterface != null) {
                    notificationInterface.newNotification();
                    if (mediaNotificationListeners == null) return;
                }
            }
        }
    }

    private void onNotificationNonMedia(StatusBarNotification sbn, Notification mNotification, Bundle extras) {
        // Nothing is queued while no general listener is registered, so notifications posted
        // before one registers are not kept.
        if (notificationListeners == null || notificationListeners.isEmpty())
            return;

        // An empty or missing filter lets nothing through; packages enter it only through
        // addFilteredApp.
        if (filteredApps != null && !filteredApps.isEmpty()) {
            if (filteredApps.contains(sbn.getPackageName())) {
                String notificationTitle = "";
                if (extras.containsKey(Notification.EXTRA_TITLE) && extras.getCharSequence(Notification.EXTRA_TITLE) != null) //Empty title if it does not exist
                    notificationTitle = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TITLE)).toString();
                //Get Text
                String notificationText = "";
                if (extras.containsKey(Notification.EXTRA_TEXT) && extras.getCharSequence(Notification.EXTRA_TEXT) != null)
                    notificationText = Objects.requireNonNull(extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
                //Big Icon
                Drawable appIcon = null;
                if (extras.containsKey(Notification.EXTRA_LARGE_ICON) && extras.get(Notification.EXTRA_LARGE_ICON) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Icon icon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);
                        if (icon != null)
                            appIcon = icon.loadDrawable(getApplicationContext());
                    } catch (Exception e) {
                        Log.v("DMD2", e.toString());
                    }
                }

                // Only the last accepted pair is compared, across all packages. Example: the last
                // pair was title A, text B. A repost with A and B is dropped, while A with C is
                // queued and becomes the new last pair.
                if (!notificationTitle.equals(title) || !notificationText.equals(text)) {
                    PendingIntent notificationIntent = null;
                    try {
                        notificationIntent = mNotification.contentIntent;
                    } catch (Exception e) {
                        Log.v("DMD2", e.toString());
                    }

                    String packageName = sbn.getPackageName();
                    String appName = "";
                    try {
                        // If the lookup fails, the name stays empty and the notification is still
                        // queued.
                        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(sbn.getPackageName(), 0);
                        appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
                    } catch (Exception e) {
                        Log.v("DMD2", e.toString());
                    }

                    title = notificationTitle;
                    text = notificationText;

                    if (appIcon == null) {
                        appIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.dialog_notification_icon);
                    }

                    // Line breaks in the text become spaces in the stored entry, while the text
                    // field keeps the original for the repeat check.
                    NotificationData newNotificationData = new NotificationData(packageName, appName, title, text.replace("\n", " "), appIcon, notificationIntent, sbn.getTag());
                    if (notifications == null) {
                        notifications = new ArrayList<>();
                        notifications.add(newNotificationData);
                    } else {
                        // With tag grouping on, the first entry with an equal tag is replaced at
                        // its index, keeping its place in the queue. Example: for queue [x, y], a
                        // new notification tagged x replaces index 0, giving [x', y]. Tags are
                        // compared without regard to package.
                        if (PreferencesHelper.GROUP_BY_TAG && sbn.getTag() != null) { //If Tag is enabled and it exists
                            int i = -1;
                            for (NotificationData data : notifications) {
                                if (sbn.getTag().equals(data.getTag())) {
                                    i = notifications.indexOf(data);
                                    break;
                                }
                            }

                            if (i != -1) {
                                notifications.remove(i);
                                notifications.add(i, newNotificationData);
                            } else {
                                notifications.add(newNotificationData);
                            }
                        } else { //Tag is disabled, or tag does not exist.
                            notifications.add(newNotificationData);
                        }
                    }

                    // Listeners are called after the queue is updated, so they can read the new
                    // entry. It was appended at the end or replaced in place, not put first.
                    for (NotificationInterface notificationInterface : notificationListeners) {
                        if (notificationInterface != null) {
                            notificationInterface.newNotification();
                        }
                    }
                }
            }
        }
    }
}
