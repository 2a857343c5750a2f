/*
 * Callback with no arguments; receivers read NotificationService's static state when called.
 */
package com.renvaren.dmd2launcher.NEW.Utility.NotificationListener;

public interface NotificationInterface {
    void newNotification();
}
