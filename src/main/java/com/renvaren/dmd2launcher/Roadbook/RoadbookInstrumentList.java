package com.renvaren.dmd2launcher.Roadbook;

import android.graphics.drawable.Drawable;

/**
 * One instrument the rider can put in a roadbook slot: its name, icon and id (0 totals,
 * 1 partials, 2 OBD2).
 */
public class RoadbookInstrumentList {
    private final String name;
    private final Drawable icon;
    private final int id;

    public RoadbookInstrumentList(String name, Drawable icon, int id) {
        this.name = name;
        this.icon = icon;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}
