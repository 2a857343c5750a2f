/*
 * Forwards the direct-lines shortcut gestures to the map screen: a tap opens direct lines, and a
 * long press only refreshes the overlays.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.DirectLinesShortcut;

public class DirectLinesShortcutListener implements DirectLinesShortcut.Listener {
    private final MapScreen mapScreen;
    public DirectLinesShortcutListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onClick() {
        mapScreen.openDirectLines();
    }

    @Override
    public void onLongClick() {
        mapScreen.refreshOverlays();
    }
}
