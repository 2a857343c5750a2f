/*
 * Receives one BRouter result for one route of a GPX file and writes the outcome into the stored
 * copy of that file. On either outcome it posts processNextRoute on the UI handler so the shared
 * queue moves on. On success it optionally gates the line through RouteAnalyzer, re-resolves the
 * target file, then stores points, instructions, distance and profile before saving. On failure it
 * records diagnostics and marks the route failed, keeping a fallback or last good line. For
 * navigation files it then chooses between offline map prompts, retries, alternates and fallbacks.
 */
package com.renvaren.dmdplayground;

import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteAnalyzer;
import com.renvaren.dmdplayground.map.gpx.RouteCandidate;
import com.renvaren.dmdplayground.map.gpx.RouteMatch;

import java.util.List;
import java.util.Queue;

/**
 * Callback for a BRouter route calculation. Applies the result to the specific GPX file.
 * Uses processNextRoute(file, queue, onDone) to pass file through queue chain.
 */
public class QueuedRouteCalcCallback implements BRouterClient.RouteCallback {
    /**
     * Filled by onDistance and copied into the route in onRoute. Stays -1.0 if no distance was
     * reported before onRoute.
     */
    public double distance = -1.0;
    public final List avoids;
    public final GpxRoute route;
    public final GpxFile file;
    public final String profile;
    public final List fallbackPoints;
    public final RouteMatch cachedMatch;
    public final Queue queue;
    public final String adventureType;
    public final String note;
    public final boolean checkLine;
    public final Runnable onDone;
    public final long startedAt;
    public final MapScreen outer;
    /**
     * startedAt is passed unchanged to tryFallbackRoute on navigation failures. fallbackPoints and
     * cachedMatch are used only in onError.
     */
    public QueuedRouteCalcCallback(MapScreen outer, boolean checkLine, List avoids, GpxRoute route, GpxFile file,
                              String profile, Queue queue, Runnable onDone, String adventureType, String note,
                              List fallbackPoints, RouteMatch cachedMatch, long startedAt) {
        this.checkLine = checkLine; this.avoids = avoids; this.route = route; this.file = file; this.profile = profile; this.queue = queue; this.onDone = onDone; this.adventureType = adventureType; this.note = note; this.fallbackPoints = fallbackPoints; this.cachedMatch = cachedMatch; this.startedAt = startedAt; this.outer = outer;}

    @Override public void onRoute(List points, List instructions) {
        // Gate the geometry before any store write: a refused line is handled as a failure.
        if (checkLine) {
            // A refused line goes through onError, so it is marked failed, reported and still
            // advances the queue, just as a router error would.
            RouteAnalyzer.RouteQualityResult quality = RouteAnalyzer.analyzeRoute(points, avoids);
            if (!quality.ok) {
                Log.w("RouteCalc", "Route '" + route.getName() + "' of '" + file.getName() + "'"
                        + " refused, profile=" + profile + ": " + quality);
                onError("ROUTE_LINE_REFUSED: " + quality);
                return;
            }
        }
        // Re-resolve the file by id: it could have been removed from the store mid-calc.
        // A file re-imported under the same hub id gets the result on its matching route.
        GpxFile targetFile = MapScreen.getStore(outer) == null ? file : MapScreen.getStore(outer).findById(file.getId());
        GpxRoute targetRoute = route;
        // Lookup order: by id first, then, only for files with a hub id, by name equal to that hub
        // id. A candidate is accepted only if rebindRoute returns a route for it.
        if (targetFile == null && MapScreen.getStore(outer) != null && file.getHubGpxId() != null) {
            GpxFile candidate = MapScreen.getStore(outer).findByName(file.getHubGpxId());
            GpxRoute candidateRoute = candidate == null ? null
                    : MapScreen.rebindRoute(outer, candidate, route);
            if (candidate != null && candidateRoute != null) {
                targetFile = candidate;
                targetRoute = candidateRoute;
                Log.d("RouteCalc", "Route result rebound to re-imported '" + targetFile.getName()
                        + "' route='" + targetRoute.getName() + "'");
            }
        }
        // If anything is unresolved, the result is dropped but the queue still advances, so a
        // removed file does not stall the remaining routes.
        if (targetFile == null || targetRoute == null || MapScreen.getStore(outer) == null) {
            Log.d("RouteCalc", "Route callback for removed file '" + file.getName()
                    + "' — advancing queue without write");
            MapScreen.getUiHandler(outer).post(() ->
                    MapScreen.processNextRoute(outer, file, queue, onDone));
            return;
        }

        targetRoute.setCalculatedPoints(points);
        targetRoute.setInstructionPoints(MapScreen.toInstructionPoints(instructions));
        targetRoute.setDistance(distance);
        // Profile choice: any non-empty adventureType forces adventure-advanced. Otherwise profile
        // is used, with road-fast-all when it is null. The note becomes the description only in
        // that null-profile case.
        if (adventureType != null && !adventureType.isEmpty()) {
            targetRoute.setRoutingProfile("adventure-advanced");
        } else {
            if (profile == null && note != null && !note.isEmpty()) {
                targetRoute.setDescription(note);
            }
            targetRoute.setRoutingProfile(profile != null ? profile : "road-fast-all");
        }
        // Read before the flag is cleared. It is true only when this route had failed before, the
        // one case that posts onRouteUpdated below.
        boolean wasModified = targetRoute.isCalcFailed();
        targetRoute.setCalcFailed(false);
        // A successful calc clears the subtitle.
        targetRoute.setCalcFailReason(null);

        // Saved before applyRouteResult, so the stored copy already holds the new line when the
        // result is applied.
        MapScreen.getStore(outer).saveFile(targetFile);

        MapScreen.applyRouteResult(outer, targetFile, targetRoute, avoids);

        if (wasModified) {
            MapScreen.getUiHandler(outer).post(() -> MapScreen.onRouteUpdated(outer));
        }

        // The log uses the original file and route, whose names can differ from a rebound target.
        Log.d("RouteInstr", "=== ROUTE CALCULATED: '" + file.getName() + "'"
                + " route='" + route.getName() + "'"
                + " pts=" + points.size()
                + " instructions=" + instructions.size()
                + " profile=" + route.getRoutingProfile() + " ===");

        // Navigation files also pass the new line to the instruction display.
        if (file.isNavigation()) {
            // Posted before the queue step, so on the UI handler the instruction display updates
            // before the next route starts.
            MapScreen.getUiHandler(outer).post(() -> {
                MapScreen.hideRouteProgress(outer);
                MapScreen.showInstructions(outer, points, route.getPoints());
            });
        }

        MapScreen.getUiHandler(outer).post(() -> {
            MapScreen.processNextRoute(outer, file, queue, onDone);
        });
    }

