/*
 * Holds one menu item's icon, label and the section type that Menu switches on; all three are
 * fixed at construction.
 */
package com.renvaren.dmd2launcher.NEW.Menu;

import android.graphics.drawable.Drawable;

public class MenuEntry {

    //Sets Available Entry Types
    enum menuViewType {
        home,
        obd,
        map,
        settings,
        exit
    }

    private final String name;
    private final Drawable icon;
    private final menuViewType viewType;

    public Drawable getIcon() {
        return icon;
    }

    public menuViewType getViewType() {
        return viewType;
    }


    public MenuEntry(Drawable icon, String name, menuViewType viewType) {
        this.icon = icon;
        this.name = name;
        this.viewType = viewType;
    }
}
