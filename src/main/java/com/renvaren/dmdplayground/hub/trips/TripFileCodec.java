/*
 * Writes a TripTrackRecorder.TripSnapshot as space-separated text lines and parses it back. The
 * text starts with a TSR1 line. Next come an h line of totals and timing, a t line for the last
 * marker position and an r line for the last recorded point. Then each segment gets an s line
 * followed by its p point lines, and each pending marker one q line. Numbers use Java's default
 * text form, so NaN and full double precision survive the round trip, and readTrip rejects the
 * whole text on any malformed line by returning null.
 */
package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Compact text format for a snapshot of an active trip drive.
public abstract class TripFileCodec {
    /**
     * Lines are assembled in builder and pushed to out through flushBuilder one at a time. The
     * exception is an s line, which waits in builder until its first point or the final flush.
     */
    public static void writeTrip(TripTrackRecorder.TripSnapshot snapshot, Appendable out) throws IOException {
        StringBuilder builder = new StringBuilder(128);
        builder.append("TSR1\n");
        // header field 10 is unused and always written as NaN
        builder.append("h ").append(snapshot.state.name()).append(' ').append(snapshot.snapshotTime).append(' ')
                .append(snapshot.startTime).append(' ').append(snapshot.pausedAt).append(' ')
                .append(snapshot.pausedTotal).append(' ').append(snapshot.distance).append(' ')
                .append(snapshot.movingTime).append(' ').append(snapshot.maxSpeed).append(' ')
                .append(snapshot.ascent).append(" NaN ").append(snapshot.lastTime).append(' ')
                .append(snapshot.sequence).append(' ').append(snapshot.segmentIndex).append(' ')
                .append(snapshot.descent).append('\n');
        flushBuilder(builder, out);

        builder.append("t ").append(snapshot.hasLastFix ? 1 : 0).append(' ').append(snapshot.lastFixTime).append(' ')
                .append(snapshot.lastFixLat).append(' ').append(snapshot.lastFixLon).append(' ')
                .append(snapshot.lastFixDistance).append('\n');
        flushBuilder(builder, out);

        builder.append("r ").append(snapshot.hasPrevious ? 1 : 0).append(' ').append(snapshot.lastLat).append(' ')
                .append(snapshot.lastLon).append(' ').append(snapshot.lastDistance).append('\n');
        flushBuilder(builder, out);

        // An empty segment still gets its s line, so readTrip recreates empty segments too.
        for (Object sObj : snapshot.segments) {
            List segment = (List) sObj;
            builder.append("s\n");
            for (Object pObj : segment) {
                GpxPoint point = (GpxPoint) pObj;
                // Time is written first here while GpxPoint takes it last, and readTrip reorders
                // the fields to match.
                builder.append("p ").append(point.getTime()).append(' ').append(point.getLatitude()).append(' ')
                        .append(point.getLongitude()).append(' ').append(point.getElevation()).append('\n');
                flushBuilder(builder, out);
            }
        }

        // The field order mirrors the TripMarker constructor, which readTrip calls with the same
        // positions.
        for (Object mOut : snapshot.pending) {
            TripTrackRecorder.TripMarker marker = (TripTrackRecorder.TripMarker) mOut;
            builder.append("q ").append(marker.time).append(' ').append(marker.latitude).append(' ')
                    .append(marker.longitude).append(' ').append(marker.altitude).append(' ')
                    .append(marker.speedKmh).append(' ').append(marker.speed).append(' ')
                    .append(marker.distance).append(' ').append(marker.sequence).append(' ')
                    .append(marker.segment).append('\n');
            flushBuilder(builder, out);
        }
        // Needed when the last segment is empty and no markers follow, because its s line is still
        // in builder at this point.
        flushBuilder(builder, out);
    }

