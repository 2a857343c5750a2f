package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.recording.StationaryGate;

import java.util.ArrayList;
import java.util.List;

/**
 * Dual-output trip recorder. ONE {@link #onFix} call feeds two independent outputs with different rules:
 *
 *   RAW track — every accepted fix is appended, pinned to its ORIGINAL fix timestamp.
 *   LIVE trail — a subset (≥10 s apart, ≥3 s apart on a turn, or a stop) buffered for a follower's live
 *   line; each gets a monotonic `seq` stamped.
 *
 * Android-free and not thread-safe: one thread owns an instance and calls onFix (which feeds BOTH
 * outputs, so the gate + idle-drop are identical); getStats()/segments() return COPIES.
 * Lifecycle: idle → start → (pause ⇄ resume) → finish.
 */
public final class TripShareRecorder {

    /**
     * Only start() leaves IDLE and nothing leaves FINISHED; pause, resume and finish ignore calls
     * made from the wrong state.
     */
    public enum State { IDLE, LIVE, PAUSED, FINISHED }

    /** Time source, injectable so the pause-skip / moving-up / stationary test is deterministic. */
    public interface Clock { long nowMs(); }

    // ---- Tuning ----
    static final float MOVING_SPEED_MPS = 5.0f / 3.6f;    // ≥5 km/h counts as moving for moving-time
    static final long  MAX_ACCRUAL_GAP_MS = 10_000;       // a gap between two fixes this long or longer is never credited as moving time; a pause resets this

    static final float MAX_ACCURACY_M  = 15f;   // straight segment: drop fixes less accurate than 15 m
    static final float CURVE_ACCURACY_M = 25f;  // on a corner, allow looser accuracy
    static final float MIN_POINT_DISTANCE_M = 1f;   // drop duplicates / zero-movement fixes only — NOT a stationary-drift filter
    static final float CURVE_BEARING_DELTA_DEG = 12f; // bearing change that marks a corner
    static final float MAX_POINT_JUMP_M = 200f;   // farther than this: discard the fix but re-anchor on it
    /**
     * A climb counts only when one stored fix is more than 2 m above the previous one. For 100 →
     * 101.5 → 103 m the gain stays 0, because each step is 1.5 m. Descents never subtract.
     */
    static final float MIN_ELEVATION_DELTA_M = 2f;

    // ---- Live-trail cadence gate ----
    static final long TRAIL_MIN_INTERVAL_MS = 10_000;      // straight cruise: one point per 10 s
    static final long TRAIL_TURN_MIN_INTERVAL_MS = 3_000;  // on a turn: tighter cadence so the followed line draws the bend
    static final float TRAIL_HEADING_DELTA_DEG = 15f;      // ≥ 15° heading change = a turn

    /** One fix fed to {@link #onFix}. Scalars are NaN when absent. */
    public static final class Fix {
        public final double lat, lon;
        public final double altMsl;        // NaN = none
        public final float speedMps;       // NaN = none
        public final float bearingDeg;     // NaN = none
        public final float accuracyM;      // NaN = none
        public final long timeMs;
        /**
         * timeMs is the fix's own timestamp. Moving time, the trail cadence and the raw track use
         * it, not the Clock.
         */
        public Fix(double lat, double lon, double altMsl, float speedMps, float bearingDeg, float accuracyM, long timeMs) {
            this.lat = lat; this.lon = lon; this.altMsl = altMsl; this.speedMps = speedMps;
            this.bearingDeg = bearingDeg; this.accuracyM = accuracyM; this.timeMs = timeMs;
        }
        boolean hasAltitude() { return !Double.isNaN(altMsl); }
        boolean hasSpeed()    { return !Float.isNaN(speedMps); }
        boolean hasBearing()  { return !Float.isNaN(bearingDeg); }
        boolean hasAccuracy() { return !Float.isNaN(accuracyM); }
    }

    /** A cadence-gated live-trail point. seq monotonic. */
    public static final class TrailPoint {
        /**
         * alt, kmh and acc are NaN when the fix lacked them. seg is the raw segment index at the
         * moment the point was emitted.
         */
        public final long t; public final double lat, lon; public final double alt;
        public final float kmh, hdg, acc; public final long seq; public final int seg;
        TrailPoint(long t, double lat, double lon, double alt, float kmh, float hdg, float acc, long seq, int seg) {
            this.t = t; this.lat = lat; this.lon = lon; this.alt = alt; this.kmh = kmh; this.hdg = hdg; this.acc = acc; this.seq = seq; this.seg = seg;
        }
    }

