/*
 * Receives a road name and a locality as separate string updates.
 */
package com.renvaren.dmd2_map.utils;

public interface RoadNameListener {
    void setRoadName(String roadName);
    void setLocality(String locality);
}
