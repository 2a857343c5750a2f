/*
 * Signals that the user's data was updated, without passing any data.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI;

public interface UserDataUpdateCallback {
    void userUpdated();
}