    /**
     * Returns null for a missing or different first line, a p line before any s line, any
     * unparsable field or too few lines. An IOException from the reader still propagates.
     */
    public static TripTrackRecorder.TripSnapshot readTrip(BufferedReader in) throws IOException {
        String first = in.readLine();
        if (first == null || !"TSR1".equals(first.trim())) {
            return null;
        }
        TripTrackRecorder.TripSnapshot snapshot = new TripTrackRecorder.TripSnapshot();
        List current = null;
        // Counts the TSR1 line plus every non-empty line, so at least three lines after TSR1 are
        // needed for the text to be accepted.
        int records = 1;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                records++;
                char type = line.charAt(0);
                // Splitting on a single space means doubled spaces produce empty fields, whose
                // parsing throws and rejects the text.
                String[] p = line.split(" ");
                switch (type) {
                    case 'h':
                        // valueOf needs the exact enum name written by writeTrip. Any other name
                        // throws IllegalArgumentException, which is caught below.
                        snapshot.state = TripTrackRecorder.TripState.valueOf(p[1]);
                        snapshot.snapshotTime = Long.parseLong(p[2]);
                        snapshot.startTime = Long.parseLong(p[3]);
                        snapshot.pausedAt = Long.parseLong(p[4]);
                        snapshot.pausedTotal = Long.parseLong(p[5]);
                        snapshot.distance = Double.parseDouble(p[6]);
                        snapshot.movingTime = Long.parseLong(p[7]);
                        snapshot.maxSpeed = Float.parseFloat(p[8]);
                        snapshot.ascent = Float.parseFloat(p[9]);
                        // p[10] is the NaN placeholder and is skipped.
                        snapshot.lastTime = Long.parseLong(p[11]);
                        snapshot.sequence = Long.parseLong(p[12]);
                        snapshot.segmentIndex = Integer.parseInt(p[13]);
                        // A header with only 14 fields loads with zero descent.
                        snapshot.descent = p.length > 14 ? Float.parseFloat(p[14]) : 0f;
                        break;
                    case 't':
                        // Only "1" means true; any other value reads as false.
                        snapshot.hasLastFix = "1".equals(p[1]);
                        snapshot.lastFixTime = Long.parseLong(p[2]);
                        snapshot.lastFixLat = Double.parseDouble(p[3]);
                        snapshot.lastFixLon = Double.parseDouble(p[4]);
                        snapshot.lastFixDistance = Float.parseFloat(p[5]);
                        break;
                    case 'r':
                        snapshot.hasPrevious = "1".equals(p[1]);
                        snapshot.lastLat = Double.parseDouble(p[2]);
                        snapshot.lastLon = Double.parseDouble(p[3]);
                        snapshot.lastDistance = Float.parseFloat(p[4]);
                        break;
                    case 's':
                        current = new ArrayList();
                        snapshot.segments.add(current);
                        break;
                    case 'p':
                        // A point outside any segment makes the whole text invalid.
                        if (current == null) return null;
                        current.add(new GpxPoint(Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                                Double.parseDouble(p[4]), Long.parseLong(p[1])));
                        break;
                    case 'q':
                        snapshot.pending.add(new TripTrackRecorder.TripMarker(Long.parseLong(p[1]), Double.parseDouble(p[2]),
                                Double.parseDouble(p[3]), Double.parseDouble(p[4]), Float.parseFloat(p[5]),
                                Float.parseFloat(p[6]), Float.parseFloat(p[7]), Long.parseLong(p[8]),
                                Integer.parseInt(p[9])));
                        break;
                    // Lines of an unknown type are ignored, but they still count toward records.
                    default:
                        break;
                }
            }
        } catch (RuntimeException ignored) {
            // Any parse failure discards the whole snapshot, whether it is a bad number, a missing
            // field or a bad enum name.
            return null;
        }
        // Text without an h line has no state and is rejected. Example: TSR1 plus h, t and r lines
        // gives records 4 and is accepted even with no segments.
        return records >= 4 && snapshot.state != null ? snapshot : null;
    }

    /**
     * Appends the builder's contents to out and empties it for reuse by the next line.
     */
    public static void flushBuilder(StringBuilder builder, Appendable out) throws IOException {
        out.append(builder);
        builder.setLength(0);
    }
}
