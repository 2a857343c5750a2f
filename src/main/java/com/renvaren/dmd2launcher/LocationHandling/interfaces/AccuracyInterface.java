package com.renvaren.dmd2launcher.LocationHandling.interfaces;

/** The location module's accuracy listener, told also when GPS is switched off. */
public interface AccuracyInterface extends com.renvaren.dmd2_location.interfaces.AccuracyInterface {
    void notifyGPSdisabled();
}
