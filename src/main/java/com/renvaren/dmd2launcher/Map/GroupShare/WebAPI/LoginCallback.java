/*
 * Single callback receiving the integer reply code of a login attempt.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI;

public interface LoginCallback {
    void loginReply(int code);
}
