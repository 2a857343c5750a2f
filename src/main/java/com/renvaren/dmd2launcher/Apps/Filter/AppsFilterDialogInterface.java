/*
 * Lets the dialog's close button ask its owner to close it.
 */
package com.renvaren.dmd2launcher.Apps.Filter;

public interface AppsFilterDialogInterface {
    void closeDialog();
}
