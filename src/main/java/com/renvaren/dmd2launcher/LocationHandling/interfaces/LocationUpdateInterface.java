package com.renvaren.dmd2launcher.LocationHandling.interfaces;

import android.location.Location;

/** Receives each accepted location and the moving/stopped state. */
public interface LocationUpdateInterface {
    void updateLocation(Location location);
    void updateMovingState(boolean isMoving);
}
