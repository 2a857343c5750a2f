/*
 * Forwards clicks and long clicks on the live-event shortcut to the matching MapScreen handlers.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.LiveEventShortcut;

public class MapEventListener implements LiveEventShortcut.ShortcutListener {
   private final MapScreen screen;
   public MapEventListener(MapScreen screen) { this.screen = screen; }
      @Override public void onClick() { MapScreen.onLiveEventShortcutClick(screen); }
      @Override public void onLongClick() { MapScreen.onLiveEventShortcutLongClick(screen); }
}
