/*
 * Receives the result of a login attempt as an integer error code.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI;

public interface LoginCallback {
    void loginReply(int error);
}
