/*
 * Reports a user update or a 403 error; deviceConflict defaults to doing nothing.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI;

public interface UserDataUpdateCallback {
    void userUpdated();

    void error403();

    default void deviceConflict(String name) {
    }
}
