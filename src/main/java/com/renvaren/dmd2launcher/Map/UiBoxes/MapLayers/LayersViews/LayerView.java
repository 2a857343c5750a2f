/*
 * Base for layer panels: getView supplies a panel, and removeView detaches it.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;

public abstract class LayerView {
    public abstract View getView();
    public abstract void removeView();
}
