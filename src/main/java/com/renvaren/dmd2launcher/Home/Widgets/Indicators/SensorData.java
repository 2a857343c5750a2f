/*
 * Holds one selectable indicator entry: a numeric id, a display name, an icon, and whether the
 * entry may be used on the roadbook panel. All fields are final and set once by the constructor,
 * so an instance never changes after creation.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

import android.graphics.drawable.Drawable;

public class SensorData {

    private final int id;
    private final String sensorName;
    private final Drawable sensorIcon;
    private final boolean showOnRoadbook;

    public int getId() {
        return id;
    }

    public String getSensorName() {
        return sensorName;
    }

    public Drawable getSensorIcon() {
        return sensorIcon;
    }

    public boolean getShowOnRoadbook() {
        return showOnRoadbook;
    }

    public SensorData(int id, String sensorName, Drawable sensorIcon,boolean showOnRoadbook) {
        this.sensorName = sensorName;
        this.sensorIcon = sensorIcon;
        this.id = id;
        this.showOnRoadbook = showOnRoadbook;
    }

}
