/*
 * Receives the user's group list, or is told of a 403 error or of having no groups.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI;

import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.GroupInfo;

import java.util.List;

public interface UserGroupsCallback {
    void error403();

    void noGroupsError();

    void setGroups(List<GroupInfo> groupInfos);
}
