/*
 * Callback the widget picker fires after a new widget choice is saved.
 */
package com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog;

public interface WidgetDialogInterface {
    void needsReload(boolean updateWidgets);
}
