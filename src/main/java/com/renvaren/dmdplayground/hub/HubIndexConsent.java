package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-file "allow to be indexed" consent state: a local answer, a settled flag
 * and a 7-day snooze window, stored in shared preferences.
 */
public final class HubIndexConsent {
    /** 7 days. */
    public static final long SNOOZE_MS = 7 * 24 * 60 * 60 * 1000L;

    /** Persisted answer codes. */
    public static final int ANSWER_NONE = -1;
    public static final int ANSWER_NO = 0;
    public static final int ANSWER_YES = 1;

    private static final String PREFS_NAME = "hub_index_consent";
    /**
     * Each key is a prefix joined to the file id, so every file has its own settled, snooze and
     * answer entries.
     */
    private static final String KEY_SETTLED = "settled_";
    private static final String KEY_SNOOZE_UNTIL = "snooze_until_";
    private static final String KEY_ANSWER = "answer_";

    public enum Action { SETTLED, RESEND, ASK }

    private HubIndexConsent() { }

    /**
     * SETTLED when the hub already carries a value; RESEND when a local answer
     * is saved; otherwise ASK.
     *
     * @param hubValue the hub's field — null = never written
     * @param savedAnswer the persisted local answer (ANSWER_* code)
     */
    public static Action decide(Boolean hubValue, int savedAnswer) {
        // A hub value of either true or false counts as settled and wins over any differing local
        // answer.
        if (hubValue != null) return Action.SETTLED;
        if (savedAnswer == ANSWER_YES || savedAnswer == ANSWER_NO) return Action.RESEND;
        return Action.ASK;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the file was marked settled. */
    public static boolean isSettled(Context context, String fileId) {
        return fileId != null && prefs(context).getBoolean(KEY_SETTLED + fileId, false);
    }

    /** The persisted local answer (ANSWER_* code). */
    public static int getAnswer(Context context, String fileId) {
        if (fileId == null) return ANSWER_NONE;
        return prefs(context).getInt(KEY_ANSWER + fileId, ANSWER_NONE);
    }

    /** End of the snooze window, 0 when none, or {@link Long#MAX_VALUE} for a null id. */
    public static long getSnoozeUntil(Context context, String fileId) {
        // Long.MAX_VALUE for a null id means shouldQuery is never true for it.
        if (fileId == null) return Long.MAX_VALUE;
        return prefs(context).getLong(KEY_SNOOZE_UNTIL + fileId, 0L);
    }

    /** Stores the answer and clears any snooze. */
    public static void recordAnswer(Context context, String fileId, boolean yes) {
        if (fileId == null) return;
        // Recording an answer does not mark the file settled, so decide keeps returning RESEND
        // until the hub holds a value.
        prefs(context).edit()
                .putInt(KEY_ANSWER + fileId, yes ? ANSWER_YES : ANSWER_NO)
                .remove(KEY_SNOOZE_UNTIL + fileId)
                .commit();
    }

    /** Marks the file settled and clears any snooze. */
    public static void markSettled(Context context, String fileId) {
        if (fileId == null) return;
        prefs(context).edit()
                .putBoolean(KEY_SETTLED + fileId, true)
                .remove(KEY_SNOOZE_UNTIL + fileId)
                .commit();
    }

    /** Snoozes for 7 days from {@code now}. */
    public static void snooze(Context context, String fileId, long now) {
        if (fileId == null) return;
        // now must be in epoch milliseconds, to match SNOOZE_MS (604_800_000 ms).
        prefs(context).edit()
                .putLong(KEY_SNOOZE_UNTIL + fileId, now + SNOOZE_MS)
                .commit();
    }

    /** Query only when not settled and the snooze window has ended. */
    public static boolean shouldQuery(boolean settled, long snoozeUntil, long now) {
        // A stored snooze of 0 means the query is due at once. When now equals snoozeUntil the
        // window has already ended.
        return !settled && now >= snoozeUntil;
    }
}
