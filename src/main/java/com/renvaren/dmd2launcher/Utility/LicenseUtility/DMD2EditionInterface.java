package com.renvaren.dmd2launcher.Utility.LicenseUtility;

/** Told whether the licence server accepted the DMD2 Edition key. */
public interface DMD2EditionInterface {
    void gotServerReply(boolean valid);
}
