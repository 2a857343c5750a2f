package com.renvaren.dmdplayground.hub.liveevent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reminders for an event's timed places: each place with a reminder is told once, when its
 * reminder time has come and the rider has neither reached it nor stands near it.
 */
public final class PositionTracker {

    /** Within this distance the rider is at the place and needs no reminder. */
    private static final double NEAR_M = 300.0;

    public static final class Alert {
        public final Place place;
        /** Whole minutes until the place's time; 0 or less once it is due. */
        public final long minutesLeft;

        public Alert(Place place, long minutesLeft) {
            this.place = place;
            this.minutesLeft = minutesLeft;
        }
    }

    /** Ids of the places already told. */
    private final Set<String> given = new HashSet<>();

    public Set<String> getGiven() {
        return given;
    }

    public void reset() {
        given.clear();
    }

    public void restore(Collection<String> placeIds) {
        given.addAll(placeIds);
    }

    /**
     * @param visits place id to the time the rider reached it
     * @param lat    the rider's position, NaN when unknown
     */
    public List<Alert> check(List places, Map visits, long nowMs, double lat, double lon) {
        if (places == null || places.isEmpty()) return Collections.emptyList();
        List<Alert> out = new ArrayList<>();
        for (Object o : places) {
            Place p = (Place) o;
            if (p == null || p.atMillis <= 0 || p.remindMinutes <= 0 || given.contains(p.id)) continue;
            if (visits != null && visits.containsKey(p.id)) continue;
            if (nowMs < p.atMillis - p.remindMinutes * 60_000L) continue;
            given.add(p.id);
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && ArrivalDetector.isValidCoord(p.lat, p.lon)
                    && AlertTracker.haversineMeters(lat, lon, p.lat, p.lon) <= NEAR_M) continue;
            out.add(new Alert(p, (p.atMillis - nowMs) / 60_000L));
        }
        return out;
    }
}