    /** Cheap HUD snapshot. */
    public static final class Stats {
        public State state;
        public double distanceM;
        /**
         * stoppedMs is totalMs minus movingMs, floored at 0.
         */
        public long totalMs, movingMs, stoppedMs;
        public float avgKmh, maxKmh, elevGainM;
        public float curKmh; public double curAltM;
        public int points; public int segments;
    }

    // ---- recording state ----
    private final Clock clock;
    private State state = State.IDLE;
    private long startAtMs;
    private long pauseAtMs;        // wall-clock when paused (so paused time can be excluded)
    private long finishAtMs;       // wall-clock when finished (live wall clock must freeze here, not keep ticking)
    private long pausedTotalMs;    // cumulative time spent paused
    private long lastFixTimeMs;    // previous LIVE fix's timestamp, for the moving-time accrual gap
    private double distanceM;
    private long movingMs;
    private float maxKmh;
    private float elevGainM;
    private double lastElevation = Double.NaN;
    private int points;

    /**
     * Each run between pauses is one list. segIndex names the list onFix appends to and stays -1
     * until start() or restore() sets it.
     */
    private final List<List<GpxPoint>> segments = new ArrayList<>();
    private int segIndex = -1;
    /**
     * This anchor drives distance, curve bearing and the jump guard. It is cleared for every new
     * segment, so no distance ever spans a pause.
     */
    private boolean hasLastStored;
    private double lastStoredLat, lastStoredLon;
    private float lastStoredBearing = Float.NaN;

    private final StationaryGate stationaryGate = new StationaryGate();

    // Live-trail cadence-gate state + pending buffer.
    private long seq;
    private boolean hasTrailLast;
    /**
     * trailLastHdg is the bearing between the last two emitted trail points. It stays NaN until a
     * segment has two, so the first pair cannot count as a turn.
     */
    private long trailLastT; private double trailLastLat, trailLastLon; private float trailLastHdg = Float.NaN;
    private final List<TrailPoint> pendingTrail = new ArrayList<>();

    // "Now" HUD values.
    private float curKmh;
    private double curAltM;

    public TripShareRecorder(Clock clock) { this.clock = clock; }
    public TripShareRecorder() { this(System::currentTimeMillis); }

    public State getState() { return state; }

    // ---- Lifecycle ----
    public void start() {
        // A second start() does not reset a running ride.
        if (state != State.IDLE) return;
        state = State.LIVE; startAtMs = clock.nowMs();
        openSegment();
    }
    public void pause() {
        if (state != State.LIVE) return;
        // Zeroing this means the first fix after resume earns no moving time for the paused gap.
        state = State.PAUSED; pauseAtMs = clock.nowMs(); lastFixTimeMs = 0;
    }
    public void resume() {
        if (state != State.PAUSED) return;
        // Flooring at 0 keeps a clock that steps backwards from making paused time negative.
        long now = clock.nowMs(); pausedTotalMs += Math.max(0, now - pauseAtMs);
        state = State.LIVE;
        openSegment();
    }
    public void finish() {
        if (state == State.IDLE || state == State.FINISHED) return;
        // Freeze the live ride clock at the moment it ended: a still-LIVE ride ends now, a paused ride
        // ended at its last pause — so totalMs() stops accruing instead of ticking on while LIVE.
        finishAtMs = (state == State.LIVE) ? clock.nowMs() : pauseAtMs;
        state = State.FINISHED;
    }

    // ---- Segment model: each live stretch is one flat run; the pause is the gap BETWEEN runs ----
    private void openSegment() {
        // A new list is added only if the last one holds points, so pause/resume with no stored
        // fix reuses the empty run.
        if (segments.isEmpty() || !segments.get(segments.size() - 1).isEmpty()) segments.add(new ArrayList<>());
        segIndex = segments.size() - 1;
        // Per-run anchors reset, so a run's first stored fix adds no distance, no elevation gain,
        // no curve and no moving time.
        hasLastStored = false; stationaryGate.reset(); lastStoredBearing = Float.NaN; lastElevation = Double.NaN; lastFixTimeMs = 0;
        hasTrailLast = false; trailLastHdg = Float.NaN; // restart the trail cadence
    }

