/*
 * Receives the group selector's outcome: a chosen group id, no groups, logout or cancel.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector;

public interface GroupSelectCallback {
    void selectedGroupId(String groupId);
    void noGroupsYet();
    void logout();
    void cancelSelection();
}
