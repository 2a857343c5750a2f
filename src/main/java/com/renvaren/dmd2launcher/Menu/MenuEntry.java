/*
 * An immutable menu item holding an icon, a display name and a type. The type identifies the entry
 * in stored preferences.
 */
package com.renvaren.dmd2launcher.Menu;

import android.graphics.drawable.Drawable;

public class MenuEntry {

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    private final Drawable icon;
    private final String name;

    public menuViewType getViewType() {
        return viewType;
    }

    private final menuViewType viewType;

    public MenuEntry(Drawable icon, String name, menuViewType viewType){
        this.icon = icon;
        this.name = name;
        this.viewType = viewType;
    }

    /**
     * SortRecycler uses these constant names inside preference keys and values
     * ("menu_visibility_<name>", "MenuPosition_<i>"), and it checks for "settings" and "exit" by
     * name. Renaming a constant therefore changes which stored values apply.
     */
    public enum menuViewType {
        home,
        apps,
        obd,
        map,
        roadbook,
        settings,
        exit
    }
}
