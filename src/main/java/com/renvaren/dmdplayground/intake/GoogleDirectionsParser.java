/*
 * Recognises Google Maps directions links and turns them into a GPX route. extractStops reads the
 * stops in order, from either the origin, waypoints and destination query parameters or the /dir/
 * path segments. importRoute then resolves each stop. A "lat,lng" text becomes a point directly,
 * and any other text is geocoded through MapLinkResolver.geocodeAddress. The resolved points are
 * wrapped in a GpxFile holding one GpxRoute, plus a TrackWaypoint for each geocoded stop. The
 * helpers are static and keep no state.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a Google Maps Directions link into a multi-stop route. Stops that
 * are not plain "lat,lng" pairs are geocoded through {@link MapLinkResolver}.
 *
 * <p>Handles two URL forms:
 * <ul>
 *   <li>Path form: {@code https://www.google.com/maps/dir/Origin/Stop/Destination}</li>
 *   <li>Query form: {@code https://www.google.com/maps/dir/?api=1&origin=…&destination=…&waypoints=…|…}</li>
 * </ul>
 *
 * <p>Entries in {@code waypoints} are separated by {@code |}.
 */
public abstract class GoogleDirectionsParser {

    public static boolean isDirectionsLink(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.contains("google.") && !lower.contains("goo.gl")) return false;
        return lower.contains("/maps/dir/") || lower.contains("/dir/") || (lower.contains("api=1") && lower.contains("destination="));
    }

    /**
     * Resolves all stops and builds a {@link GpxFile} holding one route,
     * or returns null when fewer than two stops are usable.
     */
    public static GpxFile importRoute(Context context, String url) {
        // Stops come back in travel order as raw text, and they may be coordinate pairs or place
        // names.
        List<String> stops = extractStops(url);
        if (stops.isEmpty()) return null;
        List<GpxPoint> points = new ArrayList<>();
        List<TrackWaypoint> waypoints = new ArrayList<>();
        for (String stop : stops) {
            // The cap of 12 counts resolved points, not raw stops, so stops that failed to resolve
            // do not use up a slot.
            if (points.size() >= 12) {
                Log.w("Intake", "Directions link has more than 12 stops — using the first 12");
                break;
            }
            // A coordinate stop that is out of range is dropped silently. Coordinate stops never
            // produce a TrackWaypoint, so only geocoded stops are added as waypoints.
            Matcher m = latLngPattern.matcher(stop);
            if (m.matches()) {
                double lat = parseCoord(m.group(1));
                double lng = parseCoord(m.group(2));
                if (isValidCoordinate(lat, lng)) {
                    points.add(new GpxPoint(lat, lng));
                }
                continue;
            }
            // The stop text is passed as both arguments, and its text is also used as the waypoint
            // name.
            MapLinkResolver.ResolvedLocation geocoded = MapLinkResolver.geocodeAddress(context, stop, stop);
            if (geocoded != null) {
                points.add(new GpxPoint(geocoded.latitude, geocoded.longitude));
                waypoints.add(new TrackWaypoint(stop, null, geocoded.latitude, geocoded.longitude, 0.0));
            } else {
                Log.w("Intake", "Directions stop could not be geocoded: " + stop);
            }
        }
        // A route needs at least two points. A link with one usable stop returns null even if it
        // had other stops that did not resolve.
        if (points.size() < 2) {
            Log.w("Intake", "Directions link yielded " + points.size() + " usable stop(s) — not a route");
            return null;
        }
        // The name is built from the raw stop list, not the resolved points. So a first stop that
        // failed to geocode still appears in the name.
        String name = buildRouteName(stops);
        GpxFile file = new GpxFile(name, "gmaps-dir://" + name);
        file.getRoutes().add(new GpxRoute(name, points));
        file.getWaypoints().addAll(waypoints);
        Log.i("Intake", "Google directions → route of " + points.size() + " stop(s)");
        return file;
    }

    public static List<String> extractStops(String url) {
        List<String> out = new ArrayList<>();
        if (url == null) return out;

        // Query-form link: origin / destination / waypoints
        String origin = getQueryParam(url, "origin");
        // The query form wins whenever origin or destination is present. In that case the path is
        // never inspected, and waypoints are read only in this branch.
        String destination = getQueryParam(url, "destination");
        if (origin != null || destination != null) {
            if (origin != null) out.add(urlDecode(origin));
            String waypoints = getQueryParam(url, "waypoints");
            if (waypoints != null) {
                // The waypoints value is URL-decoded first and then split on '|'. Blank entries
                // are dropped and the rest are trimmed, while origin and destination are added
                // untrimmed.
                String[] parts = urlDecode(waypoints).split("\\|");
                for (String part : parts) if (!part.trim().isEmpty()) out.add(part.trim());
            }
            if (destination != null) out.add(urlDecode(destination));
            return out;
        }

        // Path-form link: /maps/dir/Stop1/Stop2/Stop3/...
        int idx = url.indexOf("/dir/");
        // Path-form example: ".../maps/dir/Paris/Lyon/@45.7,4.8,7z/data=x" keeps the tail
        // "Paris/Lyon/@45.7,4.8,7z/data=x". Cutting at "/@" leaves "Paris/Lyon", which gives the
        // stops [Paris, Lyon].
        if (idx < 0) return out;
        String tail = url.substring(idx + "/dir/".length());

        // Strip the optional /@… suffix and the query so the path components split cleanly.
        int cutAt = tail.indexOf("/@");
        if (cutAt >= 0) tail = tail.substring(0, cutAt);
        int qMark = tail.indexOf('?');
        if (qMark >= 0) tail = tail.substring(0, qMark);

        for (String part : tail.split("/")) {
            String decoded = urlDecode(part).trim();
            if (decoded.isEmpty()) continue;
            // These skips catch map-state segments that survive when there is no "/@" cut.
            if (decoded.startsWith("data=") || decoded.startsWith("@") || decoded.startsWith("am=")) continue;
            out.add(decoded);
        }
        return out;
    }

    /**
     * The parameter name is matched case-insensitively and the first match wins. The fragment
     * after '#' is ignored. Pairs with no '=' or an empty name are skipped, and the value is
     * returned still URL-encoded.
     */
    public static String getQueryParam(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) return null;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            if (pair.substring(0, eq).equalsIgnoreCase(name)) return pair.substring(eq + 1);
        }
        return null;
    }

    public static String urlDecode(String s) {
        if (s == null) return "";
        try {
            // A plus sign becomes a space before percent-decoding, so an encoded "%2B" still
            // decodes to a literal '+'. A malformed escape makes the input come back undecoded.
            return URLDecoder.decode(s.replace('+', ' '), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Coordinate endpoints are shown as "Start" or "End". For example, ["48.85,2.35", "Lyon"]
     * becomes "Start → Lyon".
     */
    public static String buildRouteName(List<String> stops) {
        if (stops.isEmpty()) return "Imported route";
        String first = stops.get(0);
        String last = stops.get(stops.size() - 1);
        if (latLngPattern.matcher(first).matches()) first = "Start";
        if (latLngPattern.matcher(last).matches()) last = "End";
        return first + " → " + last;
    }

    /**
     * The latitude and longitude bounds are both inclusive.
     */
    public static boolean isValidCoordinate(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /**
     * latLngPattern already limits input to signed decimals, so NaN mainly guards against direct
     * callers.
     */
    public static double parseCoord(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
    }

    /**
     * Each number allows an optional minus, one to three integer digits and an optional fraction.
     * Whitespace around the comma is allowed, but exponents and a leading '+' are not.
     */
    public static final Pattern latLngPattern = Pattern.compile(
            "^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");
}
