/*
 * Forwards short and long clicks on a map shortcut button to the map screen's group shortcut
 * handlers, with no logic of its own.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.MapShortcutButton;

public class MapEventHandler implements MapShortcutButton.ShortcutListener {
    public final MapScreen screen;

    public MapEventHandler(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick() {
        MapScreen.handleGroupShortcutClick(this.screen);
    }

    @Override
    public void onLongClick() {
        MapScreen.handleGroupShortcutLongClick(this.screen);
    }
}
