/*
 * Callback receiving the current list of trouble code strings.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

import java.util.List;

public interface OBDSensorDTC
{
    void setDtcErrors(List<String> value);
}
