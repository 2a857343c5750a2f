/*
 * Immutable value pairing a category's display name and icon with a list of id strings and a
 * multi-category flag. Each field is set once in the constructor, and the list is kept as the same
 * reference the caller passed.
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

import android.graphics.drawable.Drawable;

import java.util.List;

public class PoiCategory {
    private final List<String> ids;
    private final String catNameOriginal;
    private final Drawable icon;
    private final boolean multiCat;


    public List<String> getIds() {
        return ids;
    }

    public String getCatNameOriginal() {
        return catNameOriginal;
    }

    public Drawable getCatIcon() {
        return icon;
    }

    public boolean getIsMultiCat(){
        return multiCat;
    }

    public PoiCategory(List<String> ids, String catNameOriginal, Drawable icon,boolean multiCat) {
        this.ids = ids;
        this.catNameOriginal = catNameOriginal;
        this.icon = icon;
        this.multiCat = multiCat;
    }
}
