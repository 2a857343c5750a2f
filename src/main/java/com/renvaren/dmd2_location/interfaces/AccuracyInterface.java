/*
 * Callbacks that report accuracy text graded bad, good or medium, or that there is no GPS fix.
 */
package com.renvaren.dmd2_location.interfaces;

public interface AccuracyInterface {
    void notifyAccuracyBad(String accuracy);
    void notifyAccuracyGood(String accuracy);
    void notifyAccuracyMedium(String accuracy);
    void notifyNoGpsFix();
}
