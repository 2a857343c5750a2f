/*
 * Holds one route's input points, its computed route and waypoints, display metadata and flags,
 * plus an optional snapshot for getting a computed state back. setRoutePoints clears calculated
 * and drops a snapshot whose route list differs, and updateCache takes a snapshot only while
 * calculated is false. applyCache copies the snapshot's route back and sets calculated.
 * restoreOriginal works only once isRouteCached holds; it also restores the input points and
 * metadata and clears calculated and dirty. needsRecalculation combines frozen, dirty, calculated
 * and the point comparison in isPointsChanged.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stato di una singola rotta: identità, punti, risultato del calcolo, metadati e
 * snapshot di cache.
 */
public class RouteSession {

    // ── Identità e dati di input ────────────────────────────────────────
    public final String routeKey;
    /**
     * Never reassigned, but restoreOriginal empties and refills it, so it must be mutable. The
     * constructor keeps the caller's list itself, not a copy.
     */
    public final List<GpxPoint> points;
    /**
     * setRoutePoints and setWaypoints turn null into an empty list.
     */
    public List<GpxPoint> routePoints = new ArrayList<>();
    public List<GpxPoint> waypoints = new ArrayList<>();
    public String title;
    public String sourceName;
    public String fileName;
    public String detail;
    public String description;
    public RouteCandidate trackInfo;
    /**
     * Starts at -1 with distanceType 0; setDistance stores type 1, and setDistanceWithType stores
     * any type.
     */
    public double distance = -1;
    public int distanceType = 0;

    // ── Calcolo e stato ─────────────────────────────────────────────────
    /** Snapshot di sessione, ripristinabile con {@link #restoreOriginal()}. */
    public transient RouteSnapshot cachedRoute;

    public transient List<List<GpxPoint>> altRoutes;

    public boolean enabled = true;
    public String note = null;
    public boolean roundTrip = false;
    public boolean locked = false;
    public String displayName = null;

    /** Se true, la rotta non richiede mai ricalcolo. */
    public boolean frozen = false;

    public boolean saved = false;

    /**
     * In needsRecalculation, dirty with no waypoints forces recalculation; restoreOriginal clears
     * it.
     */
    public boolean dirty = false;
    public String subtitle = null;

    /**
     * Never null through setSummary; setTrackInfo may replace it with the candidate's profile.
     */
    public String summary = "";

    /**
     * Cleared by setRoutePoints with a non-empty list and by restoreOriginal, and set by
     * applyCache; it also gates updateCache and isRouteCached.
     */
    public boolean calculated = false;

    // ── Costruttori ─────────────────────────────────────────────────────

    public RouteSession(String routeKey, List<GpxPoint> points) {
        this(routeKey, points, null, null);
    }

    public RouteSession(String routeKey, List<GpxPoint> points, String fileName, String detail) {
        this.routeKey = routeKey;
        // A null list becomes a new empty one, so later loops need no null check on points.
        this.points = points != null ? points : new ArrayList<>();
        this.routePoints = new ArrayList<>();
        this.waypoints = new ArrayList<>();
        this.fileName = fileName;
        this.detail = detail;
    }

    // ── Predicati stato ─────────────────────────────────────────────────

    public boolean hasPoints() { return routePoints != null && !routePoints.isEmpty(); }

    public boolean hasWaypoints() { return waypoints != null && !waypoints.isEmpty(); }

    public boolean hasSummary() { return summary != null && !summary.isEmpty(); }

    public boolean isFrozen() { return frozen; }

    public boolean isEnabled() { return enabled; }

    public boolean isSaved() { return saved; }

    public boolean isCalculated() { return calculated; }

    public boolean isRoundTrip() { return roundTrip; }

    public boolean isLocked() { return locked; }

    public boolean isDirty() { return dirty; }

    // ── Identità ────────────────────────────────────────────────────────

    public String getRouteKey() { return routeKey; }

    public String getTitle() { return title; }

    public String getSubtitle() { return subtitle; }

    public void setTitle(String title) { this.title = title; }

