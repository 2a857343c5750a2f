/*
 * Callback for a device registration check, reporting whether it is active.
 */
package com.renvaren.dmd2launcher.Utility.LicenseUtility;

public interface AJPCheckInterface {
    void deviceActive(boolean active);
}
