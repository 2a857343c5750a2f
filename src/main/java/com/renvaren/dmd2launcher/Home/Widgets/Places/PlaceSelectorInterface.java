/*
 * Lets the place picker return a chosen location or clear the slot.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Places;

import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;

public interface PlaceSelectorInterface {
    void locSelected(long id, EntityLocations location);
    void clearSlot();
}
