/*
 * Routes the online layers button to the map screen: a click toggles the online layers and a long
 * click opens their menu.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.OnlineLayersButton;

public class TrackingCallback implements OnlineLayersButton.ClickListener {
    private final MapScreen screen;

    public TrackingCallback(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick() {
        MapScreen.toggleOnlineLayers(screen);
    }

    @Override
    public void onLongClick() {
        MapScreen.showOnlineLayersMenu(screen);
    }
}
