/*
 * One callback that passes a whole list of NotificationData to implementers.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import java.util.List;

public interface NotificationListInterface {
    void notifyUpdatedNotificationList(List<NotificationData> notificationDataList);
}
