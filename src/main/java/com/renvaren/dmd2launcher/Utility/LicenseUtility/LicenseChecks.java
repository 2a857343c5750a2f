package com.renvaren.dmd2launcher.Utility.LicenseUtility;

import com.renvaren.dmd2launcher.Utils.Information;

/** Which devices may carry a DMD2 Edition (OEM bundle) key. */
public class LicenseChecks {

    /** The partner tablets sold with a DMD2 Edition key. */
    public static boolean isDeviceWithPossibleDMDEdition() {
        String name = Information.getDeviceName();
        return name.equals("TRIPLTEK T93") || isDeviceWithPossibleFanticEdition();
    }

    /** The bike display that takes only Fantic keys. */
    public static boolean isDeviceWithPossibleFanticEdition() {
        return Information.getDeviceName().contains("F2R Y1000");
    }
}
