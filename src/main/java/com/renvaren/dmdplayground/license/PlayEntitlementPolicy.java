package com.renvaren.dmdplayground.license;

/**
 * The rules for acting on a Play entitlement verdict — kept apart from the storage in
 * {@link LicenseChecker} so they're pure and visible in one place.
 *
 * <h3>The grace window</h3>
 * States: VERIFIED = Play vouches; REFUSED = Play definitively refuses; PENDING = no
 * vouching or refusing verdict yet, inside the grace window; UNCONFIRMED = the same past
 * the window. VERIFIED and PENDING unlock; UNCONFIRMED and REFUSED do not.
 *
 * <h3>The verification cadence</h3>
 * A vouching verdict is re-checked after 12 h, a refusal after 1 h, and any attempt is
 * followed by a 10-minute back-off before the next one.
 */
final class PlayEntitlementPolicy {

    /** How long access survives without a definitive answer (7 days). */
    static final long GRACE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Re-check interval for a stored refusal. */
    static final long REFUSED_RECHECK_MS = 60L * 60 * 1000;

    /** Minimum spacing between verification attempts. */
    static final long RETRY_MS = 10L * 60 * 1000;

    /** Re-check interval for a stored vouching (ACTIVE) verdict. */
    static final long VOUCHED_RECHECK_MS = 12L * 60 * 60 * 1000;

    private PlayEntitlementPolicy() {}

    /** The lock state for a verdict, given when the grace period started. A stored
     *  verdict is believed over the clock. */
    static LicenseChecker.PlayStatus.State state(PlayVerdict verdict, long noticedAt, long now) {
        // Vouching is tested before refusal, and any stored deciding verdict wins regardless of
        // noticedAt.
        if (verdict != null && verdict.vouches()) return LicenseChecker.PlayStatus.State.VERIFIED;
        if (verdict != null && verdict.refuses()) return LicenseChecker.PlayStatus.State.REFUSED;
        // For example, noticed 6 days ago gives PENDING; 8 days ago gives UNCONFIRMED.
        if (now - noticedAt < GRACE_MS) return LicenseChecker.PlayStatus.State.PENDING;
        return LicenseChecker.PlayStatus.State.UNCONFIRMED;
    }

    /** Whether a state unlocks control. */
    static boolean unlocks(LicenseChecker.PlayStatus.State state) {
        return state == LicenseChecker.PlayStatus.State.VERIFIED
            || state == LicenseChecker.PlayStatus.State.PENDING;
    }

    /**
     * Is a verification due now? A stored verdict only counts for the account it was
     * fetched for, so an account switch makes a check due. Attempts are spaced by
     * {@link #RETRY_MS}.
     */
    static boolean verifyDue(PlayVerdict verdict, String account,
                             long lastAttemptMs, long now) {
        // The back-off comes first, so even an account switch waits out the 10 minutes. A
        // lastAttemptMs of 0 means never attempted.
        if (lastAttemptMs > 0 && now - lastAttemptMs < RETRY_MS) return false;
        if (verdict == null) return true;
        // A null account is compared as "", matching how PlayVerdict stores a signed-out account.
        String mine = account != null ? account : "";
        if (!verdict.account.equals(mine)) return true;
        long age = now - verdict.checkedAtMs;
        // Only ACTIVE gets the 12 h interval. UNKNOWN with is_active vouches in state() but falls
        // through to "due" on every pass.
        if (verdict.state == PlayVerdict.State.ACTIVE) return age >= VOUCHED_RECHECK_MS;
        if (verdict.refuses()) return age >= REFUSED_RECHECK_MS;
        // UNKNOWN and non-definitive INACTIVE verdicts are always due, subject only to RETRY_MS.
        return true;
    }

    /**
     * Ordering for folding several verdicts into one answer: the more open state wins.
     */
    static int rank(LicenseChecker.PlayStatus.State state) {
        // Any state not listed ranks 0, below REFUSED.
        switch (state) {
            case VERIFIED: return 4;
            case PENDING: return 3;
            case UNCONFIRMED: return 2;
            case REFUSED: return 1;
            default: return 0;
        }
    }
}
