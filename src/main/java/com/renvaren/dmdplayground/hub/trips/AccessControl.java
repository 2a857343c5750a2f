package com.renvaren.dmdplayground.hub.trips;

import android.content.Context;

import com.renvaren.dmdplayground.hub.HubSessionStore;

/**
 * Access gate for the trips feature.
 */
public abstract class AccessControl {

    /** Developer e-mail addresses; not consulted by {@link #isAllowed}. */
    public static final String[] DEVELOPMENT_EMAILS = {
            "developer@mail.example"
    };

    /** Always allows access. */
    public static boolean isAllowed(Context context, HubSessionStore sessionStore) {
        // Both arguments are ignored and every caller is let through.
        return true;
    }
}
