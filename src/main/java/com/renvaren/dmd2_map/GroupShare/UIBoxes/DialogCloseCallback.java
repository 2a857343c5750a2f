/*
 * Callbacks the group panel fires when location sharing is toggled, a group change is requested,
 * or it closes.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes;

public interface DialogCloseCallback {
    void changeShareLocationStatus(boolean status);
    void changeGroup();
    void close();
}
