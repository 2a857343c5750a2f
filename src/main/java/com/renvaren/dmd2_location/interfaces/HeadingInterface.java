/*
 * Callbacks that receive a heading both as display text and as a float.
 */
package com.renvaren.dmd2_location.interfaces;

public interface HeadingInterface {
    void notifyHeadingString(String heading);
    void notifyHeadingFloat(float heading);
}
