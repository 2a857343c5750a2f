/*
 * Turns a pipe-separated itinerary file, one stop per line, into a GpxFile holding one route named
 * after the file. Coordinates are integers with five implied decimals. Each valid line adds a
 * route point in file order, and named lines also add a waypoint. Fewer than two valid stops is
 * reported as EMPTY, and read errors as MALFORMED.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code .itn} → {@link GpxFile} reader. TomTom Itinerary files are a
 * line-per-stop format: {@code longitudeE5|latitudeE5|stop name} where the
 * coordinates are integer-encoded with 5 implied decimal places (divide by
 * 100000). The line order is the itinerary order, so it becomes a route.
 */
public abstract class ItnReader {

    /**
     * Reads one TomTom {@code .itn} file and maps it into a {@link GpxFile}.
     */
    public static ConvertResult readItn(InputStream input, String displayName) {
        GpxFile gpx = new GpxFile(KmlReader.stripExtension(displayName), "itn://" + displayName);
        List<GpxPoint> points = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit is checked before each line is handled, so at most 10,000 points are
                // kept; extra lines are dropped with a warning rather than failing the import.
                if (points.size() >= 10000) {
                    Log.w("Intake", "ITN " + displayName + " exceeds 10000 stops — truncating");
                    break;
                }
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                // Lines with fewer than two fields, such as headers or stray text, are skipped.
                String[] parts = trimmed.split("\\|");
                if (parts.length < 2) {
                    continue;
                }
                // Longitude comes first; e.g. "512345|5212345|Home" gives lon 5.12345 and lat
                // 52.12345.
                double lon = TcxXmlReader.parseDouble(parts[0]) / 100000d;
                double lat = TcxXmlReader.parseDouble(parts[1]) / 100000d;
                if (!TcxXmlReader.isValidCoordinate(lat, lon)) {
                    continue;
                }
                String stopName = parts.length >= 3 ? parts[2].trim() : null;
                points.add(new GpxPoint(lat, lon, 0d, 0L));
                // A blank or missing name adds no waypoint, though the point still joins the
                // route.
                if (stopName != null && !stopName.isEmpty()) {
                    gpx.getWaypoints().add(new TrackWaypoint(stopName, null, lat, lon, 0d));
                }
            }
        } catch (Exception e) {
            Log.e("Intake", "ITN parse failed for " + displayName + ": " + e.getMessage());
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }

        if (points.size() < 2) {
            return ConvertResult.failure(ConvertResult.FailureReason.EMPTY);
        }
        gpx.getRoutes().add(new GpxRoute(gpx.getName(), points));
        Log.i("Intake", "ITN → GPX: route of " + points.size()
                + " stop(s) from " + displayName);
        return ConvertResult.success(gpx);
    }
}
