package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.View;

/**
 * This class is an abstract class that helps manage the different views in the Map Settings Box UI
 * Each view in the box extends this model
 */

public abstract class LayerView {

    /**
     * Implementations inflate lazily and return the same view on later calls.
     */
    public abstract View getView();
    public abstract void removeView();

}
