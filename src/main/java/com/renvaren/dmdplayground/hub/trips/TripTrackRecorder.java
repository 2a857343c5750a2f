/*
 * Accumulates the location fixes of one trip into GpxPoint segments, running totals and a queue of
 * TripMarker records. A state machine drives it: start moves IDLE to LIVE, pause and resume toggle
 * LIVE and PAUSED, and finish ends either in FINISHED. Each transition method ignores calls from
 * any other state. addSample passes each fix through filters before appending a point and possibly
 * queuing a marker. Every start or resume opens a segment and resets the fields that link
 * consecutive fixes, so distance and moving time never span a pause. snapshot and fromSnapshot
 * move the state to and from TripSnapshot, which TripFileCodec stores as text.
 */
package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.map.DistanceTracker;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.recording.StationaryGate;

import java.util.ArrayList;
import java.util.List;

// Records a trip drive into GPX track segments and a queue of pending markers.
public final class TripTrackRecorder {
    /**
     * Source of epoch milliseconds for state changes and snapshots. The no-argument constructor
     * uses System.currentTimeMillis, and another source can be supplied instead.
     */
    public interface Clock {
        long now();
    }

    public enum TripState {
        IDLE,
        LIVE,
        PAUSED,
        FINISHED;

        /**
         * Builds a new array in declaration order on each call.
         */
        public static TripState[] allStates() {
            return new TripState[]{IDLE, LIVE, PAUSED, FINISHED};
        }
    }

    public static final class LocationSample {
        public final double latitude;
        public final double longitude;
        public final double altitude;
        public final float speed;
        public final float filteredSpeed;
        public final float bearing;
        public final long time;
        public final double accelX;
        public final double accelY;
        public final int accelZ;

        public LocationSample(double latitude, double longitude, double altitude, float speed, float filteredSpeed,
                              float bearing, long time, double accelX, double accelY, int accelZ) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speed = speed;
            this.filteredSpeed = filteredSpeed;
            this.bearing = bearing;
            this.time = time;
            this.accelX = accelX;
            this.accelY = accelY;
            this.accelZ = accelZ;
        }

        /**
         * NaN in a numeric field marks the value as absent. These checks are how addSample and
         * addMarkerIfDue tell.
         */
        public boolean hasSpeed() {
            return !Float.isNaN(speed);
        }

        public boolean hasFilteredSpeed() {
            return !Float.isNaN(filteredSpeed);
        }

        public boolean hasBearing() {
            return !Float.isNaN(bearing);
        }