    // ---- The ONE ingestion path — feeds BOTH outputs ----
    public void onFix(Fix fix) {
        if (fix == null) return;
        // The HUD values update even when not LIVE, so a paused or idle recorder still shows live
        // speed. A missing speed reads 0.
        curKmh = fix.hasSpeed() ? fix.speedMps * 3.6f : 0f;
        curAltM = fix.hasAltitude() ? fix.altMsl : 0d;
        if (state != State.LIVE) return;

        // Moving-time accrual: credit the gap between consecutive fix timestamps when this fix is
        // moving (≥ 5 km/h). Gaps of MAX_ACCRUAL_GAP_MS or more are never credited.
        float spd = fix.hasSpeed() ? fix.speedMps : Float.NaN;
        // lastFixTimeMs 0 means there is no predecessor. Example: fixes at 1000 and 2000 ms at 6
        // km/h (1.67 m/s ≥ 1.39) add 1000 ms, and a 10 000 ms gap adds nothing. Accrual runs
        // before the accuracy and stationary filters, so rejected fixes still count here.
        if (lastFixTimeMs > 0) {
            long gap = fix.timeMs - lastFixTimeMs;
            if (gap > 0 && gap < MAX_ACCRUAL_GAP_MS && !Float.isNaN(spd) && spd >= MOVING_SPEED_MPS) movingMs += gap;
        }
        lastFixTimeMs = fix.timeMs;

        float bearing = Float.NaN;
        boolean isCurve = false;
        if (hasLastStored) {
            // The curve test uses the bearing from the last stored point to this fix, not the
            // fix's reported bearing. A turn of 12° or more loosens the accuracy limit to 25 m.
            bearing = (float) GeoMath.bearing(lastStoredLat, lastStoredLon, fix.lat, fix.lon);
            if (!Float.isNaN(lastStoredBearing)) {
                double delta = GeoMath.angleDifference(bearing, lastStoredBearing);
                if (delta >= CURVE_BEARING_DELTA_DEG) isCurve = true;
            }
        }
        float maxAcc = isCurve ? CURVE_ACCURACY_M : MAX_ACCURACY_M;
        // A fix without an accuracy value is never dropped here.
        if (fix.hasAccuracy() && fix.accuracyM > maxAcc) return;

        // Stationary verdict. DROP → not recorded, and we return BEFORE any lastStored* / distance
        // anchor mutates. STOP → record + sets the trail flag.
        //
        // Only hard dedup (MIN_POINT_DISTANCE_M) and the 200 m jump guard (MAX_POINT_JUMP_M) filter
        // by distance.
        StationaryGate.Verdict verdict = stationaryGate.judge(fix.hasSpeed(), fix.speedMps);
        if (verdict == StationaryGate.Verdict.DROP) return;
        boolean stationary = (verdict == StationaryGate.Verdict.STOP);

        if (hasLastStored) {
            double dist = GeoMath.distanceMeters(lastStoredLat, lastStoredLon, fix.lat, fix.lon);
            // Beyond 200 m the fix is not stored and its distance is not added, but the anchor
            // moves to it. The next fix measures from there, and with the bearing cleared it
            // cannot count as a curve.
            if (dist > MAX_POINT_JUMP_M) { lastStoredLat = fix.lat; lastStoredLon = fix.lon; lastStoredBearing = Float.NaN; return; }
            // The anchor stays put, so sub-metre steps add up. The fix that brings the total to 1
            // m or more is stored with the full distance.
            if (dist < MIN_POINT_DISTANCE_M) return;
            distanceM += dist;
        }

        if (fix.hasAltitude()) {
            if (!Double.isNaN(lastElevation)) {
                double d = fix.altMsl - lastElevation;
                if (d > MIN_ELEVATION_DELTA_M) elevGainM += (float) d;
            }
            lastElevation = fix.altMsl;
        }
        // maxKmh reflects only stored fixes, and a missing speed counts as 0.
        if (curKmh > maxKmh) maxKmh = curKmh;

        // ---- RAW track: store in the CURRENT segment at the fix's ORIGINAL timestamp ----
        segments.get(segIndex).add(new GpxPoint(fix.lat, fix.lon, fix.hasAltitude() ? fix.altMsl : 0, fix.timeMs));
        points++;
        hasLastStored = true; lastStoredLat = fix.lat; lastStoredLon = fix.lon; lastStoredBearing = bearing;

        // The trail sees only fixes that passed every raw filter, so each trail point is also in
        // the raw track.
        feedTrail(fix, bearing, stationary);
    }

