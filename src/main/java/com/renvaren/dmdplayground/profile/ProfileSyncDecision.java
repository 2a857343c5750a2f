package com.renvaren.dmdplayground.profile;

/**
 * Pure-Java policy decisions for profile sync: which action to take for a
 * pulled profile, what retry backoff applies, and whether an upload may run.
 * No context, files, handler or network are involved.
 */
public final class ProfileSyncDecision {

    public enum DecisionAction { SETTLE_PHOTO, KEEP_LOCAL, ADOPT }

    public final DecisionAction action;
    /** Machine-readable reason. */
    public final String reason;
    /**
     * Delay before the next retry, in milliseconds. Only meaningful when
     * {@link #action} is {@link DecisionAction#KEEP_LOCAL}. Zero for the other actions.
     */
    public final long retryDelayMs;

    public ProfileSyncDecision(DecisionAction action, String reason, long retryDelayMs) {
        this.action = action;
        this.reason = reason;
        this.retryDelayMs = retryDelayMs;
    }

    /** Convenience: an {@link DecisionAction#ADOPT} decision with no delay. */
    public static ProfileSyncDecision adopt(String reason) {
        // An adopt decision always carries a zero delay.
        return new ProfileSyncDecision(DecisionAction.ADOPT, reason, 0L);
    }

    /**
     * Reconciles a background pull against local state.
     *
     * <p>Priority order (first match wins):</p>
     * <ol>
     *   <li>photo-only mismatch → {@link DecisionAction#SETTLE_PHOTO}</li>
     *   <li>no remote row → {@link DecisionAction#ADOPT}</li>
     *   <li>else with {@code lostOwnUpload} → keep local</li>
     *   <li>else with no base change → adopt ({@code adopted_no_baseline} when an edit
     *       is in flight or an upload was rejected)</li>
     *   <li>else with an edit in flight → keep local</li>
     *   <li>else with {@code uploadRejected}: adopt when the local version is not newer
     *       than the remote one, otherwise keep local</li>
     *   <li>else (normal server write on an unchanged base) → adopt</li>
     * </ol>
     *
     * <p>A keep-local outcome becomes {@code adopted_conflict_limit} once
     * {@code localAttempts >=} {@link #CONFLICT_UPLOAD_LIMIT}.</p>
     */
    public static ProfileSyncDecision decide(boolean remoteExists,
                                             boolean photoOnlyMismatch,
                                             boolean baseChanged,
                                             boolean lostOwnUpload,
                                             boolean editInFlight,
                                             boolean uploadRejected,
                                             long localVersion,
                                             long remoteVersion,
                                             int localAttempts) {
        // A photo-only mismatch outranks every other input, even a missing remote row.
        if (photoOnlyMismatch) {
            return new ProfileSyncDecision(DecisionAction.SETTLE_PHOTO, "settled_photo_only", 0L);
        }
        if (!remoteExists) {
            return adopt("adopted");
        }
        String reason;
        // This check comes before baseChanged, so a lost own upload keeps local even on an
        // unchanged base.
        if (lostOwnUpload) {
            reason = "kept_own_lost_upload";
        } else if (!baseChanged) {
            // The distinct reason marks an adopt that discarded an in-flight edit or a rejected
            // upload.
            if (editInFlight || uploadRejected) {
                return adopt("adopted_no_baseline");
            }
            return adopt("adopted");
        } else if (editInFlight) {
            reason = "kept_edit_in_flight";
        } else if (uploadRejected) {
            // Equal versions go to the server: local 5 against remote 5 adopts, while local 6
            // against remote 5 keeps local.
            if (localVersion <= remoteVersion) {
                return adopt("adopted_server_newer");
            }
            reason = "kept_upload_rejected";
        } else {
            return adopt("adopted");
        }
        // The limit covers every keep-local reason. Attempts 0, 1 and 2 keep local with delays of
        // 1 s, 15 s and 60 s. Attempt 3 adopts.
        if (localAttempts >= CONFLICT_UPLOAD_LIMIT) {
            return adopt("adopted_conflict_limit");
        }
        // A keep-local decision always carries a positive delay, taken from the next attempt
        // number.
        return new ProfileSyncDecision(DecisionAction.KEEP_LOCAL, reason, backoffMillis(localAttempts + 1));
    }

    /** After this many kept-local reconciliations, stop looping and adopt the server. */
    private static final int CONFLICT_UPLOAD_LIMIT = 3;

    /** Whether sync waits for the rider's choice before the first round: a classic migration is pending, or
     *  this device was never in sync with an account (no version seen, no slot in sync) yet holds its own
     *  profiles. */
    public static boolean shouldHoldFirstLogin(boolean migrationPending, long lastSeenVersion, boolean anyInSync,
                                               boolean hasLocalData) {
        return migrationPending || (lastSeenVersion == 0L && !anyInSync && hasLocalData);
    }

    /** Whether a profile edit made while sync is stopped is stamped as a local change: only one near a
     *  rider action. */
    public static boolean shouldStampWhileStopped(boolean running, boolean nearRiderAction) {
        return !running && nearRiderAction;
    }

    /** Single predicate for "is an upload allowed to proceed right now?". */
    public static boolean canUploadNow(boolean inFlight, long retryDelayMs, boolean paused, boolean settingsReady) {
        // All four conditions must hold. Any positive pending delay blocks the upload, while zero
        // or a negative delay allows it.
        return !inFlight && retryDelayMs <= 0L && !paused && settingsReady;
    }

    /** True when either flag is set. */
    public static boolean anyOf(boolean first, boolean second) {
        return first || second;
    }

    /** Retry delay in milliseconds for the given attempt number. */
    public static long backoffMillis(int attempts) {
        // Zero or negative attempts also get 1 s. Every attempt from 3 upward is capped at 60 s.
        if (attempts <= 1) return 1000L;
        if (attempts == 2) return 15000L;
        return 60000L;
    }
}
