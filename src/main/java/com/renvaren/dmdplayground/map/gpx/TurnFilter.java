package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Helpers for suppressing slight turns.
 *
 * <ul>
 *   <li>{@link #decideDrop(String, String, String, String)} compares the identity
 *       (name or ref) of the roads before and after a turn.</li>
 *   <li>{@link #markSlightTurns(List)} marks slight turns that lie close to the
 *       next or previous instruction as {@code isAlternate = true}.</li>
 * </ul>
 */
public abstract class TurnFilter {

    // =========================================================================
    // Public enums
    // =========================================================================

    /**
     * Outcome of {@link #decideDrop(String, String, String, String)}.
     */
    public enum DropDecision {
        KEEP,
        DROP_SAME_ROAD,
        DROP_BOTH_UNKNOWN
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Core logic — decides whether a turn should be suppressed based on the identity
     * of the roads before and after it.
     *
     * <p>Matching rules (applied in order):</p>
     * <ol>
     *   <li>If <em>both</em> name AND ref are missing on both sides → {@link DropDecision#DROP_BOTH_UNKNOWN}.</li>
     *   <li>If <em>only one side</em> is missing identity → {@link DropDecision#KEEP}.
     *       Incomplete data is not evidence that the road is the same.</li>
     *   <li>If names are present on both sides → {@link DropDecision#DROP_SAME_ROAD}
     *       when they are equal, otherwise {@link DropDecision#KEEP}.</li>
     *   <li>If names are missing on both sides and refs are present on both sides →
     *       {@link DropDecision#DROP_SAME_ROAD} when the refs are equal, otherwise
     *       {@link DropDecision#KEEP}.</li>
     *   <li>All other cases → {@link DropDecision#KEEP}.</li>
     * </ol>
     *
     * @param fromName Name of the road before the turn (may be null or empty).
     * @param fromRef  Ref of the road before the turn (may be null or empty).
     * @param toName   Name of the road after the turn (may be null or empty).
     * @param toRef    Ref of the road after the turn (may be null or empty).
     * @return         {@link DropDecision#DROP_SAME_ROAD} if both sides are the same road,
     *                 {@link DropDecision#DROP_BOTH_UNKNOWN} if neither side has an identity,
     *                 otherwise {@link DropDecision#KEEP}.
     */
    public static DropDecision decideDrop(String fromName, String fromRef,
                                           String toName,   String toRef) {
        // An empty string counts as missing, the same as null.
        final boolean fromHasIdentity = isNotEmpty(fromName) || isNotEmpty(fromRef);
        final boolean toHasIdentity   = isNotEmpty(toName)   || isNotEmpty(toRef);

        // Rule 1: both sides have no identity
        if (!fromHasIdentity && !toHasIdentity) return DropDecision.DROP_BOTH_UNKNOWN;
        // Rule 2: only one side has identity -> can't confirm same road, keep
        if (fromHasIdentity != toHasIdentity)   return DropDecision.KEEP;
        // Rule 3 & 4: both sides have identity — compare in priority order
        if (isNotEmpty(fromName) && isNotEmpty(toName)) {
            // Names are present on both sides — compare them directly.
            return fromName.equals(toName) ? DropDecision.DROP_SAME_ROAD : DropDecision.KEEP;
        }

        // Reached only when at least one side lacks a name. A name on one side against only a ref
        // on the other falls through to KEEP. Name and ref comparisons are exact and
        // case-sensitive.
        if (!isNotEmpty(fromName) && !isNotEmpty(toName)&&isNotEmpty(fromRef) && isNotEmpty(toRef)) {
            // Names are missing — fall back to ref (road number) comparison.
            return fromRef.equals(toRef) ? DropDecision.DROP_SAME_ROAD : DropDecision.KEEP;
        }

        return DropDecision.KEEP;
    }

    /**
     * Batch version — iterates a full instruction list and marks every slight turn
     * that should be suppressed as {@code isAlternate = true}.
     *
     * @param instructions Ordered instruction list from navigation callbacks.
     *                     Null or single-element lists are silently accepted.
     * @return             Number of instructions whose flags were changed.
     */
    public static int markSlightTurns(List<RouteInstruction> instructions) {
        // Null or one-element lists change nothing and return 0.
        if (instructions == null || instructions.size() < 2) return 0;

        int changed = 0;

        // Walks from the end so later instructions are settled first. nextValidInstruction then
        // skips any just marked alternate, so a suppressed slight turn never serves as the next
        // neighbour for an earlier one.
        for (int i = instructions.size() - 1; i >= 0; i--) {
            final RouteInstruction curr = instructions.get(i);
            if(curr==null)continue;
            final RouteInstruction.TurnType turnType = curr.getTurnType();

            if(turnType != RouteInstruction.TurnType.SLIGHT_LEFT && turnType != RouteInstruction.TurnType.SLIGHT_RIGHT) continue;
            // Already-alternate instructions are left as they are and not counted.
            if(curr.hasAlternate())continue;

            // a named road / junction exists then the turn should be visible as it requires rider attention.
            if(hasNamedRoad(curr)) continue;

            boolean closeToNeighbour = false;

            // Check pair-wise with next
            {
                // The threshold is 80 m when the neighbour is a roundabout, otherwise 30 m. A
                // distance equal to the threshold counts as close.
                final RouteInstruction next = nextValidInstruction(instructions, i);

                if (next != null) {
                    final double threshold = (next.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT) ? 80.0 : 30.0;
                    final double delta = haversineMeters(
                            curr.getLatitude(), curr.getLongitude(),
                            next.getLatitude(), next.getLongitude());
                    if (delta <= threshold) {
                        closeToNeighbour = true;
                    }
                }
            }

            // Check pair-wise previous
            {
                // The previous side is checked only when the next side did not match. It takes
                // index i - 1 directly, even if that entry is alternate, and that entry has not
                // yet been processed in this backward pass. A null entry there means no previous
                // check.
                if(!closeToNeighbour && i > 0) {
                    final RouteInstruction previous = instructions.get(i - 1);
                    if (previous != null) {
                        final double threshold = (previous.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT) ? 80.0 : 30.0;
                        final double delta = haversineMeters(
                                previous.getLatitude(), previous.getLongitude(),
                                curr.getLatitude(), curr.getLongitude());
                        if (delta <= threshold) {
                            closeToNeighbour = true;
                        }
                    }
                }
            }

            if (closeToNeighbour) {
                // Both flags are set together, and changed counts each marked instruction once.
                curr.setAlternate(true);
                curr.setFinal(true);
                changed++;
            }
        }
        return changed;
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /**
     * Returns true if an instruction has a destination, a "towards" text or sub-steps.
     * @param instruction            instruction to check.
     * @return                  True if the instruction names a road or junction.
     */
    public static boolean hasNamedRoad(RouteInstruction instruction) {
        // A null instruction counts as unnamed.
        if (instruction == null) return false;
        return isNotEmpty(instruction.getDestination()) || isNotEmpty(instruction.getTowards()) || instruction.hasSubSteps();
    }

    /**
     * Returns true if a instruction is a slight left or a slight right
     * @param instruction            instruction to check  .
     * @return                  True if is slight left or right.
     */
    public static boolean isSlightTurn(RouteInstruction instruction) {
        if (instruction == null) return false;
        RouteInstruction.TurnType t = instruction.getTurnType();
        return t == RouteInstruction.TurnType.SLIGHT_LEFT || t == RouteInstruction.TurnType.SLIGHT_RIGHT;
    }

    /**
     * Returns the first later entry that is neither null nor alternate, or null when none remains.
     */
    public static RouteInstruction nextValidInstruction(List<RouteInstruction> list, int index) {
        int count = index+1;
        while (count < list.size()) {
            RouteInstruction r = list.get(count);
            count++;
            if(r == null) continue;
            if(r.hasAlternate()) continue;
            return r;
        }
        return null;
    }


    /** True if the string is non-null and non-empty. */
    public static boolean isNotEmpty(String s) {
        // Whitespace-only strings count as not empty.
        return s != null && !s.isEmpty();
    }

    /**
     * Straight-line (Haversine) distance between two WGS-84 coordinates, in metres.
     *
     * @param lat1 Latitude of point 1 in decimal degrees.
     * @param lon1 Longitude of point 1 in decimal degrees.
     * @param lat2 Latitude of point 2 in decimal degrees.
     * @param lon2 Longitude of point 2 in decimal degrees.
     * @return     Distance in metres.
     */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // Same formula and radius as GpxRouteMath.distanceMeters.
        final double R = 6_371_000.0; // mean Earth radius in meters
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a    = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
