/*
 * Callback that reports a server licence result, tagged with its licence type.
 */
package com.renvaren.dmd2launcher.Utility.LicenseUtility;

public interface IndividualLicensesInterface {
    void serverActive(String licenseType, boolean serverActive);
}
