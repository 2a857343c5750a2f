/*
 * Reports how the group dialog ended: a chosen group id, cancellation, logout, or no groups to
 * show.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector;

public interface GroupSelectCallback {
    void selectedGroupId(int id);
    void cancelSelection();
    void logout();
    void noGroupsYet();
}
