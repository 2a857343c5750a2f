/*
 * Contract for lazily built settings panels: getView supplies the panel, and removeView detaches
 * it.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.View;

abstract public class SettingsView {
    public abstract View getView();
    public abstract void removeView();
}
