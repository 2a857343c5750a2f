package com.renvaren.dmdplayground.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.services.NotificationListenerService;

/**
 * Helps grant the notification access this app needs. On Android 13 and up the access toggle
 * may be blocked as a restricted setting, so once a notification access screen has been opened
 * without access being granted, the App info screen is opened instead.
 */
public abstract class NotificationAccessHelper {

    private static final String TAG = "RestrictedSettings";

    /**
     * Set once a notification access screen has been opened.
     */
    public static volatile boolean restrictedSettingsBlocked = false;

    public static boolean isListenerEnabled(Context context) {
        return NotificationAccessChecker.isNotificationAccessGranted(context);
    }

    /**
     * True on Android 13 and up when a notification access screen was already opened but access
     * still isn't granted, so the toggle there was likely blocked.
     */
    public static boolean needsRestrictedUnlock(Context context) {
        if (context == null) {
            return false;
        }
        // Restricted settings are only considered on Android 13 (TIRAMISU) and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return restrictedSettingsBlocked && !isListenerEnabled(context);
    }

    /**
     * Opens this app's App info screen.
     */
    public static boolean openAppInfo(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // NEW_TASK lets this start from a context that isn't an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "couldn't open App info: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens this app's own entry on the notification access screen (Android 11 and up; below
     * that this returns false so the caller can fall back to the general list).
     */
    public static boolean openListenerDetail(Context context) {
        // Android 11 (R) is needed for the per-app detail screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(context, NotificationListenerService.class).flattenToString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "no notification access page for this app: " + e.getMessage());
            return false;
        }
    }

    /** Opens the general "Notification access" list of every installed app. */
    public static boolean openListenerSettings(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "couldn't open notification access settings: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens App info if access looks blocked; otherwise this app's own notification access
     * entry, or else the general list, and remembers that one of those was opened.
     */
    public static void checkRestrictedSettings(Context context) {
        if (context == null) {
            return;
        }
        // If App info fails to open, this falls through to the notification access screens.
        if (needsRestrictedUnlock(context)) {
            if (openAppInfo(context)) {
                return;
            }
        }
        // The general list is tried only when the detail screen fails. The flag is set only when
        // one of them opened, never after App info.
        if (openListenerDetail(context) || openListenerSettings(context)) {
            restrictedSettingsBlocked = true;
        }
    }
}
