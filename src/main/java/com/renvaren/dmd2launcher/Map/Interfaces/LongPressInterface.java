/*
 * Callback contract with two methods: one receives a MarkerItem, the other takes no arguments.
 */
package com.renvaren.dmd2launcher.Map.Interfaces;

import org.oscim.layers.marker.MarkerItem;

public interface LongPressInterface {

    public void SaveLocation(MarkerItem i);

    public void CancelLongPress();
}
