/*
 * Callbacks that receive filtered and unfiltered Android Location objects and changes in the
 * moving state.
 */
package com.renvaren.dmd2_location.interfaces;

import android.location.Location;

public interface LocationUpdateInterface {
    void updateFilteredLocation(Location location);
    void updateUnFilteredLocation(Location location);
    void updateMovingState(boolean isMoving);
}
