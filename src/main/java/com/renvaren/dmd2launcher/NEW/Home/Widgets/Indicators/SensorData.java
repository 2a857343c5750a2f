/*
 * Immutable record of one selectable sensor, holding a numeric id, a display name and an icon, as
 * listed by SensorList and shown by SensorSelectorAdapter.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators;

import android.graphics.drawable.Drawable;

public class SensorData {

    private final String sensorName;
    private final Drawable sensorIcon;

    public int getId() {
        return id;
    }

    private final int id;

    public String getSensorName() {
        return sensorName;
    }

    public Drawable getSensorIcon() {
        return sensorIcon;
    }

    public SensorData(int id, String sensorName, Drawable sensorIcon) {
        this.sensorName = sensorName;
        this.sensorIcon = sensorIcon;
        this.id = id;
    }
}
