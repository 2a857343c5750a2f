/*
 * Callbacks the app selector dialog fires: clear the slot, or report a package.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Apps;

public interface AppSelectorInterface {
    void clearSlot();
    void appSelected(String packageName);
}
