/*
 * Callback for an update notification, given its text, the notification and a message-alert flag.
 */
package com.renvaren.dmd2launcher.RootView;

import android.service.notification.StatusBarNotification;

public interface SystemUpdateListener {

    void notifyUpdate(String text, StatusBarNotification notification, boolean isMessageAlert);
}
