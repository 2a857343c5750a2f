package com.renvaren.dmdplayground.hub.trips;

import android.content.Context;

import com.renvaren.dmdplayground.hub.HubSessionStore;

import java.util.Locale;

/**
 * Who gets the trip-share feature: everyone once {@link #PUBLIC_LAUNCH} is
 * set, otherwise only the listed testers.
 */
public final class TripShareGate {

    /**
     * False = the share feature is tester-only. True = open to all users.
     */
    public static final boolean PUBLIC_LAUNCH = true;

    /**
     * Emails are compared after trimming and lowercasing with Locale.ROOT, so entries must be
     * written trimmed and in lowercase.
     */
    private static final String[] TESTER_EMAILS = {
            "tester@example.com",
    };

    private TripShareGate() {}

    /** True if the signed-in user's e-mail is on the tester list. */
    public static boolean isTester(HubSessionStore hub) {
        if (hub == null) return false;
        String email = hub.getUserEmail();
        if (email == null) return false;
        email = email.trim().toLowerCase(Locale.ROOT);
        for (String e : TESTER_EMAILS) if (e.equals(email)) return true;
        return false;
    }

    /** Should the trip-share UI be usable for {@code hub}'s user? */
    public static boolean isFeatureVisible(Context context, HubSessionStore hub) {
        // With PUBLIC_LAUNCH true, isTester is short-circuited and never called, so a null hub is
        // still visible.
        return PUBLIC_LAUNCH || isTester(hub);
    }
}
