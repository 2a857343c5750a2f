/*
 * Callback through which the widget picker dialog asks its owner to reload.
 */
package com.renvaren.dmd2launcher.Home.WidgetPickerDialog;

public interface WidgetDialogInterface {
    void needsReload(boolean lockMainList);
}