    /**
     * A segment's first stored fix always emits. Example with 1 s fixes on a straight road: points
     * at 0, 10 and 20 s. A 20° bend 4 s after the last point emits at 4 s. A STOP verdict emits
     * every stored fix.
     */
    private void feedTrail(Fix fix, float bearing, boolean stationary) {
        boolean emit;
        float bear = Float.NaN;
        if (!hasTrailLast) {
            emit = true;
        } else {
            long dt = fix.timeMs - trailLastT;
            bear = (float) GeoMath.bearing(trailLastLat, trailLastLon, fix.lat, fix.lon);
            boolean turn = !Float.isNaN(trailLastHdg) && GeoMath.angleDifference(bear, trailLastHdg) >= TRAIL_HEADING_DELTA_DEG;
            emit = stationary || dt >= TRAIL_MIN_INTERVAL_MS || (turn && dt >= TRAIL_TURN_MIN_INTERVAL_MS);
        }
        if (!emit) return;
        // The heading falls back from the fix's bearing, to the bearing from the last trail point,
        // to the bearing from the last stored point. It can be NaN on a segment's first point.
        float hdg = fix.hasBearing() ? fix.bearingDeg : (!Float.isNaN(bear) ? bear : bearing);
        // seq is pre-incremented, so the first point is 1. It is never reset by segments or drains
        // and carries over through snapshots.
        seq++;
        pendingTrail.add(new TrailPoint(fix.timeMs, fix.lat, fix.lon, fix.hasAltitude() ? fix.altMsl : Double.NaN,
                fix.hasSpeed() ? fix.speedMps * 3.6f : Float.NaN, hdg, fix.hasAccuracy() ? fix.accuracyM : Float.NaN, seq, segIndex));
        hasTrailLast = true; trailLastT = fix.timeMs; trailLastLat = fix.lat; trailLastLon = fix.lon; trailLastHdg = bear;
    }

    /** The accumulated live-trail points since the last drain (buffer cleared). Empty when none. */
    public List<TrailPoint> drainTrail() {
        // A fresh list is always returned, so the caller may keep or change it.
        if (pendingTrail.isEmpty()) return new ArrayList<>();
        List<TrailPoint> out = new ArrayList<>(pendingTrail);
        pendingTrail.clear();
        return out;
    }
    public int pendingTrailCount() { return pendingTrail.size(); }
    /** Highest seq emitted so far. 0 before any trail point. */
    public long lastSeq() { return seq; }

    // ---- Read side (callers get COPIES) ----
    public Stats getStats() {
        Stats s = new Stats();
        s.state = state; s.distanceM = distanceM;
        s.totalMs = totalMs();
        s.movingMs = movingMs; s.stoppedMs = Math.max(0, s.totalMs - movingMs);
        // Average speed is distance over moving time. Example: 12 000 m over 1 800 000 ms gives 12
        // km / 0.5 h = 24 km/h. The distance includes stretches that earned no moving time.
        s.avgKmh = movingMs > 0 ? (float) ((distanceM / 1000.0) / (movingMs / 3_600_000.0)) : 0f;
        s.maxKmh = maxKmh; s.elevGainM = elevGainM; s.curKmh = curKmh; s.curAltM = curAltM;
        s.points = points; s.segments = nonEmptySegmentCount();
        return s;
    }

    private long totalMs() {
        if (state == State.IDLE) return 0;
        // Freeze the end at finish/pause so the clock stops after finish() instead of ticking while
        // LIVE forever.
        long end;
        switch (state) { case PAUSED: end = pauseAtMs; break; case FINISHED: end = finishAtMs; break; default: end = clock.nowMs(); break; }
        // Example: start at 0, end at 3 600 000, paused 600 000 gives 3 000 000 ms.
        return Math.max(0, end - startAtMs - pausedTotalMs);
    }

    private int nonEmptySegmentCount() {
        int c = 0; for (List<GpxPoint> s : segments) if (!s.isEmpty()) c++; return c;
    }

    public List<List<GpxPoint>> segments() {
        List<List<GpxPoint>> out = new ArrayList<>();
        // Both the outer and inner lists are new, but the GpxPoint references are shared.
        for (List<GpxPoint> s : segments) out.add(new ArrayList<>(s));
        return out;
    }

    public long startedAtMs() { return startAtMs; }

    /** The raw track as a multi-segment GpxFile; empty segments are skipped. */
    public GpxFile toGpxFile(String name) {
        GpxFile gpx = new GpxFile(name, "");
        List<List<GpxPoint>> kept = new ArrayList<>();
        for (List<GpxPoint> s : segments) if (!s.isEmpty()) kept.add(new ArrayList<>(s));
        // With no stored fix the file has no track at all.
        if (!kept.isEmpty()) gpx.getTracks().add(new GpxTrack(name, kept, null));
        return gpx;
    }

    // ===== Mid-ride persistence =====

