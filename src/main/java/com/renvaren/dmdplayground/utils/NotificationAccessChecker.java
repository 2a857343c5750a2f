package com.renvaren.dmdplayground.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Whether the rider has granted this app notification access: its listener is among the enabled ones. */
public final class NotificationAccessChecker {

    private NotificationAccessChecker() {}

    public static boolean isNotificationAccessGranted(Context context) {
        return context != null
                && NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
}
