/*
 * Callback for an SOS notification, given the contact name and the notification.
 */
package com.renvaren.dmd2launcher.RootView;

import android.service.notification.StatusBarNotification;

public interface SOSNotificationListener {

    void notifySOS(String contactName, StatusBarNotification notification);
}
