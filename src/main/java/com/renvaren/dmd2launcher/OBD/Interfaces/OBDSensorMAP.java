/*
 * Callback receiving manifold pressure readings as integer values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorMAP
{
    void sendMAP(int value);
}
