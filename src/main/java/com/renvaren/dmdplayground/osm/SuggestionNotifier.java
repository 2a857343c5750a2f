package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Decides, fix by fix, when to offer a suggestion the rider is riding on: after a minimum along-track
 * distance on suggestions of one kind, with a quiet gap between any two offers and a per-place cooldown
 * so the same spot is not offered again within a day.
 */
public final class SuggestionNotifier {

    /** Within this of the suggestion geometry it is treated as being on it. */
    static final double ON_M = 15;
    /** Distance ridden off any suggestion after which the along-track state is forgotten. */
    static final double OFF_GRACE_M = 30;
    /** Along-track distance on a suggestion before it is offered. */
    static final double ALONG_MISSING_M = 80;
    static final double ALONG_DETAILS_M = 150;
    /** Quiet period after any offer. */
    static final long GAP_MS = 10 * 60_000L;
    /** Per-place cooldown: a suggestion of the same kind this close is not re-offered within the day. */
    static final double SAME_PLACE_M = 1000;
    static final long SAME_PLACE_MS = 24 * 60 * 60_000L;

    private int kind;
    private double along;
    private double offM;
    private double lastLat = Double.NaN, lastLon = Double.NaN;
    /**
     * Half of MIN_VALUE keeps timeMs - lastOfferMs from overflowing, so the first offer always
     * clears GAP_MS.
     */
    private long lastOfferMs = Long.MIN_VALUE / 2;
    /** {lat, lon, timeMs, kind}. */
    private final List<double[]> offered = new ArrayList<>();

    /**
     * Feed one valid fix. Returns the suggestion to offer, or null.
     */
    public Suggestion onFix(long timeMs, double lat, double lon, double bearingDeg, Suggestions near) {
        // The first fix after construction or reset() adds no distance.
        double step = Double.isNaN(lastLat) ? 0 : OsmGeoMath.distanceMeters(lastLat, lastLon, lat, lon);
        lastLat = lat;
        lastLon = lon;

        Suggestions.Hit here = near != null ? near.onIt(lat, lon, bearingDeg, ON_M) : null;
        if (here == null) {
            offM += step;
            // Short drifts off the geometry keep the count. Only more than 30 m off in total
            // clears it.
            if (offM > OFF_GRACE_M) {
                kind = 0;
                along = 0;
            }
            return null;
        }
        offM = 0;

        // A different kind restarts the along-track count.
        if (here.suggestion.kind != kind) {
            kind = here.suggestion.kind;
            along = 0;
            // The first fix on a new kind only arms the counter. Distance counts from the next fix
            // on.
            return null;
        }
        along += step;
        if (along < (kind == Suggestion.MISSING_TRACK ? ALONG_MISSING_M : ALONG_DETAILS_M)) return null;
        if (timeMs - lastOfferMs < GAP_MS) return null;
        if (offeredNear(lat, lon, kind, timeMs)) return null;

        // Along is then pinned to negative infinity, so no step sum reaches a threshold. It
        // returns to 0 only after OFF_GRACE_M off, a kind change, or reset().
        lastOfferMs = timeMs;
        offered.add(new double[]{lat, lon, timeMs, kind});
        // No further offer until the rider has left the suggestion long enough for the state to reset.
        along = Double.NEGATIVE_INFINITY;
        return here.suggestion;
    }

    private boolean offeredNear(double lat, double lon, int kind, long timeMs) {
        Iterator<double[]> it = offered.iterator();
        while (it.hasNext()) {
            double[] o = it.next();
            // Expired entries are pruned during lookup, so the list holds at most one day of
            // offers.
            if (timeMs - (long) o[2] > SAME_PLACE_MS) {
                it.remove();
                continue;
            }
            // Kind and time are stored as doubles in the array and cast back here.
            if ((int) o[3] != kind) continue;
            if (OsmGeoMath.distanceMeters(o[0], o[1], lat, lon) <= SAME_PLACE_M) return true;
        }
        return false;
    }

    /** Forget ride context — the per-place memory and the last offer time survive. */
    public void reset() {
        kind = 0;
        along = 0;
        offM = 0;
        lastLat = Double.NaN;
        lastLon = Double.NaN;
    }
}
