/*
 * Accepts a game pad as a remote only if its name exactly matches one of six names. Matching is
 * case-sensitive, and a null name makes the switch throw.
 */
package com.renvaren.dmd2launcher.RemoteController;

public class ControllerHelper {

    public static boolean isValidRemoteDevice(String gamePadName) {
        switch (gamePadName) {
            case "SilverFoxC1":
            case "DMD-Remote1":
            case "DMD-Remote2":
            case "DMD-Remote3":
            case "SilverFoxB8J":
            case "SilverFoxH1":
                return true;
        }
        return false;
    }
}
