/*
 * Callback through which a location source hands over a Location.
 */
package com.renvaren.dmd2launcher.Global.LocationManager;

import android.location.Location;

public interface LocationInterface {

    void LocationUpdate(Location location);
}