    @Override public void onDistance(double distance) { this.distance = distance; }

    @Override public void onError(String message) {
        // Decides the recorded reason below: route_line_refused for refused lines, brouter_failed
        // for every other message.
        boolean isRouteLine = RouteAnalyzer.isRouteRefused(message);
        Log.e("ModulesManager", "Route calculation failed for '" + file.getName() + "'"
                + " route='" + route.getName() + "': " + message);
        // Record the failure for routes that have track info or come from the hub.
        if (route.getTrackInfo() != null || file.getHubGpxId() != null) {
            String brouterMsg = message;
            // The router client's failure summary, when present, is appended to the recorded
            // message after " | ".
            String failures = MapScreen.getRouterClient(outer) == null ? null
                    : MapScreen.getRouterClient(outer).describeFailures();
            if (failures != null) brouterMsg += " | " + failures;
            MapScreen.recordRouteFailure(outer, file, route,
                    isRouteLine ? "route_line_refused"
                            : "brouter_failed",
                    route.getTrackInfo(), avoids, brouterMsg);
        }
        // Navigation files skip this store update. Their failure handling is in the posted block
        // further down.
        if (!file.isNavigation()) {
            // Same resolution as onRoute: by id, then by hub id as name when the id lookup misses.
            GpxFile targetFile = MapScreen.getStore(outer) == null ? file : MapScreen.getStore(outer).findById(file.getId());
            GpxRoute targetRoute = route;
            if (targetFile == null && MapScreen.getStore(outer) != null && file.getHubGpxId() != null) {
                GpxFile candidate = MapScreen.getStore(outer).findByName(file.getHubGpxId());
                GpxRoute candidateRoute = candidate == null ? null
                        : MapScreen.rebindRoute(outer, candidate, route);
                if (candidate != null && candidateRoute != null) {
                    targetFile = candidate;
                    targetRoute = candidateRoute;
                }
            }
            if (targetRoute != null) {
                // Mark the route not updated; the subtitle names the reason.
                targetRoute.setCalcFailed(true);
                targetRoute.setCalcFailReason(message);
                // With a fallback line, the route match is also replaced with cachedMatch, cast to
                // RouteCandidate.
                if (fallbackPoints != null) {
                    // A fallback line was given: adopt it and its cached stats
                    targetRoute.setCalculatedPoints(fallbackPoints);
                    targetRoute.setRouteMatch((RouteCandidate) cachedMatch);
                }
                // No fallback line: keep the route's last good line on the map
                else if (MapScreen.keepLastGoodLine(targetRoute, avoids)) {
                    Log.w("RouteCalc", "Recalc of '" + file.getName() + "' route='" + route.getName()
                            + "' failed — its last good line stands in, marked not updated (#2893)");
                }
            }
            if (targetFile != null && MapScreen.getStore(outer) != null) MapScreen.getStore(outer).saveFile(targetFile);
            MapScreen.getUiHandler(outer).post(() -> MapScreen.onRouteUpdated(outer));
            // Flag the failed route by file key and route key.
            String failKey = (file.getHubGpxId() != null ? file.getHubGpxId() : file.getId())
                    + "|" + route.getName();
            // The key joins the hub id (or the local id when there is none) and the route name.
            // For example, hub id abc and route Day 1 give abc|Day 1.
            MapScreen.getUiHandler(outer).post(() -> MapScreen.flagFailedRoute(outer, failKey));
        }
        // Either prefix suppresses the retries and navigation messages below and leads to the
        // offline maps prompt instead.
        boolean isOfflineMaps = message != null && message.startsWith("OFFLINE_MAPS_MISSING:");
        boolean isDataOutdated = message != null
                && message.startsWith("ROUTING_DATA_OUTDATED:");
        boolean isUnreachable = BRouterClient.isRouteUnreachable(message);
        if (file.isNavigation()) {
            MapScreen.getUiHandler(outer).post(() -> {
                MapScreen.hideRouteProgress(outer);
                if (isOfflineMaps || isDataOutdated) outer.promptOfflineMaps();
                // Reports the seconds left before the next automatic attempt, from the route
                // backoff's remaining milliseconds divided by 1000 with integer division.
                if (BRouterClient.isNoMapData(message)) {
                    Log.w("NAV", "Route point has no map data — next automatic attempt in "
                            + MapScreen.getRouteBackoff(outer).remainingMillis(
                            SystemClock.elapsedRealtime()) / 1000L + " s");
                }
                // While navigating, a retry is scheduled only if shouldReroute agrees; otherwise
                // the user is told the route is unavailable. Missing or outdated map data skips
                // both.
                if (MapScreen.isNavigating(outer)) {
                    boolean reroute = MapScreen.shouldReroute(outer, file);
                    if (!isOfflineMaps && !isDataOutdated) {
                        if (reroute) {
                            MapScreen.scheduleRetry(outer, MapScreen.isAggressiveRetry(outer), isUnreachable);
                        } else {
                            outer.showMessage(MapScreen.getAppContext(outer).getString(R.string.route_unavailable));
                        }
                    }
                } else if (MapScreen.tryAlternateRoute(outer, file, route, avoids, message)) {
                    // When not navigating, an accepted alternate route still shows the error
                    // alert. Otherwise a fallback route is tried, and a plain retry is scheduled
                    // only if none started.
                    if (!isOfflineMaps && !isDataOutdated) outer.showAlert(
                            MapScreen.getAppContext(outer).getString(R.string.route_error_title),
                            MapScreen.getAppContext(outer).getString(R.string.route_error_message));
                } else {
                    boolean fallbackStarted
                            = MapScreen.tryFallbackRoute(outer, file, route, message, startedAt);
                    if (!isOfflineMaps && !isDataOutdated && !fallbackStarted) {
                        MapScreen.scheduleRetry(outer, false, isUnreachable);
                    }
                }
            });
        } else {
            // Message choice: missing line, refused line, fallback line or a generic failure
            String routeName = route.getName() != null && !route.getName().isEmpty()
                    ? route.getName()
                    : MapScreen.getAppContext(outer).getString(R.string.default_route_name);
            // Evaluated on the original route. Choice order: no fallback with an existing line
            // gives route_missing. Otherwise a refused line gives route_refused, a fallback gives
            // route_offline, and anything else gives calc_failed. So a refused line with a
            // fallback shows route_refused.
            final boolean routeMissing = fallbackPoints == null && route.hasCalculatedRoute();
            MapScreen.getUiHandler(outer).post(() ->
                    outer.showAlert(MapScreen.getAppContext(outer).getString(R.string.calc_failed_title),
                            MapScreen.getAppContext(outer).getString(
                                    routeMissing
                                            ? R.string.route_missing_message
                                            : isRouteLine
                                            ? R.string.route_refused_message
                                            : fallbackPoints != null
                                            ? R.string.route_offline_message
                                            : R.string.calc_failed_message,
                                    file.getName(), routeName)));
            // Posted after the alert, so on the UI handler the offline maps prompt follows it.
            if (isOfflineMaps || isDataOutdated) MapScreen.getUiHandler(outer).post(() -> outer.promptOfflineMaps());
        }

        // Advance the queue even on error — don't block other routes
        MapScreen.getUiHandler(outer).post(() ->
                MapScreen.processNextRoute(outer, file, queue, onDone));
    }
}
