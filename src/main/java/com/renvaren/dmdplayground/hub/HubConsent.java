package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-account hub index consent state, kept in its own SharedPreferences file. */
public abstract class HubConsent {

    public enum ConsentState {
        SETTLED,
        RESEND,
        ASK;
    }

    /**
     * Uses the application context so that no caller's own context is kept alive through the
     * preferences.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("hub_index_consent", Context.MODE_PRIVATE);
    }

    public static boolean isSettled(Context c, String accountId) {
        if (accountId == null) return false;
        return prefs(c).getBoolean("settled_" + accountId, false);
    }

    /** Sets the settled flag and clears any snooze. */
    public static void markSettled(Context c, String accountId) {
        if (accountId == null) return;
        // commit() writes synchronously, so a read straight afterwards sees the new value.
        prefs(c).edit()
                .putBoolean("settled_" + accountId, true)
                .remove("snooze_until_" + accountId)
                .commit();
    }

    /** Snoozes until one week after the given time. */
    public static void snooze(Context c, String accountId, long fromMillis) {
        if (accountId == null) return;
        prefs(c).edit()
                .putLong("snooze_until_" + accountId, fromMillis + 604800000L)
                .commit();
    }

    /** Time until which the account is snoozed; 0 when never snoozed. */
    public static long getSnoozeUntil(Context c, String accountId) {
        if (accountId == null) return Long.MAX_VALUE;
        return prefs(c).getLong("snooze_until_" + accountId, 0L);
    }

    /** The stored answer: 1, 0, or -1 when none. */
    public static int getAnswer(Context c, String accountId) {
        if (accountId == null) return -1;
        return prefs(c).getInt("answer_" + accountId, -1);
    }

    /** Stores the answer (1 or 0) and clears any snooze. */
    public static void setAnswer(Context c, String accountId, boolean accepted) {
        if (accountId == null) return;
        prefs(c).edit().putInt("answer_" + accountId, accepted ? 1 : 0)
                .remove("snooze_until_" + accountId).commit();
    }

    /**
     * A shared state never counts as elapsed. A snooze value of 0 elapses at any non-negative
     * time.
     */
    public static boolean isSnoozeElapsed(boolean shared, long snoozeUntilMillis, long nowMillis) {
        return !shared && nowMillis >= snoozeUntilMillis;
    }

    /** SETTLED once a result exists, RESEND when an answer (0 or 1) is stored, else ASK. */
    public static ConsentState resolve(Boolean result, int answer) {
        if (result != null) return ConsentState.SETTLED;
        if (answer != 1 && answer != 0) return ConsentState.ASK;
        return ConsentState.RESEND;
    }
}
