/*
 * Callback that receives a fall-alert notification's text and its status bar entry.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.service.notification.StatusBarNotification;

public interface SOSNotificationListener {
    void notifySOS(String notification, StatusBarNotification mNotification);
}
