/*
 * Routes one leg during route diagnosis and repair. onDistance stores the leg distance; onRoute
 * stores points and details, clears pending and posts diagnoseNext to go on to the next leg. On
 * error a batch run drops both leg endpoints from repaired and moves on; otherwise one endpoint is
 * chosen and re-matched through requestRouteSegment, where a match is applied as a repair and a
 * miss either deactivates that via and restarts diagnosis or records the leg as failed. The
 * counters array and the failed and repaired sets are shared across legs.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteMatchUtils;

import java.util.List;
import java.util.Set;

public class RouteRepairCallback implements BRouterClient.RouteCallback {

    public RouteRepairCallback(MapScreen screen, MapScreen.RouteLeg leg, boolean batch,
                        int[] counters, GpxFile file, GpxRoute route, List<GpxPoint> via,
                        List<MapScreen.RouteLeg> legs, String period, String profile,
                        Set<Integer> failed, Set<Integer> repaired) {
        this.leg = leg;
        this.batch = batch;
        this.counters = counters;
        this.file = file;
        this.route = route;
        this.via = via;
        this.legs = legs;
        this.period = period;
        this.profile = profile;
        this.failed = failed;
        this.repaired = repaired;
        this.screen = screen;
    }

    private final MapScreen.RouteLeg leg;
    private final boolean batch;
    /**
     * Slot 0 counts legs routed outside a batch, slot 1 applied repairs and slot 2 vias skipped
     * with a restart; one array is passed along so the counts carry from leg to leg.
     */
    private final int[] counters;
    private final GpxFile file;
    private final GpxRoute route;
    private final List<GpxPoint> via;
    private final List<MapScreen.RouteLeg> legs;
    private final String period;
    private final String profile;
    private final Set<Integer> failed;
    private final Set<Integer> repaired;
    private final MapScreen screen;

    @Override
    public void onRoute(List points, List details) {
        // The leg is filled in and marked not pending before diagnoseNext is posted, so it sees
        // this leg as routed.
        leg.points = points;
        leg.details = details;
        leg.pending = false;
        if (!batch) counters[0]++;
        screen.mainHandler.post(() -> screen.diagnoseNext(file, route, via, legs,
                period, profile, failed, repaired, counters));
    }

    @Override
    public void onDistance(double meters) {
        leg.distance = meters;
    }

    @Override
    public void onError(String message) {
        screen.mainHandler.post(() -> {
            // Stops if the track is gone, without continuing the diagnosis.
            if (screen.isTrackGone(file)) return;
            if (batch) {
                // Batch errors clear both endpoints of the leg, index and index + 1, from
                // repaired.
                repaired.remove(leg.index);
                repaired.remove(leg.index + 1);
                screen.diagnoseNext(file, route, via, legs, period, profile,
                        failed, repaired, counters);
                return;
            }
            // Pick a leg endpoint to retry: first one that failed matching and
            // was not repaired yet; with no matching failures, the leg's start
            // if the previous leg is still pending, else its target.
            int pick = -1;
            if (screen.unmatchedVias.contains(leg.index) && !repaired.contains(leg.index)) {
                pick = leg.index;
            } else if (screen.unmatchedVias.contains(leg.index + 1) && !repaired.contains(leg.index + 1)) {
                pick = leg.index + 1;
            } else if (screen.unmatchedVias.isEmpty()) {
                // Example with no unmatched vias: leg 2 after a still-pending leg 1 picks via 2;
                // otherwise via 3, capped at via.size() - 1. A pick already repaired becomes -1.
                if (leg.index > 0 && legs.get(leg.index - 1).pending) {
                    pick = leg.index;
                } else {
                    pick = Math.min(leg.index + 1, via.size() - 1);
                }
                if (repaired.contains(pick)) pick = -1;
            }
            // With no endpoint left to retry, the leg is recorded as failed and diagnosis moves
            // on.
            if (pick < 0) {
                failed.add(leg.index);
                screen.diagnoseNext(file, route, via, legs, period, profile,
                        failed, repaired, counters);
                return;
            }
            final int target = pick;
            screen.requestRouteSegment(file, route, via, target,
                    RouteMatchUtils.getMatchProfile(period, true), fixed -> {
                if (screen.isTrackGone(file)) return;
                if (fixed == null) {
                    // Matching failed even with the nudged position: skip this
                    // via and restart the diagnosis, a bounded number of times.
                    if (via.size() > 2 && screen.repairAttempts < 4) {
                        screen.repairAttempts++;
                        counters[2]++;
                        via.get(target).setActive(false);
                        // Route flags are cleared before diagnoseRoute restarts, and the return
                        // skips diagnoseNext so this run does not continue as well.
                        screen.clearRouteFlags(file);
                        Log.d("RouteRepair", "Skipped via " + target
                                + " — restarting diagnosis (" + screen.repairAttempts + ")");
                        screen.diagnoseRoute(file, route, period, profile);
                        return;
                    }
                    failed.add(leg.index);
                } else {
                    // Matched: apply the repaired position for this via.
                    GpxPoint original = via.get(target);
                    // The current via is read before applyRepair, so it receives both the previous
                    // and the matched point.
                    screen.applyRepair(file, route, via, target, original, fixed);
                    repaired.add(target);
                    counters[1]++;
                }
                screen.diagnoseNext(file, route, via, legs, period, profile,
                        failed, repaired, counters);
            });
        });
    }
}
