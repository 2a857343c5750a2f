/*
 * Delivers the fetched list of groups, or reports that the user has none.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI;

import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.GroupInfo;

import java.util.List;

public interface UserGroupsCallback {
    void setGroups(List<GroupInfo> groups);
    void noGroupsError();
}
