package com.renvaren.dmd2launcher.LocationHandling.interfaces;

/** Receives the device heading from the magnetometer, in degrees. */
public interface MagneticBearingInterface {
    void notifyHeading(float bearing);
}