        public boolean hasAltitude() {
            return !Double.isNaN(altitude);
        }
    }

    public static final class TripMarker {
        public final long time;
        public final double latitude;
        public final double longitude;
        public final double altitude;
        public final float speedKmh;
        public final float speed;
        public final float distance;
        public final long sequence;
        public final int segment;

        public TripMarker(long time, double latitude, double longitude, double altitude, float speedKmh,
                          float speed, float distance, long sequence, int segment) {
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.speedKmh = speedKmh;
            this.speed = speed;
            this.distance = distance;
            this.sequence = sequence;
            this.segment = segment;
        }
    }

    public static final class TripSummary {
        public long elapsedMillis;
        public long movingMillis;
        public long pausedMillis;
        public double distance;
        public float averageSpeed;
        public float maxSpeed;
        public float ascent;
        public float descent;
        public float currentSpeed;
        public double altitude;
        public int pointCount;
        public int segmentCount;
        public TripState state;
    }

    /**
     * Plain copy of recorder state, written and read by TripFileCodec. The two NaN defaults keep
     * "no bearing" for a snapshot that never sets them.
     */
    public static final class TripSnapshot {
        public TripState state;
        public long snapshotTime;
        public long startTime;
        public long pausedAt;
        public long pausedTotal;
        public double distance;
        public long movingTime;
        public float maxSpeed;
        public float ascent;
        public float descent;
        public long lastTime;
        public long sequence;
        public int segmentIndex;
        public boolean hasLastFix;
        public long lastFixTime;
        public double lastFixLat;
        public double lastFixLon;
        public float lastFixDistance = Float.NaN;
        public boolean hasPrevious;
        public double lastLat;
        public double lastLon;
        public float lastDistance = Float.NaN;
        public List segments = new ArrayList();
        public List pending = new ArrayList();
    }

    public final Clock clock;
    public TripState state = TripState.IDLE;
    public final List segments = new ArrayList();
    /**
     * Stays -1 until start opens the first segment. addSample reads it only in LIVE, when it is
     * valid.
     */
    public int segmentIndex = -1;
    public long startTime;
    public long pausedAt;
    public long pausedTotal;
    public long endTime;
    public double distance;
    public long movingTime;
    public float maxSpeed;
    public long lastTime;
    public long sequence;
    public boolean hasLastPoint;
    public double lastLat;
    public double lastLon;
    /**
     * Holds the bearing of the step into the last recorded point, used to detect sharp turns. It
     * is NaN when unknown.
     */
    public float lastDistance = Float.NaN;
    public float speed;
    public double altitude;
    public final DistanceTracker elevation = new DistanceTracker();
    public final StationaryGate stopDetector = new StationaryGate();
    public boolean hasLastFix;
    public long lastFixTime;
    public double lastFixLat;
    public double lastFixLon;
    /**
     * Holds the bearing from the previous marker to the last marker. It is NaN until a segment has
     * two markers.
     */
    public float lastFixDistance = Float.NaN;
    public final List pending = new ArrayList();

    public TripTrackRecorder() {
        this(System::currentTimeMillis);
    }

    public TripTrackRecorder(Clock clock) {
        this.clock = clock;
    }

    /**
     * Only the first call from IDLE counts, so a finished recorder cannot be started again.
     */
    public void start() {
        if (state != TripState.IDLE) {
            return;
        }
        state = TripState.LIVE;
        startTime = clock.now();
        startSegment();
    }

    /**
     * Clearing lastTime keeps the gap before the next fix out of moving time.
     */
    public void pause() {
        if (state != TripState.LIVE) {
            return;
        }
        state = TripState.PAUSED;
        pausedAt = clock.now();
        lastTime = 0L;
    }

    /**
     * Adds the length of this pause to pausedTotal, e.g. pausedAt 60,000 and now 90,000 add
     * 30,000. A clock that went backwards adds 0. A new segment then starts.
     */
    public void resume() {
        if (state != TripState.PAUSED) {
            return;
        }
        long now = clock.now();
        pausedTotal += Math.max(0L, now - pausedAt);
        state = TripState.LIVE;
        startSegment();
    }

    public void finish() {
        if (state == TripState.IDLE || state == TripState.FINISHED) {
            return;
        }
        // From PAUSED the end is the pause start, so the final pause is not counted as elapsed.
        endTime = state == TripState.LIVE ? clock.now() : pausedAt;
        state = TripState.FINISHED;
    }

    public TripState getState() {
        return state;
    }

    /**
     * Builds a new summary on each call. Ascent and descent come from the elevation tracker, and
     * segmentCount skips empty segments such as one just opened by resume.
     */
    public TripSummary getSummary() {
        TripSummary summary = new TripSummary();
        summary.distance = distance;
        summary.elapsedMillis = elapsedMillis();
        summary.movingMillis = movingTime;
        // Time stopped while recording: the elapsed time not spent moving.
        summary.pausedMillis = Math.max(0L, summary.elapsedMillis - summary.movingMillis);
        // Meters and milliseconds give km/h here: 12,000 m over 900,000 ms is 12 / 0.25 = 48.
        summary.averageSpeed = movingTime > 0L ? (float) (distance / 1000.0 / (movingTime / 3_600_000.0)) : 0f;
        summary.maxSpeed = maxSpeed;
        summary.ascent = (float) elevation.getForwardDistance();
        summary.descent = (float) elevation.getReverseDistance();
        summary.currentSpeed = speed;
        summary.altitude = altitude;
        summary.pointCount = pointCount;
        summary.segmentCount = countNonEmptySegments();
        summary.state = state;
        return summary;
    }

    public final int countNonEmptySegments() {
        int count = 0;
        for (Object item : segments) {
            if (!((List) item).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Feeds one location fix through a chain of filters. An accepted fix adds its distance,
     * becomes a track point and may queue a marker. Moving time is counted before most filters, so
     * a fix rejected later can still add moving time.
     */
    public void addSample(LocationSample sample) {
        if (sample == null) {
            return;
        }

        // Current speed (m/s times 3.6, so km/h) and altitude update in every state, so the
        // summary shows live values even while paused or finished.
        speed = sample.hasSpeed() ? sample.speed * 3.6f : 0f;
        altitude = sample.hasAltitude() ? sample.altitude : 0.0;
        if (state != TripState.LIVE) {
            return;
        }

        // 1.388889 m/s is 5 km/h
        boolean movingForTime = sample.hasSpeed() && sample.speed >= 1.388889f;
        // Moving time grows only when consecutive fixes are under 10 s apart and the fix reports
        // at least 5 km/h. Example: fixes at 1,000 and 2,000 ms at 2 m/s add 1,000 ms, while a 12
        // s gap adds nothing.
        if (lastTime > 0L) {
            long timeDelta = sample.time - lastTime;
            if (timeDelta > 0L && timeDelta < 10_000L && movingForTime) {
                movingTime += timeDelta;
            }
        }
        // Updated before the filters below, so the gap to the next fix is measured from this one
        // even if this fix is dropped.
        lastTime = sample.time;

        float bearing = Float.NaN;
        boolean sharpTurn = false;
        // A sharp turn is a bearing change of at least 12 from the previous step. With no stored
        // bearing it is never sharp.
        if (hasLastPoint) {
            bearing = (float) GeoMath.bearing(lastLat, lastLon, sample.latitude, sample.longitude);
            sharpTurn = !Float.isNaN(lastDistance) && GeoMath.angleDifference(bearing, lastDistance) >= 12.0;
        }

        // The fix is dropped when its bearing field exceeds 15, or 25 right after a sharp turn.
        float noisySpeed = sharpTurn ? 25f : 15f;
        if (sample.hasBearing() && sample.bearing > noisySpeed) {
            return;
        }

        // On DROP the elevation tracker still gets the fix, with zero distance and a false flag,
        // but no point is recorded. A STOP fix is recorded and forces a marker.
        StationaryGate.Verdict motionState = stopDetector.judge(sample.hasSpeed(), sample.speed);
        if (motionState == StationaryGate.Verdict.DROP) {
            elevation.update(sample.accelX, sample.accelY, sample.accelZ, 0.0, false);
            return;
        }

        boolean stopped = motionState == StationaryGate.Verdict.STOP;
        double delta = 0.0;
        if (hasLastPoint) {
            delta = GeoMath.distanceMeters(lastLat, lastLon, sample.latitude, sample.longitude);
            // A jump over 200 m re-anchors on the new position without adding distance or a point.
            // It also clears the stored bearing, so the next fix is measured from here.
            if (delta > 200.0) {
                lastLat = sample.latitude;
                lastLon = sample.longitude;
                lastDistance = Float.NaN;
                return;
            }
            // Moves under 1 m are skipped without moving the anchor, so slow drift adds up until
            // it passes 1 m from the last recorded point.
            if (delta < 1.0) {
                return;
            }
            distance += delta;
        }

        // The first fix of a segment that got past the filters reaches here with delta 0 and
        // becomes the segment's first point.
        elevation.update(sample.accelX, sample.accelY, sample.accelZ, delta, true);

        // Max speed, in km/h, counts only fixes that become points.
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }

        // A missing altitude is stored as 0 in the track point, while markers keep NaN.
        GpxPoint point = new GpxPoint(sample.latitude, sample.longitude,
                sample.hasAltitude() ? sample.altitude : 0.0, sample.time);
        ((List) segments.get(segmentIndex)).add(point);
        pointCount++;

        hasLastPoint = true;
        lastLat = sample.latitude;
        lastLon = sample.longitude;
        lastDistance = bearing;

        // A stopped fix makes a marker due regardless of the time since the last one.
        addMarkerIfDue(sample, bearing, stopped);
    }

    public int getPointCount() {
        return pointCount;
    }

    /**
     * Copies each segment list, so callers can iterate while recording continues. The GpxPoint
     * objects themselves are shared.
     */
    public List copySegments() {
        List copied = new ArrayList();
        for (Object item : segments) {
            copied.add(new ArrayList((List) item));
        }
        return copied;
    }

    /**
     * Hands pending markers to the caller and empties the queue. The caller owns the returned
     * list, and an empty queue still yields a new list.
     */
    public List drainPending() {
        if (pending.isEmpty()) {
            return new ArrayList();
        }
        ArrayList drained = new ArrayList(pending);
        pending.clear();
        return drained;
    }

    /**
     * Only an active trip can be saved, so IDLE and FINISHED give null. pointCount is not stored
     * and is recomputed from the segments on restore. Pending markers are copied, not drained.
     */
    public TripSnapshot snapshot() {
        if (state != TripState.LIVE && state != TripState.PAUSED) {
            return null;
        }
        TripSnapshot snapshot = new TripSnapshot();
        snapshot.state = state;
        snapshot.snapshotTime = clock.now();
        snapshot.startTime = startTime;
        snapshot.pausedAt = pausedAt;
        snapshot.pausedTotal = pausedTotal;
        snapshot.distance = distance;
        snapshot.movingTime = movingTime;
        snapshot.maxSpeed = maxSpeed;
        snapshot.ascent = (float) elevation.getForwardDistance();
        snapshot.descent = (float) elevation.getReverseDistance();
        snapshot.lastTime = lastTime;
        snapshot.sequence = sequence;
        snapshot.segmentIndex = segmentIndex;
        snapshot.hasLastFix = hasLastFix;
        snapshot.lastFixTime = lastFixTime;
        snapshot.lastFixLat = lastFixLat;
        snapshot.lastFixLon = lastFixLon;
        snapshot.lastFixDistance = lastFixDistance;
        snapshot.hasPrevious = hasLastPoint;
        snapshot.lastLat = lastLat;
        snapshot.lastLon = lastLon;
        snapshot.lastDistance = lastDistance;
        snapshot.segments = copySegments();
        snapshot.pending = new ArrayList(pending);
        return snapshot;
    }

    /**
     * A restored recorder is always PAUSED, so recording continues only after resume. Resume opens
     * a new segment and clears the restored last-point and last-marker fields.
     */
    public static TripTrackRecorder fromSnapshot(TripSnapshot snapshot, Clock clock) {
        TripTrackRecorder tracker = new TripTrackRecorder(clock);
        tracker.state = TripState.PAUSED;
        tracker.startTime = snapshot.startTime;
        // For a trip saved while LIVE, the snapshot time becomes the pause start, so the time
        // between saving and resuming counts as paused: saved at 100,000 and resumed at 160,000
        // adds 60,000 to pausedTotal.
        tracker.pausedAt = snapshot.state == TripState.LIVE ? snapshot.snapshotTime : snapshot.pausedAt;
        tracker.pausedTotal = snapshot.pausedTotal;
        tracker.distance = snapshot.distance;
        tracker.movingTime = snapshot.movingTime;
        tracker.maxSpeed = snapshot.maxSpeed;
        // Restores the ascent and descent totals, with the two other values starting from zero.
        tracker.elevation.setTotals(snapshot.ascent, snapshot.descent, 0.0, 0.0);
        tracker.lastTime = 0L;
        tracker.sequence = snapshot.sequence;
        tracker.hasLastFix = snapshot.hasLastFix;
        tracker.lastFixTime = snapshot.lastFixTime;
        tracker.lastFixLat = snapshot.lastFixLat;
        tracker.lastFixLon = snapshot.lastFixLon;
        tracker.lastFixDistance = snapshot.lastFixDistance;
        tracker.hasLastPoint = snapshot.hasPrevious;
        tracker.lastLat = snapshot.lastLat;
        tracker.lastLon = snapshot.lastLon;
        tracker.lastDistance = snapshot.lastDistance;
        tracker.segments.clear();
        int points = 0;
        for (Object item : snapshot.segments) {
            List copy = new ArrayList((List) item);
            tracker.segments.add(copy);
            points += copy.size();
        }
        // Keeps segments.get(segmentIndex) valid even for a snapshot with no s lines.
        if (tracker.segments.isEmpty()) {
            tracker.segments.add(new ArrayList());
        }
        tracker.segmentIndex = tracker.segments.size() - 1;
        tracker.pointCount = points;
        tracker.pending.addAll(snapshot.pending);
        return tracker;
    }

    /**
     * Empty segments are left out, and a trip with no points yields a GPX file with no track.
     */
    public GpxFile toGpxTrack(String name) {
        GpxFile gpx = new GpxFile(name, "");
        List nonEmpty = new ArrayList();
        for (Object segment : segments) {
            List copy = (List) segment;
            if (!copy.isEmpty()) {
                nonEmpty.add(new ArrayList(copy));
            }
        }
        if (!nonEmpty.isEmpty()) {
            gpx.getTracks().add(new GpxTrack(name, nonEmpty, null));
        }
        return gpx;
    }

    /**
     * Active time from start to end, without pauses. While PAUSED the current pause is not yet in
     * pausedTotal, so ending at pausedAt excludes it.
     */
    public final long elapsedMillis() {
        if (state == TripState.IDLE || startTime == 0L) {
            return 0L;
        }
        long end;
        switch (state) {
            case FINISHED:
                end = endTime;
                break;
            case PAUSED:
                end = pausedAt;
                break;
            case LIVE:
            default:
                end = clock.now();
                break;
        }
        // Example: start 10,000 and paused at 70,000, with 5,000 of earlier pauses, gives 55,000.
        return Math.max(0L, end - startTime - pausedTotal);
    }

    /**
     * Opens a segment on start and resume and clears every field that links consecutive fixes, so
     * no distance, moving time, bearing or marker interval spans the gap.
     */
    public final void startSegment() {
        // An empty last segment is reused, so repeated pause and resume without fixes does not
        // pile up empty segments.
        if (segments.isEmpty() || !((List) segments.get(segments.size() - 1)).isEmpty()) {
            segments.add(new ArrayList());
        }
        segmentIndex = segments.size() - 1;
        hasLastPoint = false;
        stopDetector.reset();
        lastDistance = Float.NaN;
        resetElevation();
        lastTime = 0L;
        hasLastFix = false;
        lastFixDistance = Float.NaN;
    }

    /**
     * Queues a marker for the first fix of a segment, on a stop, every 10 s, or after 3 s once the
     * bearing from the last marker changes by 15 or more.
     */
    public final void addMarkerIfDue(LocationSample sample, float bearing, boolean stopped) {
        float tripBearing = Float.NaN;
        boolean due = !hasLastFix;
        if (!due) {
            long elapsed = sample.time - lastFixTime;
            tripBearing = (float) GeoMath.bearing(lastFixLat, lastFixLon, sample.latitude, sample.longitude);
            boolean sharpTurn = !Float.isNaN(lastFixDistance)
                    && GeoMath.angleDifference(tripBearing, lastFixDistance) >= 15.0;
            // Example: last marker at 20,000 ms and a fix at 24,000 ms with a bearing change of 20
            // is due. The same fix at 22,000 ms is not.
            due = stopped || elapsed >= 10_000L || (sharpTurn && elapsed >= 3_000L);
        }
        if (!due) {
            return;
        }

        float displaySpeed = sample.hasFilteredSpeed()
                ? sample.filteredSpeed
                : (!Float.isNaN(tripBearing) ? tripBearing : bearing);
        // Pre-increment makes the first marker's sequence 1 for a fresh recorder. A restored
        // recorder continues from the saved value.
        sequence++;
        pending.add(new TripMarker(sample.time, sample.latitude, sample.longitude,
                sample.hasAltitude() ? sample.altitude : Double.NaN,
                sample.hasSpeed() ? sample.speed * 3.6f : Float.NaN,
                displaySpeed,
                sample.hasBearing() ? sample.bearing : Float.NaN,
                sequence, segmentIndex));
        hasLastFix = true;
        lastFixTime = sample.time;
        lastFixLat = sample.latitude;
        lastFixLon = sample.longitude;
        // NaN for the first marker of a segment, so the second marker can only be due by time or
        // stop.
        lastFixDistance = tripBearing;
    }

    /**
     * Number of points across all segments, raised by one per recorded point and recomputed in
     * fromSnapshot.
     */
    public int pointCount;

    /**
     * Passes the current forward and reverse totals back unchanged and zeroes the other two
     * arguments.
     */
    public final void resetElevation() {
        elevation.setTotals(elevation.forwardDistance, elevation.reverseDistance, 0.0, 0.0);
    }
}
