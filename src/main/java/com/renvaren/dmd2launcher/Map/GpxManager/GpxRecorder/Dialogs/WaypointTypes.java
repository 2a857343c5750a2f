package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

/**
 * Immutable pair of an icon resource id and the symbol text of a waypoint type.
 */
public class WaypointTypes {
    public int getIcon() {
        return icon;
    }

    public String getSymbolText() {
        return symbolText;
    }

    private final int icon;
    private final String symbolText;

    public WaypointTypes(int icon, String symbolText) {
        this.icon = icon;
        this.symbolText = symbolText;
    }


}
