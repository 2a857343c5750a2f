/*
 * Single no-argument callback; implementers learn an event occurred, without data.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

public interface NotificationInterface {
    void newNotification();
}
