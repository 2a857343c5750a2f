/*
 * Totals route distance and the share of it that is unpaved, motorway or toll, built from router
 * output as either a JSON table with a header row or tab-separated lines. Both parsers feed each
 * row to addSegment, which adds the distance to the total and, based on the row's way tags, to the
 * matching category totals. Percentages are then derived from those running sums.
 */
package com.renvaren.dmdplayground.map.gpx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/** Road-distance breakdown of a route. */
public final class RoadDistanceStats {
    public double totalDistance;
    public double unpavedDistance;
    public double motorwayDistance;
    public double tollDistance;

    /**
     * Stats from JSON rows whose header row names a Distance and a WayTags
     * column. Returns null when no road distance could be attributed.
     */
    @Nullable
    public static RoadDistanceStats fromJsonArray(@Nullable JSONArray data) {
        if (data == null || data.length() < 2) return null;

        JSONArray header = data.optJSONArray(0);
        if (header == null) return null;
        // If a column name repeats, the last occurrence wins; both columns must be present.
        int distanceCol = -1;
        int wayTagsCol = -1;
        for (int i = 0; i < header.length(); i++) {
            String col = header.optString(i);
            if ("Distance".equals(col)) distanceCol = i;
            else if ("WayTags".equals(col)) wayTagsCol = i;
        }
        if (distanceCol < 0 || wayTagsCol < 0) return null;

        RoadDistanceStats stats = new RoadDistanceStats();
        // Row 0 is the header, so data starts at 1; rows that are not arrays are skipped.
        for (int r = 1; r < data.length(); r++) {
            JSONArray row = data.optJSONArray(r);
            if (row == null) continue;

            stats.addSegment(parseDistance(row.optString(distanceCol, "0")),
                    CommunityRouteSuggester.parseTags(row.optString(wayTagsCol, "")));
        }
        // Rows that all parse to zero distance give null rather than an all-zero result.
        return stats.totalDistance > 0 ? stats : null;
    }

    /**
     * Stats from tab-separated lines: distance in column 3, the way tags in
     * column 9. Returns null when no road distance could be attributed.
     */
    @Nullable
    public static RoadDistanceStats fromTsv(@Nullable List<String> rows) {
        if (rows == null || rows.isEmpty()) return null;
        RoadDistanceStats stats = new RoadDistanceStats();
        for (String row : rows) {
            if (row == null) continue;
            String[] cols = row.split("\t", -1);
            // Lines with fewer than ten fields cannot hold column 9 and are skipped; the -1 limit
            // keeps trailing empty fields.
            if (cols.length <= 9) continue;
            stats.addSegment(parseDistance(cols[3]),
                    CommunityRouteSuggester.parseTags(cols[9]));
        }
        return stats.totalDistance > 0 ? stats : null;
    }

    public static double parseDistance(@Nullable String raw) {
        try {
            // A null raw value throws NullPointerException here, which is caught, so both null and
            // unparseable text count as 0.
            return Double.parseDouble(raw.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void addSegment(double dist, @NonNull Map<String, String> tags) {
        // Non-positive segments change no total.
        if (dist <= 0) return;
        totalDistance += dist;

        String highway = tags.get("highway");
        if (RouteSegmentUtils.isUnpaved(highway, tags.get("surface"), tags.get("tracktype"))) {
            unpavedDistance += dist;
        }
        if ("motorway".equals(highway) || "motorway_link".equals(highway)) {
            motorwayDistance += dist;
        }
        if ("yes".equals(tags.get("toll"))) {
            tollDistance += dist;
        }
    }

    public boolean hasToll() { return tollDistance > 0; }

    public int getUnpavedPercent() { return percentOf(unpavedDistance); }

    public int getMotorwayPercent() { return percentOf(motorwayDistance); }

    public final int percentOf(double part) {
        // Rounds to the nearest whole percent: 25 of 300 gives 8.33, so 8; a zero total gives 0.
        return totalDistance > 0 ? (int) Math.round(part * 100.0 / totalDistance) : 0;
    }
}
