package com.renvaren.dmdplayground.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable snapshot of session flags: whether a nav session is live, the route it follows,
 * its profile, whether it returns to the route and whether a reroute is in progress.
 *
 * <p>Replaced as a whole on each change, so readers always see a consistent view.</p>
 */
public final class NavSession {

    /** Sentinel — no live session. */
    public static final NavSession EMPTY =
            new NavSession(false, null, null, false, false);

    /**
     * False in EMPTY; NavCore.setRoute creates an active session only together with a non-null
     * fileId.
     */
    public final boolean active;
    @Nullable public final String fileId;
    /** The routing profile the session was started with. */
    @Nullable public final String profile;
    public final boolean returnToRoute;
    /** A reroute is in progress. */
    public final boolean rerouting;

    /**
     * Plain field copy; a null fileId or profile is kept as given.
     */
    public NavSession(
            boolean active,
            @Nullable String fileId,
            @Nullable String profile,
            boolean returnToRoute,
            boolean rerouting) {
        this.active = active;
        this.fileId = fileId;
        this.profile = profile;
        this.returnToRoute = returnToRoute;
        this.rerouting = rerouting;
    }

    /** Copy of this session with the rerouting flag replaced. */
    @NonNull
    public NavSession withRerouting(boolean value) {
        // All other fields, null ones included, are carried over; this instance is not modified.
        return new NavSession(active, fileId, profile, returnToRoute, value);
    }

    @Override
    @NonNull
    public String toString() {
        return "NavSession{active=" + active
                + ", fileId=" + fileId
                + ", returnToRoute=" + returnToRoute
                + ", rerouting=" + rerouting + '}';
    }
}
