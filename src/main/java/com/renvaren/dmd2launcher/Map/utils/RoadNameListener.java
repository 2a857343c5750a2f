/*
 * Callback receiving a road name and a locality as two separate string updates.
 */
package com.renvaren.dmd2launcher.Map.utils;

public interface RoadNameListener {
    void setRoadName(String roadName);
    void setLocality(String locality);
}
