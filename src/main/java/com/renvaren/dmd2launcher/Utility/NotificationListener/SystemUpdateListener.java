/*
 * Callback that receives an update notice's text, its status bar entry and a flag.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.service.notification.StatusBarNotification;

public interface SystemUpdateListener {
    void notifyUpdate(String notification, StatusBarNotification mNotification, boolean always);
}