    /**
     * The resumable state of a recorder, for persisting the in-progress ride so it can be resumed
     * after the process dies. Only LIVE/PAUSED are resumable — IDLE/FINISHED snapshot to null.
     * savedAtMs is the wall-clock write time; on restore a LIVE ride resumes PAUSED as of that moment.
     */
    public static final class Snapshot {
        public static final int VERSION = 1;
        public State state;
        public long savedAtMs;
        public long startAtMs, pauseAtMs, pausedTotalMs;
        public double distanceM;
        public long movingMs;
        public float maxKmh, elevGainM;
        public double lastElevation = Double.NaN;
        public long lastFixTimeMs;
        public long seq;
        public int seg;
        public boolean hasTrailLast;
        public long trailLastT;
        public double trailLastLat, trailLastLon;
        public float trailLastHdg = Float.NaN;
        public boolean hasLastStored;
        public double lastStoredLat, lastStoredLon;
        public float lastStoredBearing = Float.NaN;
        public List<List<GpxPoint>> segments = new ArrayList<>();
        public List<TrailPoint> pendingTrail = new ArrayList<>();
    }

    /** Capture the resumable state, or null when there is no in-flight ride. */
    public Snapshot snapshot() {
        // IDLE and FINISHED have nothing to resume, so they return null.
        if (state != State.LIVE && state != State.PAUSED) return null;
        Snapshot sn = new Snapshot();
        // restore() uses savedAtMs as the pause mark for a ride saved while LIVE.
        sn.state = state; sn.savedAtMs = clock.nowMs();
        sn.startAtMs = startAtMs; sn.pauseAtMs = pauseAtMs; sn.pausedTotalMs = pausedTotalMs;
        sn.distanceM = distanceM; sn.movingMs = movingMs; sn.maxKmh = maxKmh; sn.elevGainM = elevGainM;
        sn.lastElevation = lastElevation; sn.lastFixTimeMs = lastFixTimeMs;
        sn.seq = seq; sn.seg = segIndex;
        sn.hasTrailLast = hasTrailLast; sn.trailLastT = trailLastT;
        sn.trailLastLat = trailLastLat; sn.trailLastLon = trailLastLon; sn.trailLastHdg = trailLastHdg;
        sn.hasLastStored = hasLastStored; sn.lastStoredLat = lastStoredLat; sn.lastStoredLon = lastStoredLon;
        sn.lastStoredBearing = lastStoredBearing;
        // A deep list copy, so later onFix calls don't change the snapshot.
        sn.segments = segments();
        sn.pendingTrail = new ArrayList<>(pendingTrail);
        return sn;
    }

    /**
     * Rebuild a recorder that resumes a persisted in-progress ride — always PAUSED. The time until
     * resume() is counted as paused, not as motion.
     */
    public static TripShareRecorder restore(Snapshot sn, Clock clock) {
        TripShareRecorder r = new TripShareRecorder(clock);
        r.state = State.PAUSED;
        r.startAtMs = sn.startAtMs;
        // A LIVE ride that died resumes PAUSED: stamp the pause as the moment it was saved (savedAtMs),
        // not now, so totalMs() freezes there. A genuinely-PAUSED ride keeps its original pause mark.
        r.pauseAtMs = (sn.state == State.LIVE) ? sn.savedAtMs : sn.pauseAtMs;
        r.pausedTotalMs = sn.pausedTotalMs;
        r.distanceM = sn.distanceM; r.movingMs = sn.movingMs;
        r.maxKmh = sn.maxKmh; r.elevGainM = sn.elevGainM; r.lastElevation = sn.lastElevation;
        r.lastFixTimeMs = 0; // no accrual gap → no time across the restore credited
        r.seq = sn.seq;
        r.hasTrailLast = sn.hasTrailLast; r.trailLastT = sn.trailLastT;
        r.trailLastLat = sn.trailLastLat; r.trailLastLon = sn.trailLastLon; r.trailLastHdg = sn.trailLastHdg;
        r.hasLastStored = sn.hasLastStored; r.lastStoredLat = sn.lastStoredLat; r.lastStoredLon = sn.lastStoredLon;
        r.lastStoredBearing = sn.lastStoredBearing;
        // Copy the stored segment layout verbatim and recount the points from it; resume() decides
        // whether a new run is opened.
        r.segments.clear();
        int n = 0;
        for (List<GpxPoint> s : sn.segments) { r.segments.add(new ArrayList<>(s)); n += s.size(); }
        // An empty layout gets one empty segment so that segIndex is at least 0.
        if (r.segments.isEmpty()) r.segments.add(new ArrayList<>());
        r.segIndex = r.segments.size() - 1;
        // The point count is rebuilt from the segments rather than stored.
        r.points = n;
        // Undrained trail points survive the restore. seq continues from sn.seq, so new points
        // number after them.
        r.pendingTrail.addAll(sn.pendingTrail);
        return r;
    }
}
