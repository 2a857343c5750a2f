package com.renvaren.dmd2launcher.Utility.LicenseUtility;

/** Activates a Fantic DMD2 Edition key (shop product 44531). */
public class activateDmdEditionFantic extends EditionActivation {
    public activateDmdEditionFantic() {
        super("44531");
    }
}
