/*
 * Declares one no-argument callback, newNotification, for implementers to receive.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

public interface MediaUpdateInterface {
    public void newNotification();

}
