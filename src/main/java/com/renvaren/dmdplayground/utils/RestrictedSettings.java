package com.renvaren.dmdplayground.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.services.NotificationListenerService;

/**
 * Android 13 "restricted settings" handling for the notification-access
 * grant. On a sideloaded install, granting notification access can be
 * blocked until the app is allowed via App info → ⋮ → "Allow restricted
 * settings".
 *
 * The block is inferred, not detected: once the user has been sent to
 * the grant screen and access is still not granted, the block is
 * plausible. The check is live, so it clears the moment access is
 * granted.
 */
public final class RestrictedSettings {

    private RestrictedSettings() { /* no instances. */ }

    private static final String TAG = "RestrictedSettings";

    /** True once we launched a notification-access settings screen. */
    private static volatile boolean sentToGrantScreen = false;

    /** Whether the block is plausible: Android 13+, a grant screen was
     *  opened, and access isn't (yet) granted. */
    public static boolean looksBlocked(Context context) {
        if (context == null) return false;
        // Below Android 13 the block cannot apply, so it is never reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        return sentToGrantScreen && !isNotificationAccessGranted(context);
    }

    /** Is notification access enabled for this app? */
    private static boolean isNotificationAccessGranted(Context context) {
        return NotificationAccess.isGranted(context);
    }

    /** Open this app's App info so the user can reach the ⋮ menu →
     *  "Allow restricted settings". */
    public static boolean openAppInfo(Context context) {
        if (context == null) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "couldn't open App info: " + e.getMessage());
            return false;
        }
    }

    /**
     * Open Notification access, preferring this app's own detail page
     * (Android 11+) and falling back to the general list. Remembers that
     * a grant screen was shown, so a still-denied grant reads as the
     * restricted-settings block.
     */
    public static void openNotificationAccess(Context context) {
        if (context == null) return;
        // When the block looks plausible, go to App info instead.
        if (looksBlocked(context) && openAppInfo(context)) return;
        // The flag is set only when a grant screen actually opened. Being sent to App info never
        // sets it.
        if (openListenerDetail(context) || openListenerList(context)) {
            sentToGrantScreen = true;
        }
    }

    /** This app's notification-listener detail page; false if the OS
     *  declines it or it is unavailable. */
    private static boolean openListenerDetail(Context context) {
        // The per-app listener detail action exists only from Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(context, NotificationListenerService.class)
                            .flattenToString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "no notification access page for this app: " + e.getMessage());
            return false;
        }
    }

    /** The general notification access list; false if it couldn't open. */
    private static boolean openListenerList(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "couldn't open notification access settings: " + e.getMessage());
            return false;
        }
    }
}
