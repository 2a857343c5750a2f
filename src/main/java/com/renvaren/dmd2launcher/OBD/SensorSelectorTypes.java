/*
 * Describes one sensor a display slot can show: its numeric ID, the OBD command that reads it, its
 * icon, its full and short names, and which display styles it suits. All fields are final and set
 * once by the constructor, and the getters return them unchanged.
 */
package com.renvaren.dmd2launcher.OBD;

import android.graphics.drawable.Drawable;

import com.github.pires.obd.commands.ObdCommand;

public class SensorSelectorTypes {
    private final int id;
    private final ObdCommand obdCommand;
    private final Drawable icon;
    private final String fullName;
    private final String shortName;
    private final uiTypes uiType;

    public int getID() {
        return id;
    }

    public ObdCommand getObdCommand() {
        return obdCommand;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public uiTypes getUiType() {
        return uiType;
    }

    /**
     * Display styles a sensor suits. In SensorSelectAdapter, both counts as compatible with a
     * numeric or a bars slot.
     */
    public enum uiTypes {
        numeric,
        bars,
        both
    }
    /**
     * The uiCompatibility argument is stored as uiType and returned by getUiType.
     */
    public SensorSelectorTypes(int id, ObdCommand obdCommand, Drawable icon, String fullName, String shortName, uiTypes uiCompatibility) {
        this.id = id;
        this.obdCommand = obdCommand;
        this.icon = icon;
        this.fullName = fullName;
        this.shortName = shortName;
        this.uiType = uiCompatibility;
    }


}
