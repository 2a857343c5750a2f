/*
 * Receives per-user updates, completion of a processed queue, and connection failures.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI;

import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.UserInfo;

public interface GroupDataUpdateCallback {
    void updateUserData(UserInfo userInfo);
    void queueProcessed();
    void errorConnecting();
}
