/*
 * Listener for group data results: per-user updates, a processed queue, a 403 error, or a failed
 * connection.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI;

import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;

public interface GroupDataUpdateCallback {
    void queueProcessed();
    void error403();
    void updateUserData(UserInfo userData);
    void errorConnecting();
}
