/*
 * Single callback that receives the odometer distance as preformatted text.
 */
package com.renvaren.dmd2_location.interfaces;

public interface OdoListener {
    void setOdoDistance(String odoDist);
}