    // ── Name, flag, descrizioni ─────────────────────────────────────────

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        // Blank input is stored as null and other input is trimmed: "  Trip " becomes "Trip", "
        // " becomes null.
        this.displayName = (name != null && !name.trim().isEmpty()) ? name.trim() : null;
    }

    public String getSourceName() { return sourceName; }

    public String getFileName() { return fileName; }

    public String getDetail() { return detail; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public String getDescription() { return description; }
    public void setDescription(String d) { this.description = d; }
    public void setSubtitle(String s) { this.subtitle = s; }

    // ── Lettura dati ────────────────────────────────────────────────────

    public List<GpxPoint> getPoints() { return points; }

    public List<GpxPoint> getRoutePoints() { return routePoints; }

    public List<GpxPoint> getWaypoints() { return waypoints; }

    /** Punti non null con flag attivo. */
    public List<GpxPoint> getActivePoints() {
        List<GpxPoint> active = new ArrayList<>();
        // Loops over a copy, so changes made to points during the loop don't disturb the
        // iteration; null entries are skipped.
        for (GpxPoint p : new ArrayList<>(points)) {
            if (p != null && p.isActive()) active.add(p);
        }
        return active;
    }

    public double getDistance() { return distance; }

    public int getDistanceType() { return distanceType; }

    public RouteCandidate getTrackInfo() { return trackInfo; }

    public String getSummary() { return summary; }

    public List<List<GpxPoint>> getAltRoutes() { return altRoutes; }

    // ── Mutazioni per attribuzione ──────────────────────────────────────

    /** Imposta la lista dei punti calcolati. */
    public void setRoutePoints(List<GpxPoint> routePoints) {
        this.routePoints = routePoints != null ? routePoints : new ArrayList<>();
        if (!this.routePoints.isEmpty()) {
            // Identity comparison: only the snapshot's own list keeps the snapshot. An empty or
            // null argument leaves both the snapshot and calculated untouched.
            if (cachedRoute != null && this.routePoints != cachedRoute.routePoints) {
                cachedRoute = null;
            }
            calculated = false;
        }
    }

    public void setWaypoints(List<GpxPoint> waypoints) {
        this.waypoints = waypoints != null ? waypoints : new ArrayList<>();
    }

    public void setAltRoutes(List<List<GpxPoint>> alt) { this.altRoutes = alt; }

    public void setTrackInfo(RouteCandidate trackInfo) {
        this.trackInfo = trackInfo;
        // summary changes only when the candidate has both a profile and points; a null candidate
        // keeps the old summary.
        if (trackInfo != null && trackInfo.hasProfile() && trackInfo.hasPoints()) {
            this.summary = trackInfo.getProfile();
        }
    }

    public void setLocked(boolean locked) { this.locked = locked; }

    public void setRoundTrip(boolean roundTrip) { this.roundTrip = roundTrip; }

    public void setDistance(double d) { setDistanceWithType(d, 1); }
    public void setDistanceWithType(double d, int type) { distance = d; distanceType = type; }

    public void setFrozen(boolean frozen) { this.frozen = frozen; }

    public void setDetail(String detail) { this.detail = detail; }

    /** Imposta il riepilogo; null diventa stringa vuota. */
    public void setSummary(String summary) {
        this.summary = summary != null ? summary : "";
    }

    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setSaved(boolean saved) { this.saved = saved; }
    public void setCalculated(boolean calculated) { this.calculated = calculated; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    // ── Cache di sessione ───────────────────────────────────────────────

    public void updateCache() {
        // No snapshot is taken without route points, while calculated is true, or with more than
        // 2000 input points. Only the calculated case keeps an existing snapshot; the other two
        // drop it.
        if (!hasPoints() || calculated || points.size() > 2000) {
            if (!calculated) cachedRoute = null;
            return;
        }
        RouteSnapshot snapshot = new RouteSnapshot();
        // Route and waypoint lists are shared by reference, which the identity checks in
        // isRouteCached and setRoutePoints rely on. Input points are deep-copied, so later edits
        // to points don't alter the snapshot.
        snapshot.routePoints = this.routePoints;
        snapshot.waypoints = this.waypoints;
        snapshot.points = copyPoints(this.points);
        snapshot.detail = this.detail;
        snapshot.description = this.description;
        snapshot.roundTrip = this.roundTrip;
        snapshot.trackInfo = this.trackInfo;
        snapshot.distance = this.distance;
        snapshot.distanceType = this.distanceType;
        cachedRoute = snapshot;
    }

    public boolean isRouteCached() {
        // True only when calculated is set and routePoints is still the very list stored in the
        // snapshot, as after applyCache.
        return calculated && cachedRoute != null && routePoints == cachedRoute.routePoints;
    }

    public List<GpxPoint> getCachedRoute() {
        // A snapshot route of fewer than two points counts as no cache.
        if (cachedRoute != null && cachedRoute.routePoints != null && cachedRoute.routePoints.size() >= 2)
            return cachedRoute.routePoints;
        return null;
    }

    public List<GpxPoint> getCachedVisiblePoints() {
        if (cachedRoute == null) return null;
        List<GpxPoint> visible = new ArrayList<>();
        // Snapshot points come from copyPoints, which drops nulls, so no null check is needed
        // here.
        for (GpxPoint p : cachedRoute.points) {
            if (p.isActive()) visible.add(p);
        }
        return visible;
    }

    public boolean applyCache() {
        List<GpxPoint> cached = getCachedRoute();
        if (cached == null) return false;
        // Restores the route, waypoints and distance but not the input points or metadata; setting
        // calculated makes restoreOriginal possible.
        routePoints = cached;
        waypoints = cachedRoute.waypoints != null ? cachedRoute.waypoints : new ArrayList<>();
        distance = cachedRoute.distance;
        distanceType = cachedRoute.distanceType;
        calculated = true;
        return true;
    }

    public boolean restoreOriginal() {
        if (!isRouteCached()) return false;
        // Refills the existing list with fresh copies, so the snapshot stays intact for another
        // restore.
        points.clear();
        points.addAll(copyPoints(cachedRoute.points));
        detail = cachedRoute.detail;
        description = cachedRoute.description;
        roundTrip = cachedRoute.roundTrip;
        trackInfo = cachedRoute.trackInfo;
        routePoints = cachedRoute.routePoints;
        waypoints = cachedRoute.waypoints != null ? cachedRoute.waypoints : new ArrayList<>();
        distance = cachedRoute.distance;
        distanceType = cachedRoute.distanceType;
        // With calculated back to false, isRouteCached fails until applyCache runs again.
        calculated = false;
        dirty = false;
        subtitle = null;
        return true;
    }

    /** Pulisce la cache. */
    public void clearCache() {
        cachedRoute = null;
    }

    // ── Logiche condizionali di ricalcolo ───────────────────────────────

    /** True se la rotta richiede ricalcolo. */
    public boolean needsRecalculation() {
        if (frozen) return false;
        // Example: not frozen, route present, calculated true, dirty false and isPointsChanged
        // false gives false; clearing calculated or emptying the route gives true.
        return !hasPoints() || (dirty && !hasWaypoints()) || !calculated || isPointsChanged();
    }

    /**
     * True se i punti calcolati coincidono con quelli di input e la traccia non risulta
     * densamente campionata.
     */
    public final boolean isPointsChanged() {
        // Returns true only when both lists have the same size, no index holds null, every pair is
        // within 0.000001 degrees in latitude and longitude, and the input is not densely sampled.
        // Any mismatch returns false.
        if (points == null || routePoints.size() != points.size()) return false;
        for (int i = 0; i < points.size(); i++) {
            GpxPoint a = points.get(i), b = routePoints.get(i);
            if (a == null || b == null) return false;
            if (Math.abs(a.getLatitude() - b.getLatitude()) > 0.000001 ||
                    Math.abs(a.getLongitude() - b.getLongitude()) > 0.000001) return false;
        }
        return !RouteUpdateHelper.isSampledDensely(points);
    }

    // ── Utilità ─────────────────────────────────────────────────────────

    /** Copia i punti (saltando i null) in nuove istanze di GpxPoint. */
    public static List<GpxPoint> copyPoints(List<GpxPoint> pts) {
        List<GpxPoint> copy = new ArrayList<>(pts.size());
        // Iterates a copy of the list; each new point keeps coordinates, elevation, time, name,
        // description, index and active flag.
        for (GpxPoint p : new ArrayList<>(pts)) {
            if (p == null) continue;
            GpxPoint c = new GpxPoint(p.getLatitude(), p.getLongitude(), p.getElevation(), p.getTime(), p.getName());
            c.setDescription(p.getDescription());
            c.setIndex(p.getIndex());
            c.setActive(p.isActive());
            copy.add(c);
        }
        return copy;
    }

    public void fillPointIndexes() {
        // Only negative indexes are replaced by the list position, so indexes already set are
        // kept; a null entry would throw.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getIndex() < 0) points.get(i).setIndex(i);
        }
    }

    // ── Snapshot di sessione ────────────────────────────────────────────

    public static final class RouteSnapshot {
        /**
         * Filled by updateCache and read by applyCache, restoreOriginal and the cache getters.
         */
        public List<GpxPoint> routePoints;
        public List<GpxPoint> waypoints;
        public List<GpxPoint> points;
        public String detail;
        public String description;
        public boolean roundTrip;
        public RouteCandidate trackInfo;
        public double distance;
        public int distanceType;
    }
}
