/*
 * Drops a turn instruction when it lies within 30 m before a roundabout instruction, and returns
 * how many were dropped. The list is walked from the back, so each removal only shifts entries
 * that were already visited. Separation is measured with a great-circle distance on a spherical
 * Earth.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.List;
import java.util.Locale;

public abstract class RoundaboutNoiseFilter {

    public static int removeRoundaboutNoise(List route) {
        if (route == null || route.size() < 2) {
            return 0;
        }
        int removed = 0;
        // After index i is removed, the next pass reads the same roundabout at index i, so a run
        // of close instructions before one roundabout can all be dropped.
        for (int i = route.size() - 2; i >= 0; i--) {
            RouteInstruction current = (RouteInstruction) route.get(i);
            RouteInstruction next = (RouteInstruction) route.get(i + 1);
            if (next.getTurnType() != RouteInstruction.TurnType.ROUNDABOUT) {
                continue;
            }
            // Other roundabouts, the destination and waypoints are always kept, however close they
            // are.
            if (current.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT
                    || current.getTurnType() == RouteInstruction.TurnType.DESTINATION
                    || current.isWaypoint()) {
                continue;
            }
            double separation = haversineMeters(current.getLatitude(), current.getLongitude(),
                    next.getLatitude(), next.getLongitude());
            // The negated test also skips a NaN separation. A gap of 12.3 m is dropped, and so is
            // exactly 30.0 m.
            if (!(separation <= 30.0)) {
                continue;
            }
            Log.d("RoundaboutNoiseFilter", "dropping \"" + current.getInstruction()
                    + "\" " + String.format(Locale.US, "%.1fm", separation)
                    + " before roundabout \"" + next.getInstruction() + "\"");
            route.remove(i);
            removed++;
        }
        return removed;
    }

    /**
     * Haversine formula with a mean Earth radius of 6371000 m. Inputs are in degrees and the
     * result is in meters.
     */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
