/*
 * Relays notification listener events to MapScreen by posting them to screen.mainHandler. Every
 * event refreshes the notifications; connecting shows the connected state, while posts and
 * removals show the notifications, and a posted item is also added when it is not null.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.home.views.NotificationItem;
import com.renvaren.dmdplayground.services.NotificationListenerService;

/**
 * Callback bridge for MapScreen.
 */
public class NotificationCallbacks implements NotificationListenerService.Listener {

    private final MapScreen screen;

    public NotificationCallbacks(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onConnected() {
        screen.mainHandler.post(() -> {
            screen.refreshNotifications();
            screen.showConnected();
        });
    }

    @Override
    public void onPosted(NotificationItem item) {
        screen.mainHandler.post(() -> {
            screen.refreshNotifications();
            screen.showNotifications();
            // A null item still triggers the refresh and the show above.
            if (item != null) {
                screen.addNotification(item);
            }
        });
    }

    @Override
    public void onRemoved(String key) {
        screen.mainHandler.post(() -> {
            screen.refreshNotifications();
            screen.showNotifications();
        });
    }

}
