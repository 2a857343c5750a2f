/*
 * Callbacks that report the chosen package name or ask for the slot to be cleared.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Apps;

public interface AppSelectorInterface {

    void appSelected(String packageName);
    void clearSlot();

}
