/*
 * Holds one POI category: its id list, display name, icon and a multi-category flag, all set once
 * in the constructor and read through getters.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

import android.graphics.drawable.Drawable;

import java.util.List;

public class PoiCategory {
    /**
     * The list is stored as given, so later changes made by the caller show through getIds.
     */
    private final List<String> ids;
    private final String catNameOriginal;
    private final Drawable icon;
    private final boolean multiCat;

    public List<String> getIds(){
        return ids;
    }

    public String getCatNameOriginal() {
        return catNameOriginal;
    }

    public Drawable getCatIcon() {
        return icon;
    }

    public boolean getIsMultiCat() {
        return multiCat;
    }

    public PoiCategory(List<String> Ids, String CatName, Drawable CatIcon, boolean isMultiCat) {

        ids = Ids;
        catNameOriginal = CatName;
        icon = CatIcon;
        multiCat = isMultiCat;
    }


}
