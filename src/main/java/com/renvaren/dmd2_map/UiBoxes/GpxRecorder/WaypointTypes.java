/*
 * Immutable pair of a drawable resource id, shown by RecorderWaypointCatAdapter, and a symbol
 * text, both set once in the constructor.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

public class WaypointTypes {
    private final int icon;

    public int getIcon() {
        return icon;
    }

    private final String symbolText;

    public String getSymbolText() {
        return symbolText;
    }

    public WaypointTypes(int icon, String symbolText) {
        this.icon = icon;
        this.symbolText = symbolText;
    }
}
