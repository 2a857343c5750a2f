/*
 * Two callbacks, each passing a single NotificationData, named for arrival and removal.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

public interface NotificationPopUpInterface {
    void newNotification(NotificationData notificationData);
    void notificationRemoved(NotificationData notificationData);
}
