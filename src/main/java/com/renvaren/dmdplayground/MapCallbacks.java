/*
 * Forwards taps and long taps on the trip share button to the screen's trip handlers.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.TripShareButton;

public class MapCallbacks implements TripShareButton.TapListener
{
    public final MapScreen screen;
    public MapCallbacks(MapScreen screen) { this.screen = screen; }

    @Override
    public void onTap() {
        MapScreen.handleTripTap(screen);
    }

    @Override
    public void onLongTap() {
        MapScreen.handleTripLongTap(screen);
    }
}
