/*
 * Lets a UI box be told to show or hide itself.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes;

public interface LayoutInvisibleInterface {
    void setBoxVisibility(boolean visibility);
}
