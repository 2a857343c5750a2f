package com.renvaren.dmdplayground.license;

import com.renvaren.dmdplayground.license.LicenseChecker.PlayStatus;

/**
 * Pure decision helpers for the license freshness/state logic.
 */
public abstract class VerificationPolicy {
    /** Re-check an ACTIVE verdict at most this often. */
    private static final long ACTIVE_REVERIFY_MS = 12L * 3600_000L;
    /** Re-check a definitive INACTIVE verdict at most this often. */
    private static final long RETRY_MS = 3600_000L;
    /** Minimum spacing between server verifications. */
    private static final long MIN_REFRESH_SPACING_MS = 600_000L;
    /** An undecided state stays PENDING this long, then becomes UNCONFIRMED. */
    private static final long UNCONFIRMED_GRACE_MS = 7L * 86400_000L;

    /** Higher = more trusted. */
    public static int toRank(PlayStatus.VerificationState state) {
        // Ranks are only meaningful relative to each other. A null state throws
        // NullPointerException from the enum switch.
        switch (state) {
            case VERIFIED:
                return 4;
            case PENDING:
                return 3;
            case UNCONFIRMED:
                return 2;
            case REFUSED:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Map cached license state to a verification verdict. An active state
     * verifies; a definitive INACTIVE refuses; an undecided state grants a
     * one-week grace window measured from {@code sinceMs}.
     */
    public static PlayStatus.VerificationState computeVerification(LicenseState cached, long sinceMs, long nowMs) {
        // Active is checked first, so an UNKNOWN with is_active:true verifies. A null cache or a
        // non-definitive state falls through to the grace window.
        if (cached != null && cached.isActive()) {
            return PlayStatus.VerificationState.VERIFIED;
        }
        if (cached != null && cached.isInactiveDefinitive()) {
            return PlayStatus.VerificationState.REFUSED;
        }
        // Example: sinceMs 3 days before nowMs gives PENDING, and exactly 7 days (604,800,000 ms)
        // gives UNCONFIRMED.
        return (nowMs - sinceMs) < UNCONFIRMED_GRACE_MS
                ? PlayStatus.VerificationState.PENDING
                : PlayStatus.VerificationState.UNCONFIRMED;
    }

    /** True if this state lets the user in. */
    public static boolean isAcceptable(PlayStatus.VerificationState state) {
        // PENDING is accepted, so an undecided user keeps access through the 7-day grace.
        // UNCONFIRMED and REFUSED do not.
        return state == PlayStatus.VerificationState.VERIFIED || state == PlayStatus.VerificationState.PENDING;
    }

    /**
     * Should a server call go out? Never when the last attempt is too recent;
     * otherwise when nothing is cached, the cached verdict belongs to another
     * account, or it has aged past its window (12 h for ACTIVE, 1 h for a
     * definitive INACTIVE). Any other verdict always refreshes.
     */
    public static boolean needsRefresh(LicenseState cached, String account, long lastGlobalAttemptMs, long nowMs) {
        // A value of 0 or less means no prior attempt. Spacing wins over everything else, even a
        // null cache or an account change. Example: an attempt 5 min ago returns false; 10 min or
        // more does not.
        if (lastGlobalAttemptMs > 0 && (nowMs - lastGlobalAttemptMs) < MIN_REFRESH_SPACING_MS) {
            return false;
        }
        if (cached == null) return true;
        // A null account matches a cached "", consistent with LicenseState storing null as "".
        String wantedAccount = account == null ? "" : account;
        if (!cached.account.equals(wantedAccount)) return true;
        long age = nowMs - cached.checkedAt;
        // Example: ACTIVE checked 11 h ago returns false; at 12 h (43,200,000 ms) it returns true.
        if (cached.state == LicenseState.VerifyState.ACTIVE) return age >= ACTIVE_REVERIFY_MS;
        if (cached.isInactiveDefinitive()) return age >= RETRY_MS;
        // UNKNOWN and non-definitive INACTIVE refresh whenever spacing allows.
        return true;
    }
}
