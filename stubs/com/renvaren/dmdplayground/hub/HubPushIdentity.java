package com.renvaren.dmdplayground.hub;

import android.util.Log;

/**
 * Stand-in for the hub's push-notification identity (the device's push registration for a hub
 * account). No push service is in the program, so there is no registration to withdraw when
 * HubSessionStore declares a session dead; the notice is only logged.
 */
public final class HubPushIdentity {

    private HubPushIdentity() {}

    public static void notifyAccountDeadPush(String userEmail) {
        Log.i("HubPushIdentity", "account dead: no push registration to withdraw");
    }
}
