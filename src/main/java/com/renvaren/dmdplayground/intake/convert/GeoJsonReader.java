/*
 * Converts a GeoJSON document into one GpxFile. readGeoJson buffers the whole stream as UTF-8
 * text, parses it as a single JSON object and hands it to addGeoJsonObject. That method recurses
 * through collections and Features, carrying a Feature's name down to its geometries. Each
 * geometry branch turns positions into GpxPoints through parsePosition or parsePositions, then
 * appends waypoints directly or tracks through addTrack. Read, size and parse problems end as
 * MALFORMED, and a document that yields neither tracks nor waypoints ends as EMPTY.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure-Java GeoJSON → {@link GpxFile} reader (no shell-out). Handles
 * {@code FeatureCollection}, {@code Feature}, {@code GeometryCollection},
 * and the bare geometry types {@code Point}, {@code MultiPoint},
 * {@code LineString}, {@code MultiLineString}, {@code Polygon},
 * {@code MultiPolygon}. LineStrings become tracks; Points become waypoints.
 * Polygons contribute their exterior ring as a track. Anything genuinely
 * unrecognised is skipped so a partially-usable collection still imports.
 */
public abstract class GeoJsonReader {

    /**
     * Reads a GeoJSON file and maps it into a {@link GpxFile}.
     */
    public static ConvertResult readGeoJson(InputStream input, String displayName) {
        String text;
        try {
            text = readAll(input);
        } catch (Exception e) {
            Log.e("Intake", "GeoJSON read failed for " + displayName + ": " + e.getMessage());
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }
        // A null text means the size cap in readAll was passed; it is reported the same way as an
        // unreadable stream.
        if (text == null) {
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }

        // The GpxFile name has its extension stripped, e.g. "walk.geojson" becomes "walk", and it
        // is also the fallback name for geometries without a Feature name.
        GpxFile gpx = new GpxFile(KmlReader.stripExtension(displayName), "geojson://" + displayName);
        try {
            // The top level must be a JSON object, so a top-level array or invalid JSON throws
            // here and becomes MALFORMED. The inherited name starts as null, so names come only
            // from Features or from the file name.
            addGeoJsonObject(new JSONObject(text), gpx, null);
        } catch (Exception e) {
            Log.e("Intake", "GeoJSON parse failed for " + displayName + ": " + e.getMessage());
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }

        // This reader never adds routes, so only tracks and waypoints decide emptiness.
        if (gpx.getTracks().isEmpty() && gpx.getWaypoints().isEmpty()) {
            return ConvertResult.failure(ConvertResult.FailureReason.EMPTY);
        }
        Log.i("Intake", "GeoJSON → GPX: " + gpx.getTracks().size() + " track(s), "
                + gpx.getWaypoints().size() + " waypoint(s) from " + displayName);
        return ConvertResult.success(gpx);
    }

