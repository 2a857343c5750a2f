package com.renvaren.dmd2launcher.Utility.LicenseUtility;

/** Activates a DMD2 Edition key (shop product 38300). */
public class activateDmdEdition extends EditionActivation {
    public activateDmdEdition() {
        super("38300");
    }
}
