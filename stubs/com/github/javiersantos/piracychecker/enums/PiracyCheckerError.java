// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker.enums;

/** Why the check refused. */
public enum PiracyCheckerError {
    INVALID_INSTALLER_ID, PIRATE_APP_INSTALLED, THIRD_PARTY_STORE_INSTALLED
}