    /**
     * Dispatches one GeoJSON object (Feature / collection / bare geometry)
     * into {@code gpx}, inheriting {@code inheritedName} when the geometry
     * itself carries no name of its own.
     */
    public static void addGeoJsonObject(JSONObject obj, GpxFile gpx, String inheritedName) {
        // Type names compare case-insensitively. A missing type yields "", which matches no branch
        // and adds nothing: either coordinates are absent or the switch below falls to its default
        // case.
        String type = obj.optString("type", "");
        if ("FeatureCollection".equalsIgnoreCase(type)) {
            JSONArray features = obj.optJSONArray("features");
            if (features == null) {
                return;
            }
            // Entries that are not objects are skipped, so one bad feature does not abort the
            // rest; the collection passes its own inherited name on unchanged.
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.optJSONObject(i);
                if (feature != null) {
                    addGeoJsonObject(feature, gpx, inheritedName);
                }
            }
        } else if ("Feature".equalsIgnoreCase(type)) {
            // A Feature's own property name overrides the inherited one; with no usable property
            // the inherited value passes through, so nested Features keep an outer name.
            String name = readFeatureName(obj.optJSONObject("properties"), inheritedName);
            JSONObject geometry = obj.optJSONObject("geometry");
            if (geometry != null) {
                addGeoJsonObject(geometry, gpx, name);
            }
        } else if ("GeometryCollection".equalsIgnoreCase(type)) {
            JSONArray geometries = obj.optJSONArray("geometries");
            if (geometries == null) {
                return;
            }
            for (int i = 0; i < geometries.length(); i++) {
                JSONObject geometry = geometries.optJSONObject(i);
                if (geometry != null) {
                    addGeoJsonObject(geometry, gpx, inheritedName);
                }
            }
        } else {
            JSONArray coords = obj.optJSONArray("coordinates");
            if (coords == null) {
                return;
            }
            // Blank or missing inherited names fall back to the GpxFile name, and kept names are
            // trimmed.
            String name = (inheritedName != null && !inheritedName.trim().isEmpty())
                    ? inheritedName.trim()
                    : gpx.getName();
            // Lowercasing with Locale.ROOT keeps the switch match independent of the device
            // locale's case rules.
            switch (type.toLowerCase(Locale.ROOT)) {
                case "point":
                    // For a Point, coordinates is itself one position such as [13.4, 52.5]; an
                    // invalid position adds nothing.
                    GpxPoint point = parsePosition(coords);
                    if (point != null) {
                        gpx.getWaypoints().add(new TrackWaypoint(
                                name, null, point.getLatitude(), point.getLongitude(), point.getElevation()));
                    }
                    break;
                // Each valid MultiPoint member becomes its own waypoint, and all of them share the
                // same name.
                case "multipoint":
                    for (int i = 0; i < coords.length(); i++) {
                        GpxPoint waypoint = parsePosition(coords.optJSONArray(i));
                        if (waypoint != null) {
                            gpx.getWaypoints().add(new TrackWaypoint(
                                    name, null, waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getElevation()));
                        }
                    }
                    break;
                case "linestring": {
                    List<GpxPoint> line = parsePositions(coords);
                    // A line with fewer than two valid points cannot form a segment and is
                    // dropped.
                    if (line.size() >= 2) {
                        addTrack(gpx, name, wrapInList(line));
                    }
                    break;
                }
                case "multilinestring": {
                    // All usable lines of a MultiLineString become segments of one track rather
                    // than separate tracks.
                    List<List<GpxPoint>> lines = new ArrayList<>();
                    for (int i = 0; i < coords.length(); i++) {
                        List<GpxPoint> line = parsePositions(coords.optJSONArray(i));
                        if (line.size() >= 2) {
                            lines.add(line);
                        }
                    }
                    if (!lines.isEmpty()) {
                        addTrack(gpx, name, lines);
                    }
                    break;
                }
                case "polygon": {
                    // Only the exterior ring at index 0 is kept, and holes at later indices are
                    // ignored. Under the GeoJSON format the ring's last position repeats its
                    // first, so the track draws as a closed loop.
                    List<GpxPoint> ring = parsePositions(coords.optJSONArray(0));
                    if (ring.size() >= 2) {
                        addTrack(gpx, name, wrapInList(ring));
                    }
                    break;
                }
                case "multipolygon": {
                    // Each polygon contributes only its exterior ring, and all rings join one
                    // track as separate segments; for example, two polygons give one track with
                    // two segments.
                    List<List<GpxPoint>> rings = new ArrayList<>();
                    for (int i = 0; i < coords.length(); i++) {
                        JSONArray polygon = coords.optJSONArray(i);
                        if (polygon == null) {
                            continue;
                        }
                        List<GpxPoint> ring = parsePositions(polygon.optJSONArray(0));
                        if (ring.size() >= 2) {
                            rings.add(ring);
                        }
                    }
                    if (!rings.isEmpty()) {
                        addTrack(gpx, name, rings);
                    }
                    break;
                }
                default:
                    // Unknown geometry type — skip.
                    break;
            }
        }
    }

    /**
     * Appends one track whose segments are the given lines.
     */
    public static void addTrack(GpxFile gpx, String name, List<List<GpxPoint>> segments) {
        // Tracks are appended in call order, which follows the document order of the recursion.
        gpx.getTracks().add(new GpxTrack(name, segments));
    }

    /**
     * Pulls a human name off a Feature's properties, or {@code fallback}.
     */
    public static String readFeatureName(JSONObject properties, String fallback) {
        if (properties != null) {
            // Keys are tried in this order and the first non-blank value wins, e.g. {"name":"
            // ","title":"Loop"} yields "Loop".
            String[] keys = new String[]{"name", "title", "label", "Name", "NAME", "ref", "description"};
            for (int i = 0; i < keys.length; i++) {
                // isNull is checked first so an explicit JSON null is treated as absent instead of
                // being turned into text.
                String value = properties.isNull(keys[i]) ? "" : properties.optString(keys[i], "");
                if (value != null && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
        }
        return fallback;
    }

    /**
     * Parses a JSON array of [lon, lat] / [lon, lat, ele] positions.
     */
    public static List<GpxPoint> parsePositions(JSONArray positions) {
        // Null input gives an empty list rather than null, so callers can compare sizes directly.
        List<GpxPoint> out = new ArrayList<>();
        if (positions == null) {
            return out;
        }
        for (int i = 0; i < positions.length(); i++) {
            // Invalid positions are dropped, so the result can be shorter than the array; three
            // positions with one invalid give two points.
            GpxPoint point = parsePosition(positions.optJSONArray(i));
            if (point != null) {
                out.add(point);
            }
        }
        return out;
    }

    /**
     * Parses a single [lon, lat] or [lon, lat, ele] position.
     */
    public static GpxPoint parsePosition(JSONArray position) {
        if (position == null || position.length() < 2) {
            return null;
        }
        // GeoJSON puts longitude before latitude. A missing or non-numeric component becomes NaN
        // here and goes on to the coordinate check; e.g. [13.4, 52.5, 34] gives lat 52.5, lon
        // 13.4, elevation 34.
        double lon = position.optDouble(0, Double.NaN);
        double lat = position.optDouble(1, Double.NaN);
        // Elevation is 0 when absent, and a non-numeric third value (NaN) is also stored as 0
        // below. Timestamps are always 0 because GeoJSON positions carry none.
        double ele = position.length() >= 3 ? position.optDouble(2, 0d) : 0d;
        if (!TcxXmlReader.isValidCoordinate(lat, lon)) {
            return null;
        }
        return new GpxPoint(lat, lon, Double.isNaN(ele) ? 0d : ele, 0L);
    }

    /**
     * Wraps one segment as the single-segment list the track constructor wants.
     */
    public static List<List<GpxPoint>> wrapInList(List<GpxPoint> segment) {
        List<List<GpxPoint>> out = new ArrayList<>(1);
        out.add(segment);
        return out;
    }

    /**
     * Reads an entire stream as UTF-8 text (GeoJSON has no XML encoding
     * prolog), capped to refuse runaway files. Returns null over the cap.
     */
    public static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks. The running total is checked before each write, so the buffer
        // never holds more than the cap of 67,108,864 bytes; a file of exactly that size is
        // accepted, and one byte more returns null.
        byte[] buffer = new byte[64 * 1024];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) > 0) {
            total += read;
            if (total > 64 * 1024 * 1024) {
                Log.w("Intake", "GeoJSON exceeds " + (64 * 1024 * 1024) + " bytes — refusing");
                return null;
            }
            sink.write(buffer, 0, read);
        }
        // Decoding once after the loop means multi-byte UTF-8 characters split across chunk
        // boundaries still decode correctly.
        return new String(sink.toByteArray(), StandardCharsets.UTF_8);
    }
}
