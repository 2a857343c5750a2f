/*
 * Holds a computed route (points, markers, segments, hazards, landmarks, stats) with the state
 * used to decide whether it can be reused for a given point list. Reuse checks compare a list in
 * one of three ways: against a stored TripHubPanel.prefs key string, against the stored points, or
 * against a short SHA-256 signature of coordinates plus route profile kept in the profile field.
 * Updates mostly build new instances through createOrUpdate, withMatchPoints and withSegments,
 * which share the same list references rather than copying them. The transient fields hold lookup
 * keys and a one-entry memo of the last signature check, so serializers that honor that modifier
 * skip them.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteCandidate implements RouteMatch {
    public int version = 1;
    /**
     * Compared as a signature string by cachedSignatureMatch and isCompatible; an empty value
     * makes hasProfile false and disables both checks.
     */
    public String profile = "";
    /**
     * Profile name fed into the signature hash and into normalizeProfile when testing
     * compatibility.
     */
    public String routeProfile = "";
    /**
     * Raw list whose elements computeSignature casts to GpxPoint.
     */
    public List points;
    public List markers;
    public List segments;
    public List hazards;
    public List landmarks;
    public List matchPoints;
    public RouteStats stats;
    public boolean loop;
    /**
     * Prefs key of the route the match points were built for; when set, matchesKey compares
     * against it instead of against points.
     */
    public transient String cacheKey;
    /**
     * Prefs key for the segments, which takes precedence over points in matchesSegments.
     */
    public transient String profileKey;
    /**
     * cachedList and cachedMatch form a one-entry memo keyed by list identity (==), not contents,
     * so a list changed after being memoized still returns the old answer.
     */
    public transient List cachedList;
    public transient boolean cachedMatch;

    public RouteCandidate() {
    }

    /**
     * Null-safe wrapper: a null candidate never matches.
     */
    public static boolean matches(RouteCandidate candidate, List points) {
        return candidate != null && candidate.matchesKey(points);
    }

    /**
     * Returns null when there is nothing new to store: existing already matches the simplified
     * points, inputs are null or the simplified list has fewer than 2 points, or the original and
     * simplified lists give different prefs keys. Otherwise it returns a new candidate keyed by
     * the prefs of originalPoints, leaving existing unchanged.
     */
    public static RouteCandidate createOrUpdate(RouteCandidate existing, List matchPoints,
        List originalPoints, List simplifiedPoints) {
        if (matches(existing, simplifiedPoints)) {
            return null;
        }
        if (originalPoints == null || simplifiedPoints == null || simplifiedPoints.size() < 2) {
            return null;
        }
        String prefs = TripHubPanel.prefs(originalPoints);
        // Requires simplification to keep the same prefs key; if it changed, no candidate is
        // produced.
        if (!prefs.equals(TripHubPanel.prefs(simplifiedPoints))) {
            return null;
        }
        if (existing != null) {
            return existing.withMatchPoints(matchPoints, originalPoints);
        }
        RouteCandidate created = new RouteCandidate();
        // Null match points become an empty list so matchPoints is non-null and matchesKey can
        // succeed, although hasMatchPoints stays false for an empty list.
        created.setMatchPoints(matchPoints == null ? new ArrayList() : matchPoints);
        created.setCacheKey(originalPoints);
        return created;
    }

    /**
     * Maps profile variants to canonical names by prefix, returning null for null, empty or
     * unrecognised input. For "offroad" prefixes, "easy" is tested before "hard", so "offroad-x"
     * becomes "offroad-medium" and a value containing both words becomes "offroad-easy".
     * "gpx-match-any-2" maps to "match-any", while "4x4-match-any" does not start with "match-any"
     * and so reaches its own branch.
     */
    public static String normalizeProfile(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.startsWith("road-fast")) {
            return "road-fast";
        }
        if (value.startsWith("road-fun")) {
            return "road-fun";
        }
        if (value.startsWith("offroad")) {
            if (value.contains("easy")) {
                return "offroad-easy";
            }
            if (value.contains("hard")) {
                return "offroad-hard";
            }
            return "offroad-medium";
        }
        if (value.startsWith("adventure")) {
            return "adventure";
        }
        if (value.startsWith("gpx-match-any") || value.startsWith("match-any")) {
            return "match-any";
        }
        if (value.startsWith("4x4-road")) {
            return "4x4-road";
        }
        if (value.startsWith("4x4-scenic")) {
            return "4x4-scenic";
        }
        if (value.startsWith("4x4-match-any")) {
            return "4x4-match-any";
        }
        if (value.startsWith("4x4-easy")) {
            return "4x4-easy";
        }
        if (value.startsWith("4x4-medium")) {
            return "4x4-medium";
        }
        if (value.startsWith("4x4-hard")) {
            return "4x4-hard";
        }
        if (value.startsWith("truck")) {
            return "truck";
        }
        return null;
    }

    /**
     * Uses formatCoord rounding; signatureMatches accepts either this form or exactSignature, so a
     * stored signature built either way is recognised.
     */
    public static String signature(List points, String profile) {
        return computeSignature(points, profile, false);
    }

    /**
     * Uses String.format, which can differ from formatCoord; for -0.0 it prints "-0.000000",
     * whereas formatCoord prints "0.000000".
     */
    public static String exactSignature(List points, String profile) {
        return computeSignature(points, profile, true);
    }

    public static String formatCoord(double value) {
        // BigDecimal cannot represent NaN or infinity, so these values take the String.format path
        // instead.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.format(Locale.US, "%.6f", Double.valueOf(value));
        }
        // new BigDecimal(double) uses the exact binary value before rounding half-up to 6 places.
        BigDecimal rounded = new BigDecimal(value).setScale(6, RoundingMode.HALF_UP);
        String text = rounded.toPlainString();
        // Restores the sign that a rounded-to-zero BigDecimal drops; for example, -0.0000001
        // rounds to "0.000000" and is returned as "-0.000000".
        if (value < 0.0d && !text.startsWith("-")) {
            return "-" + text;
        }
        return text;
    }

    public static boolean signatureMatches(String signature, List points, String profile) {
        // An empty signature never matches, so the "" that computeSignature returns for empty
        // points or on failure cannot equal itself and produce a false match.
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        return signature.equals(signature(points, profile)) ||
            signature.equals(exactSignature(points, profile));
    }

    // SHA-256 over the joined coordinates plus profile, shortened to its first 16 hex digits.
    public static String computeSignature(List points, String profile, boolean exact) {
        // Null or empty points yield "", which signatureMatches rejects.
        if (points == null || points.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                builder.append(';');
            }
            GpxPoint point = (GpxPoint) points.get(i);
            if (exact) {
                builder.append(String.format(Locale.US, "%.6f,%.6f", Double.valueOf(point.getLatitude()),
                    Double.valueOf(point.getLongitude())));
            } else {
                builder.append(formatCoord(point.getLatitude()));
                builder.append(',');
                builder.append(formatCoord(point.getLongitude()));
            }
        }
        // Appending the profile makes the same points under different profiles hash differently; a
        // null profile is treated as "".
        builder.append(";profile=").append(profile == null ? "" : profile);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : hash) {
                // For a Byte argument, %02x prints negative values as their unsigned form, so each
                // byte gives exactly two hex digits.
                hex.append(String.format("%02x", Byte.valueOf(value)));
            }
            // Keeps 16 hex digits (8 bytes), giving a 23-character result such as "sha256:"
            // followed by 16 digits.
            return "sha256:" + hex.substring(0, 16);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Needs at least 2 stored points and a route of at least 2; the same list object matches
     * immediately, otherwise the prefs keys are compared.
     */
    public boolean matchesRoute(List route) {
        if (!hasPoints() || route == null || route.size() < 2) {
            return false;
        }
        if (this.points == route) {
            return true;
        }
        return TripHubPanel.prefs(this.points).equals(TripHubPanel.prefs(route));
    }

    /**
     * A non-null matchPoints is required, but an empty list is allowed; a stored cacheKey takes
     * precedence over comparing points.
     */
    public boolean matchesKey(List route) {
        if (this.matchPoints == null || route == null || route.size() < 2) {
            return false;
        }
        if (this.cacheKey != null) {
            return this.cacheKey.equals(TripHubPanel.prefs(route));
        }
        if (!hasPoints()) {
            return false;
        }
        if (this.points == route) {
            return true;
        }
        return TripHubPanel.prefs(this.points).equals(TripHubPanel.prefs(route));
    }

    /**
     * Falls back to the memoized signature check only when neither cacheKey nor usable points
     * exist.
     */
    public boolean matchesRouteOrCache(List route) {
        if (this.matchPoints == null) {
            return false;
        }
        if (this.cacheKey != null || hasPoints()) {
            return matchesKey(route);
        }
        return cachedSignatureMatch(route);
    }

    public void setPoints(List points) {
        this.points = points;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setMarkers(List markers) {
        this.markers = markers;
    }

    public void setRouteProfile(String routeProfile) {
        this.routeProfile = routeProfile;
    }

    public void setMatchPoints(List matchPoints) {
        this.matchPoints = matchPoints;
    }

    /**
     * Stores the prefs string of the route rather than the list itself, so later changes to the
     * list do not alter the key.
     */
    public void setCacheKey(List route) {
        this.cacheKey = TripHubPanel.prefs(route);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setStats(RouteStats stats) {
        this.stats = stats;
    }

    public void setSegments(List segments) {
        this.segments = segments;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public void setHazards(List hazards) {
        this.hazards = hazards;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLandmarks(List landmarks) {
        this.landmarks = landmarks;
    }

    /**
     * Requires non-empty segments; profileKey takes precedence, and stored points are compared
     * only when profileKey is null.
     */
    public boolean matchesSegments(List route) {
        if (this.segments == null || this.segments.isEmpty() || route == null || route.size() < 2) {
            return false;
        }
        String prefs = TripHubPanel.prefs(route);
        if (this.profileKey != null) {
            return this.profileKey.equals(prefs);
        }
        if (!hasPoints()) {
            return false;
        }
        return TripHubPanel.prefs(this.points).equals(prefs);
    }

    /**
     * Copies the list references without copying the lists, and rekeys the result to route;
     * cachedList and cachedMatch are not carried over, so the copy starts with an empty memo.
     */
    public RouteCandidate withMatchPoints(List matchPoints, List route) {
        RouteCandidate updated = new RouteCandidate();
        updated.setVersion(this.version);
        updated.setProfile(this.profile);
        updated.setRouteProfile(this.routeProfile);
        updated.setPoints(this.points);
        updated.setMarkers(this.markers);
        updated.setSegments(this.segments);
        updated.setHazards(this.hazards);
        updated.setLandmarks(this.landmarks);
        updated.setStats(this.stats);
        updated.setProfileKey(this.profileKey);
        updated.setMatchPoints(matchPoints == null ? new ArrayList() : matchPoints);
        updated.setCacheKey(route);
        updated.setLoop(this.loop);
        return updated;
    }

    /**
     * Unlike withMatchPoints, this keeps cacheKey and the signature memo, so earlier match results
     * still apply to the copy.
     */
    public RouteCandidate withSegments(List segments) {
        RouteCandidate updated = new RouteCandidate();
        updated.setVersion(this.version);
        updated.setProfile(this.profile);
        updated.setRouteProfile(this.routeProfile);
        updated.setPoints(this.points);
        updated.setMarkers(this.markers);
        updated.setSegments(segments);
        updated.setHazards(this.hazards);
        updated.setLandmarks(this.landmarks);
        updated.setMatchPoints(this.matchPoints);
        updated.cacheKey = this.cacheKey;
        updated.setStats(this.stats);
        updated.setProfileKey(this.profileKey);
        updated.cachedList = this.cachedList;
        updated.cachedMatch = this.cachedMatch;
        updated.setLoop(this.loop);
        return updated;
    }

    public boolean matchesFresh(List route) {
        // Accepts only candidates with non-empty match points and no cacheKey, matched through the
        // points comparison.
        return hasMatchPoints() && this.cacheKey == null && matchesRoute(route);
    }

    /**
     * Recomputes the signature only when route is a different list object from the last call, then
     * memoizes the result.
     */
    public boolean cachedSignatureMatch(List route) {
        if (!hasProfile() || route == null) {
            return false;
        }
        if (this.cachedList == route) {
            return this.cachedMatch;
        }
        boolean matches = signatureMatches(this.profile, route, this.routeProfile);
        this.cachedList = route;
        this.cachedMatch = matches;
        return matches;
    }

    public List getPoints() {
        return this.points;
    }

    public String getProfile() {
        return this.profile;
    }

    public List getMarkers() {
        return this.markers;
    }

    public String getRouteProfile() {
        return this.routeProfile;
    }

    public List getMatchPoints() {
        return this.matchPoints;
    }

    public RouteStats getStats() {
        return this.stats;
    }

    public List getSegments() {
        return this.segments;
    }

    public String getProfileKey() {
        return this.profileKey;
    }

    public List getHazards() {
        return this.hazards;
    }

    public List getLandmarks() {
        return this.landmarks;
    }

    public boolean hasPoints() {
        return this.points != null && this.points.size() >= 2;
    }

    public boolean hasMarkers() {
        return this.markers != null && !this.markers.isEmpty();
    }

    public boolean hasMatchPoints() {
        return this.matchPoints != null && !this.matchPoints.isEmpty();
    }

    public boolean hasProfile() {
        return this.profile != null && !this.profile.isEmpty();
    }

    public boolean isLoop() {
        return this.loop;
    }

    /**
     * Rejects on profile mismatch only when both profiles normalize to known names; for example,
     * "road-fast-x" against "road-fun" is rejected, while "custom" against "truck" passes because
     * "custom" normalizes to null. A submatch is rejected next, and the signature decides the rest
     * without touching the memo.
     */
    public boolean isCompatible(List route, String profile) {
        if (this.profile == null || this.profile.isEmpty()) {
            return false;
        }
        String requested = normalizeProfile(profile);
        String cached = normalizeProfile(this.routeProfile);
        if (requested != null && cached != null && !requested.equals(cached)) {
            return false;
        }
        if (isSubmatch(route)) {
            return false;
        }
        return signatureMatches(this.profile, route, this.routeProfile);
    }

    public boolean isSubmatch(List route) {
        // True when the stored points are no more than the route's length and RouteUpdateHelper
        // does not consider the route densely sampled; for example, 50 stored points against an
        // 80-point sparse route counts as a submatch.
        return this.points != null && !this.points.isEmpty() && route != null &&
            this.points.size() <= route.size() && !RouteUpdateHelper.isSampledDensely(route);
    }

    /**
     * Marks route as matching without checking it, so the next cachedSignatureMatch on the same
     * list object returns true.
     */
    public void cacheMatch(List route) {
        this.cachedList = route;
        this.cachedMatch = true;
    }

    public static class RouteStats {
        public double distanceKm;
        public double ascentM;
        public double descentM;
        public double minElevationM;
        public double maxElevationM;
        public double avgSpeed;
        public int sampleCount;
        public double maxSpeed;
        public double durationSec;

        public RouteStats(double distanceKm, double ascentM, double descentM, double minElevationM,
            double maxElevationM, double avgSpeed, int sampleCount, double maxSpeed, double durationSec) {
            this.distanceKm = distanceKm;
            this.ascentM = ascentM;
            this.descentM = descentM;
            this.minElevationM = minElevationM;
            this.maxElevationM = maxElevationM;
            this.avgSpeed = avgSpeed;
            this.sampleCount = sampleCount;
            this.maxSpeed = maxSpeed;
            this.durationSec = durationSec;
        }
    }

    public static class Marker {
        public String name;
        public double lat;
        public double lon;
        public double elevation;
        public int kind;

        public Marker(String name, double lat, double lon, double elevation, int kind) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.elevation = elevation;
            this.kind = kind;
        }
    }

    public static class Span {
        public int startIndex;
        public int endIndex;
        public double fromKm;
        public double toKm;

        public Span(int startIndex, int endIndex, double fromKm, double toKm) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.fromKm = fromKm;
            this.toKm = toKm;
        }
    }

    public static class Landmark {
        public String name;
        public double lat;
        public double lon;
        public double bearingDeg;
        public double distanceM;
        public double radiusM;

        public Landmark(String name, double lat, double lon, double bearingDeg, double distanceM,
            double radiusM) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.bearingDeg = bearingDeg;
            this.distanceM = distanceM;
            this.radiusM = radiusM;
        }
    }

    public static class Turn {
        public int startIndex;
        public int endIndex;
        public String surface;
        public String highway;
        public String tracktype;
        public String extraTag;
        public boolean paved;
        public boolean special;

        public Turn(int startIndex, int endIndex, String surface, String highway, String tracktype,
            String extraTag, boolean paved, boolean special) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.surface = surface;
            this.highway = highway;
            this.tracktype = tracktype;
            this.extraTag = extraTag;
            // A special (unknown-surface) run always counts as paved.
            this.paved = special || paved;
            // Kept separately from paved so callers can tell a run forced to paved from one that
            // was paved on its own.
            this.special = special;
        }
    }
}
