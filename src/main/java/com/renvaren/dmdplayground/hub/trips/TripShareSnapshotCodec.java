/*
 * Converts a TripShareRecorder.Snapshot to a newline-separated text blob and back, so an
 * in-progress ride can be stored as a string. encode writes the magic line, then the h, t and r
 * lines for scalar state, then an s line per segment followed by that segment's p lines, then q
 * lines for pending trail points. decode reads the lines in order and picks the parse by each
 * line's first character. The most recent s line decides which segment later p lines join.
 * Booleans travel as 1/0, and absent NaN values travel as the text NaN, which parseFloat and
 * parseDouble read back.
 */
package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Compact text codec for {@link TripShareRecorder.Snapshot}: a line format parsed with plain
 * String.split. A leading magic line makes decode fail closed (null) on anything else.
 *
 * Line tags (fields space-separated; doubles as Double.toString so they round-trip exactly):
 *   TSR1                                  magic
 *   h state savedAtMs startAtMs pauseAtMs pausedTotalMs distanceM movingMs maxKmh elevGainM lastElevation lastFixTimeMs seq seg
 *   t hasTrail t lat lon hdg
 *   r hasLast lat lon bearing
 *   s                                     segment separator (opens a new segment)
 *   p t lat lon alt
 *   q t lat lon alt kmh hdg acc seq seg   pending (not-yet-streamed) trail point
 */
public final class TripShareSnapshotCodec {
    /**
     * decode compares the trimmed first line against this, and any other first line decodes to
     * null.
     */
    static final String MAGIC = "TSR1";
    private TripShareSnapshotCodec() {}

    /**
     * sn.state must be non-null, because state.name() is called on it directly. The field order on
     * each line must match the indices decode reads.
     */
    public static String encode(TripShareRecorder.Snapshot sn) {
        StringBuilder b = new StringBuilder(64 + sn.segments.size() * 16);
        b.append(MAGIC).append('\n');
        b.append("h ").append(sn.state.name()).append(' ').append(sn.savedAtMs).append(' ').append(sn.startAtMs)
         .append(' ').append(sn.pauseAtMs).append(' ').append(sn.pausedTotalMs).append(' ').append(sn.distanceM)
         .append(' ').append(sn.movingMs).append(' ').append(sn.maxKmh).append(' ').append(sn.elevGainM)
         .append(' ').append(sn.lastElevation).append(' ').append(sn.lastFixTimeMs).append(' ')
         .append(sn.seq).append(' ').append(sn.seg).append('\n');
        b.append("t ").append(sn.hasTrailLast ? 1 : 0).append(' ').append(sn.trailLastT).append(' ')
         .append(sn.trailLastLat).append(' ').append(sn.trailLastLon).append(' ').append(sn.trailLastHdg).append('\n');
        b.append("r ").append(sn.hasLastStored ? 1 : 0).append(' ').append(sn.lastStoredLat).append(' ')
         .append(sn.lastStoredLon).append(' ').append(sn.lastStoredBearing).append('\n');
        // An s line is written even for an empty segment, so decode rebuilds the same number of
        // segments and empty runs survive the round trip.
        for (List<GpxPoint> seg : sn.segments) {
            b.append("s\n");
            // Time comes first here but last in the GpxPoint constructor, and decode reorders it:
            // p 5000 52.1 4.3 0.0 becomes GpxPoint(52.1, 4.3, 0.0, 5000).
            for (GpxPoint p : seg) b.append("p ").append(p.getTime()).append(' ').append(p.getLat()).append(' ')
                    .append(p.getLon()).append(' ').append(p.getEle()).append('\n');
        }
        for (TripShareRecorder.TrailPoint q : sn.pendingTrail)
            b.append("q ").append(q.t).append(' ').append(q.lat).append(' ').append(q.lon).append(' ')
             .append(q.alt).append(' ').append(q.kmh).append(' ').append(q.hdg).append(' ').append(q.acc)
             .append(' ').append(q.seq).append(' ').append(q.seg).append('\n');
        return b.toString();
    }

    /** Parse a blob; returns null on a missing/unknown magic or any malformed field. */
    public static TripShareRecorder.Snapshot decode(String text) {
        if (text == null) return null;
        String[] lines = text.split("\n");
        // String.split drops trailing empty strings, so a final newline adds no line. Fewer than
        // four lines cannot hold the magic plus the h, t and r lines.
        if (lines.length < 4 || !MAGIC.equals(lines[0].trim())) return null;
        TripShareRecorder.Snapshot sn = new TripShareRecorder.Snapshot();
        try {
            List<GpxPoint> cur = null;
            for (int i = 1; i < lines.length; i++) {
                String ln = lines[i];
                // Consecutive newlines produce empty lines in the middle of the array, and these
                // are skipped.
                if (ln.isEmpty()) continue;
                char tag = ln.charAt(0);
                // Splitting on a single space means a doubled space yields an empty field, whose
                // parse throws and makes the whole decode return null.
                String[] f = ln.split(" ");
                switch (tag) {
                    case 'h':
                        sn.state = TripShareRecorder.State.valueOf(f[1]);
                        sn.savedAtMs = Long.parseLong(f[2]); sn.startAtMs = Long.parseLong(f[3]);
                        sn.pauseAtMs = Long.parseLong(f[4]); sn.pausedTotalMs = Long.parseLong(f[5]);
                        sn.distanceM = Double.parseDouble(f[6]); sn.movingMs = Long.parseLong(f[7]);
                        sn.maxKmh = Float.parseFloat(f[8]); sn.elevGainM = Float.parseFloat(f[9]);
                        sn.lastElevation = Double.parseDouble(f[10]); sn.lastFixTimeMs = Long.parseLong(f[11]);
                        sn.seq = Long.parseLong(f[12]); sn.seg = Integer.parseInt(f[13]);
                        break;
                    case 't':
                        sn.hasTrailLast = "1".equals(f[1]); sn.trailLastT = Long.parseLong(f[2]);
                        sn.trailLastLat = Double.parseDouble(f[3]); sn.trailLastLon = Double.parseDouble(f[4]);
                        sn.trailLastHdg = Float.parseFloat(f[5]);
                        break;
                    case 'r':
                        sn.hasLastStored = "1".equals(f[1]); sn.lastStoredLat = Double.parseDouble(f[2]);
                        sn.lastStoredLon = Double.parseDouble(f[3]); sn.lastStoredBearing = Float.parseFloat(f[4]);
                        break;
                    case 's':
                        cur = new ArrayList<>();
                        sn.segments.add(cur);
                        break;
                    case 'p':
                        // A point that comes before any s line has no segment to join, so the blob
                        // is rejected.
                        if (cur == null) return null;
                        cur.add(new GpxPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                                Double.parseDouble(f[4]), Long.parseLong(f[1])));
                        break;
                    case 'q':
                        sn.pendingTrail.add(new TripShareRecorder.TrailPoint(
                                Long.parseLong(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                                Double.parseDouble(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]),
                                Float.parseFloat(f[7]), Long.parseLong(f[8]), Integer.parseInt(f[9])));
                        break;
                    default:
                        break; // skip unknown tags
                }
            }
        } catch (RuntimeException malformed) {
            return null;
        }
        // With no h line, state stays null, so a blob holding only t, r and segment lines is
        // rejected.
        if (sn.state == null) return null;
        return sn;
    }
}
