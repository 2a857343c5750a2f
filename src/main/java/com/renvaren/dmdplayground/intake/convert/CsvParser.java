/*
 * Turns a delimited text file into a GpxFile holding one waypoint per usable data row, and returns
 * EMPTY, MALFORMED or success through ConvertResult. parse reads the first line as a header, uses
 * detectSeparator to pick the delimiter, and uses findColumn to locate the latitude, longitude and
 * optional name columns. Each later row is cut up by splitLine, and its coordinates are read by
 * parseCoordinate. The row is kept only if TcxXmlReader.isValidCoordinate accepts the pair.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.intake.convert.ConvertResult.FailureReason;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extracts waypoints from CSV files that contain latitude/longitude columns.
 *
 * <p>Handles comma, semicolon and tab separators, a UTF-8 BOM, and European
 * decimal commas. Columns are identified by header name.
 */
public abstract class CsvParser {

    private static final int MAX_WAYPOINTS = 50000;

    public static final String[] LAT_HEADERS = {
            "lat", "latitude", "lat_dd", "y", "ycoord", "y_coord", "breite" };
    public static final String[] LON_HEADERS = {
            "lon", "lng", "long", "longitude", "lon_dd", "x", "xcoord", "x_coord", "lange" };
    public static final String[] NAME_HEADERS = {
            "name", "title", "label", "poi", "description", "desc", "ort", "nome" };

    public static ConvertResult parse(InputStream in, String fileName) {
        GpxFile gpx = new GpxFile(KmlReader.stripExtension(fileName), "csv://" + fileName);

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {

            String line = reader.readLine();
            if (line == null) return ConvertResult.failure(FailureReason.EMPTY);
            // The BOM must go before separator detection and header matching, or the first header
            // would carry it and fail to match, e.g. "lat".
            if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1); // strip BOM

            // For the header "lat;lon;name" there are two semicolons and no commas, so ';' is
            // chosen.
            char separator = detectSeparator(line);
            String[] first = splitLine(line, separator);

            int latCol = findColumn(first, LAT_HEADERS);
            int lonCol = findColumn(first, LON_HEADERS);
            int nameCol = findColumn(first, NAME_HEADERS);

            // A header without both coordinate columns is reported as EMPTY, not MALFORMED.
            if (latCol < 0 || lonCol < 0) {
                Log.w("Intake", "CSV " + fileName + " has no recognisable lat/lon columns");
                return ConvertResult.failure(FailureReason.EMPTY);
            }

            int count = 0;
            String row;
            // count rises for every row read, including blank and skipped rows. MAX_WAYPOINTS
            // therefore caps rows, not kept waypoints, and the default name uses the row number:
            // an unnamed third row becomes "Waypoint 3".
            while ((row = reader.readLine()) != null && count < MAX_WAYPOINTS) {
                count++;
                if (row.trim().isEmpty()) continue;
                String[] cols = splitLine(row, separator);
                // Rows too short to reach either coordinate column are skipped silently.
                if (cols.length <= Math.max(latCol, lonCol)) continue;
                double lat = parseCoordinate(cols[latCol]);
                double lon = parseCoordinate(cols[lonCol]);
                if (!TcxXmlReader.isValidCoordinate(lat, lon)) continue;

                String name = null;
                if (nameCol >= 0 && cols.length > nameCol) name = cols[nameCol].trim();
                if (name == null || name.isEmpty()) name = "Waypoint " + count;

                // CSV rows carry no description or elevation, so null and 0.0 are stored.
                gpx.getWaypoints().add(new TrackWaypoint(name, null, lat, lon, 0.0));
            }
        } catch (Exception e) {
            Log.e("Intake", "CSV parse failed for " + fileName + ": " + e.getMessage());
            // Any exception discards the waypoints already collected and reports MALFORMED.
            return ConvertResult.failure(FailureReason.MALFORMED);
        }

        if (gpx.getWaypoints().isEmpty()) return ConvertResult.failure(FailureReason.EMPTY);
        Log.i("Intake", "CSV → GPX: " + gpx.getWaypoints().size() + " waypoint(s) from " + fileName);
        return ConvertResult.success(gpx);
    }

    public static char detectSeparator(String header) {
        int commas = countChar(header, ',');
        int semicolons = countChar(header, ';');
        int tabs = countChar(header, '\t');
        // Tabs must strictly outnumber both other separators. Any tie, or a header with no
        // separators at all, falls back to comma.
        if (tabs > commas && tabs > semicolons) return '\t';
        if (semicolons > commas) return ';';
        return ',';
    }

    public static int countChar(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    public static int findColumn(String[] headers, String[] candidates) {
        for (int i = 0; i < headers.length; i++) {
            // Headers are lower-cased and stripped of quotes, spaces and underscores, so "\"Lat
            // DD\"" becomes "latdd". The candidates lose their underscores in the same way, so
            // this matches "lat_dd". The first header column that matches wins.
            String h = headers[i].trim().toLowerCase(Locale.ROOT).replace("\"", "")
                    .replace(" ", "").replace("_", "");
            for (String c : candidates) {
                if (h.equals(c.replace("_", ""))) return i;
            }
        }
        return -1;
    }

    /** Parses a coordinate, tolerating a decimal comma when no decimal point is present. */
    public static double parseCoordinate(String raw) {
        if (raw == null) return Double.NaN;
        String s = raw.trim().replace("\"", "");
        if (s.isEmpty()) return Double.NaN;
        // "12,5" becomes 12.5. "1.234,5" already has a point, so it goes to parseDouble
        // unchanged.
        if (!s.contains(".") && s.contains(",")) s = s.replace(',', '.');
        return TcxXmlReader.parseDouble(s);
    }

    /** Splits a line on the separator, honouring double-quoted fields. */
    public static String[] splitLine(String line, char separator) {
        List<String> out = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote characters are never copied into the field themselves; a doubled quote inside
            // quotes yields one literal quote. With ',', the line "\"a,b\",c" splits into ["a,b",
            // "c"].
            if (c == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (c == separator && !inQuotes) {
                out.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line gives one empty field and a trailing
        // separator gives a trailing empty field.
        out.add(field.toString());
        return out.toArray(new String[0]);
    }
}
