/*
 * Decides whether a notification should be hidden, using a global mute flag plus a bit mask of
 * exempt categories, and sorts notifications into small integer categories. loadMuteState reads
 * the flag and the mask from preferences once, and every accessor calls it first. The values are
 * then held in volatile fields, which the setters change before saving with apply(). Local
 * notifications classify as 1 to 3 from the notification category, the current default dialer and
 * SMS apps (read again at most once a minute) and fixed package lists. Remote notifications and
 * bare package names classify as 4 to 6.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Notification mute switch with per-category exemptions kept as a bit mask
 * ("shown" bits). State is loaded once from preferences and updated in memory
 * by the setters, which persist with apply().
 */
public abstract class NotificationMuter {

    public static boolean isMuted(Context context) {
        loadMuteState(context);
        return muteEnabled;
    }

    /** True when muting is on and the category is non-zero and not marked as shown. */
    public static boolean shouldSuppress(Context context, int category) {
        loadMuteState(context);
        // Category 0 is never suppressed; for example, with mute on and shownMask 0b1000000 (bit 6
        // set), category 6 passes and category 5 is suppressed.
        return muteEnabled && category != 0 && (shownMask & (1 << category)) == 0;
    }

    public static boolean isShown(Context context, int category) {
        loadMuteState(context);
        // Works for categories 0 to 31; Java uses only the low five bits of an int shift count.
        return (shownMask & (1 << category)) != 0;
    }

    public static void setMuted(Context context, boolean muted) {
        // Loading first means the lazy load cannot run after this write; the value in memory
        // changes at once while apply() saves in the background.
        loadMuteState(context);
        muteEnabled = muted;
        getMutePrefs(context).edit().putBoolean(KEY_MUTE_ENABLED, muted).apply();
    }

    public static void setShown(
            Context context,
            int category,
            boolean shown
    ) {
        loadMuteState(context);
        // Read-modify-write of the loaded mask; for example, mask 0b0100000 with shown true for
        // category 6 gives 0b1100000.
        int updated = shownMask;
        if (shown) updated |= 1 << category;
        else updated &= ~(1 << category);
        shownMask = updated;
        getMutePrefs(context).edit().putInt(KEY_SHOWN_MASK, updated).apply();
    }

    /** Classifies a remote notification by category and app id: 5 for calls, 6 for messages, 4 otherwise. */
    public static int classifyRemote(String category, String appId) {
        // Call categories are checked before the app id, so an incoming call whose app id is a
        // messages app still returns 5.
        if ("INCOMING_CALL".equals(category)
                || "MISSED_CALL".equals(category)
                || "VOICE_CALL".equals(category)) {
            return 5;
        }
        if ("com.apple.MobileSMS".equals(appId) || "Messages".equals(appId)) {
            return 6;
        }
        return 4;
    }

    /** Returns 2 for calls, 3 for messages and 1 for anything else. */
    public static int classifyNotification(
            Context context,
            Notification notification,
            String packageName
    ) {
        String category = notification != null ? notification.category : null;
        // Call categories are decided without querying the default apps.
        if (Notification.CATEGORY_CALL.equals(category)
                || Notification.CATEGORY_MISSED_CALL.equals(category)) {
            return 2;
        }

        // Queries at most once per minute; between queries the last known defaults are compared.
        refreshDefaultApps(context);
        if (packageName != null) {
            if (packageName.equals(defaultDialerPackage)
                    || dialerPackages.contains(packageName)) {
                return 2;
            }
            if (packageName.equals(defaultSmsPackage)
                    || messagingPackages.contains(packageName)) {
                return 3;
            }
        }
        return 1;
    }

    /** Classifies by package name alone: 5 for dialers, 6 for messaging apps, 4 otherwise. */
    public static int classifyPackage(String packageName) {
        // Only the fixed lists are consulted here, not the default dialer or SMS app.
        if (packageName == null) {
            return 4;
        }
        if (dialerPackages.contains(packageName)) {
            return 5;
        }
        if (messagingPackages.contains(packageName)) {
            return 6;
        }
        return 4;
    }

    public static void loadMuteState(Context context) {
        // The volatile flag skips locking after the first load, and the second check under the
        // lock stops a concurrent caller from loading again.
        if (muteLoaded) return;
        synchronized (NotificationMuter.class) {
            if (muteLoaded) return;
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE
            );
            muteEnabled = prefs.getBoolean(KEY_MUTE_ENABLED, false);
            shownMask = prefs.getInt(KEY_SHOWN_MASK, 0);
            muteLoaded = true;
        }
    }

    public static SharedPreferences getMutePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
    }

    public static void refreshDefaultApps(Context context) {
        // lastDefaultsRefresh starts at 0, so the first call always queries; the timestamp is set
        // before querying, so a failed query is not retried for 60 seconds.
        long now = System.currentTimeMillis();
        if (now - lastDefaultsRefresh < DEFAULT_APPS_REFRESH_MS) return;
        lastDefaultsRefresh = now;

        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(
                    Context.TELECOM_SERVICE
            );
            defaultDialerPackage = telecom != null
                    ? telecom.getDefaultDialerPackage()
                    : null;
        } catch (Throwable ignored) {
            // Any failure leaves the default null, so only the fixed lists can match.
            defaultDialerPackage = null;
        }

        try {
            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        } catch (Throwable ignored) {
            defaultSmsPackage = null;
        }
    }

    private static final String PREFS_NAME = "notification_mute";
    private static final String KEY_MUTE_ENABLED = "mute_enabled";
    private static final String KEY_SHOWN_MASK = "shown_mask";
    private static final long DEFAULT_APPS_REFRESH_MS = 60_000L;

    // Known dialer and messaging packages, checked alongside the current
    // default dialer and SMS apps.
    public static final Set<String> dialerPackages = new HashSet<>(Arrays.asList(
            "com.android.dialer",
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.incallui",
            "com.samsung.android.incallui",
            "com.android.server.telecom",
            "com.android.phone"
    ));
    public static final Set<String> messagingPackages = new HashSet<>(Arrays.asList(
            "com.android.mms",
            "com.android.messaging",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging"
    ));

    /**
     * Written only after both values are read, so a caller that sees true through this volatile
     * field also sees the loaded values.
     */
    public static volatile boolean muteLoaded;
    public static volatile boolean muteEnabled;
    public static volatile int shownMask;

    public static volatile String defaultDialerPackage;
    public static volatile String defaultSmsPackage;
    /**
     * Wall-clock time of the last default-app query; 0 until the first one.
     */
    public static volatile long lastDefaultsRefresh;
}
