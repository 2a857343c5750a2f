/*
 * One callback; GpxBoxSettings implements it by changing its dialog's opacity.
 */
package com.renvaren.dmd2_map.UiBoxes;

public interface LayoutInvisibleInterface {
    public void setBoxVisibility(boolean visibility);
}
