/*
 * Contract for settings panes: getView supplies the pane, removeView detaches it.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;

public abstract class SettingsView {

    public abstract View getView();

    public abstract void removeView();

}
