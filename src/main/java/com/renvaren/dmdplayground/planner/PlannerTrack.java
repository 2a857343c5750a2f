package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.oscim.core.GeoPoint;

/**
 * Anchor-and-connector model behind the planner. Anchors are the nodes you
 * place, move and delete; the intervals between them are point sequences,
 * either pending (straight chords or drawn drafts) or settled.
 *
 * <p>Anchor identity is the {@code id} on each {@link PlannerWaypoint}. Undo
 * snapshots capture whole model states; a drag gesture is recorded as a single
 * step ({@link #dragTo} only snapshots on its first move).</p>
 *
 * <p>Points in {@link #flatten()} overlap at anchors (each anchor is the tail of
 * one interval and the head of the next); the shared point is emitted once.</p>
 */
public final class PlannerTrack {

    /** Point sequence between two neighbouring anchors. */
    public static final class Interval {
        public final List<GpxPoint> points;
        public final boolean pending;
        /**
         * True while this interval still carries geometry loaded from an
         * imported track (kept through splits, inversion and fine editing).
         */
        public final boolean original;
        /** Stroke samples of a pending hand-drawn leg; null otherwise. */
        public final List<GpxPoint> via;

        Interval(List<GpxPoint> points, boolean pending, boolean original) {
            this(points, pending, original, null);
        }

        Interval(List<GpxPoint> points, boolean pending, boolean original,
                 List<GpxPoint> via) {
            this.points = points;
            this.pending = pending;
            this.original = original;
            this.via = via;
        }

        static Interval straight(GeoPoint start, GeoPoint end, boolean pending) {
            return straight(start, end, pending, null);
        }

        static Interval straight(GeoPoint start, GeoPoint end, boolean pending,
                                 List<GpxPoint> via) {
            // Chord points carry zero elevation and time and are never original.
            List<GpxPoint> chord = new ArrayList<>(2);
            chord.add(new GpxPoint(start.getLatitude(), start.getLongitude(), 0.0, 0L));
            chord.add(new GpxPoint(end.getLatitude(), end.getLongitude(), 0.0, 0L));
            return new Interval(Collections.unmodifiableList(chord), pending, false, via);
        }
    }

    /** How fresh anchors are connected; {@code key} is its stable string form. */
    public enum Mode {
        SNAP_CONNECT("snap-connect"),
        SNAP_ROAD("snap-road"),
        FREE("free");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * null or an unknown key falls back to SNAP_CONNECT.
         */
        public static Mode fromKey(String key) {
            if (key == null) {
                return SNAP_CONNECT;
            }
            for (Mode mode : values()) {
                if (mode.key.equals(key)) {
                    return mode;
                }
            }
            return SNAP_CONNECT;
        }
    }

    public interface Listener {
        /** The model changed; re-render and update the info line. */
        void onTrackChanged();

        /** Move mode opened for this anchor, or closed (null). */
        void onTrackMoveModeChanged(String anchorId);
    }

    private static final int MAX_HISTORY = 50;
    /**
     * Distance within which a tap splits at an existing vertex instead of
     * inserting a new point.
     */
    static final double SPLIT_SNAP_M = 5.0;

    /** Largest interval (in points) that can be expanded into fine-edit handles. */
    public static final int FINE_EDIT_MAX_POINTS = 80;

    /**
     * Model invariant: with anchors present there is exactly one interval fewer than anchors, and
     * interval i runs from anchor i to anchor i+1, its first and last points sitting on those
     * anchors; with no anchors there are no intervals. Every edit below keeps this pairing, and
     * index-based lookups such as intervals.get(index) next to anchors.get(index + 1) rely on it.
     */
    private final List<PlannerWaypoint> anchors = new ArrayList<>();
    private final List<Interval> intervals = new ArrayList<>();
    private Listener listener;
    private Mode mode = Mode.SNAP_CONNECT;

    private final Deque<Snapshot> undo = new ArrayDeque<>();
    private final Deque<Snapshot> redo = new ArrayDeque<>();
    private String dragId;
    private boolean dragMoved;

    private boolean strokeActive;
    private PlannerWaypoint strokeAnchor;
    private final List<GpxPoint> strokeSamples = new ArrayList<>();

    private String pendingMoveId;

    /**
     * Anchors that are temporary handles from fine editing. They do not advance
     * the A-N numbering of the rider's own anchors.
     */
    private final Set<String> fineAnchorIds = new HashSet<>();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // -- Read access. Returned lists are read-only live views. --

    public List<PlannerWaypoint> getAnchors() {
        return Collections.unmodifiableList(anchors);
    }

    public List<Interval> getIntervals() {
        return Collections.unmodifiableList(intervals);
    }

    public Mode getMode() {
        return mode;
    }

    public String getPendingMoveId() {
        return pendingMoveId;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public boolean isEmpty() {
        return anchors.isEmpty();
    }

    /** Total anchors including the fine-edit handles currently placed. */
    public int anchorCount() {
        return anchors.size();
    }

    /** Anchors the rider placed for real — what waypoint numbering counts. */
    public int realAnchorCount() {
        return anchors.size() - fineAnchorIds.size();
    }

    /** True while any interval is pending. */
    public boolean hasPending() {
        for (Interval interval : intervals) {
            if (interval.pending) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first pending interval, or -1. */
    public int firstPending() {
        for (int i = 0; i < intervals.size(); i++) {
            if (intervals.get(i).pending) {
                return i;
            }
        }
        return -1;
    }

    public PlannerWaypoint findAnchor(String anchorId) {
        for (PlannerWaypoint anchor : anchors) {
            if (anchor.getId().equals(anchorId)) {
                return anchor;
            }
        }
        return null;
    }

    public int indexOfAnchor(String anchorId) {
        for (int i = 0; i < anchors.size(); i++) {
            if (anchors.get(i).getId().equals(anchorId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 1-based A-N number of an anchor counting only the rider's own anchors, so
     * fine-editing's temporary points never renumber the rest; 0 for a fine
     * anchor itself, which {@link #indexOfAnchor} still addresses for edits.
     */
    public int anchorNumber(String anchorId) {
        // Example: anchors A, h1, h2, B, with h1 and h2 fine handles, number 1, 0, 0, 2.
        int number = 0;
        for (PlannerWaypoint anchor : anchors) {
            boolean fine = fineAnchorIds.contains(anchor.getId());
            if (!fine) {
                number++;
            }
            if (anchor.getId().equals(anchorId)) {
                return fine ? 0 : number;
            }
        }
        return 0;
    }

    /**
     * 1-based position of a fine-edit handle within the run of handles after
     * the preceding real anchor; 0 for a real anchor or an unknown id.
     */
    public int pointNumber(String anchorId) {
        // The count restarts at every real anchor. In the example above, h1 and h2 get 1 and 2.
        int number = 0;
        for (PlannerWaypoint anchor : anchors) {
            if (!fineAnchorIds.contains(anchor.getId())) {
                number = 0;
                continue;
            }
            number++;
            if (anchor.getId().equals(anchorId)) {
                return number;
            }
        }
        return 0;
    }

    /** True while temporary fine-edit handles are placed. */
    public boolean isFineEditing() {
        return !fineAnchorIds.isEmpty();
    }

    public boolean isFineAnchor(String anchorId) {
        return fineAnchorIds.contains(anchorId);
    }

    /** Index of the anchor whose interval is expanded into handles, or -1. */
    public int expandedAnchorIndex() {
        // Handles never sit at index 0, so the first one found marks the expanded interval. Only
        // one expansion exists at a time because promoteInterval refuses while handles exist.
        for (int i = 1; i < anchors.size(); i++) {
            if (fineAnchorIds.contains(anchors.get(i).getId())) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Interior points after the anchor at {@code intervalIndex}: the handle count
     * for the expanded interval, otherwise the interval's interior vertices.
     */
    public int stretchPointCount(int intervalIndex) {
        if (intervalIndex < 0 || intervalIndex >= anchors.size()) {
            return 0;
        }
        if (fineAnchorIds.contains(anchors.get(intervalIndex).getId())) {
            return 0;
        }
        if (intervalIndex == expandedAnchorIndex()) {
            int count = 0;
            int handle = intervalIndex + 1;
            while (handle < anchors.size() && fineAnchorIds.contains(anchors.get(handle).getId())) {
                count++;
                handle++;
            }
            return count;
        }
        if (intervalIndex >= intervals.size()) {
            return 0;
        }
        // Example: a 5-point interval has 3 interior vertices.
        return Math.max(0, intervals.get(intervalIndex).points.size() - 2);
    }

    /**
     * Expand one settled interval into two-point legs with a temporary handle at
     * each interior vertex. Returns the handle count, or 0 when the index is
     * invalid, a fine edit is already active, or the interval is pending, too
     * short to split or longer than {@link #FINE_EDIT_MAX_POINTS}.
     */
    public int promoteInterval(int intervalIndex) {
        if (intervalIndex < 0 || intervalIndex >= intervals.size()
                || !fineAnchorIds.isEmpty()) {
            return 0;
        }
        Interval interval = intervals.get(intervalIndex);
        int vertices = interval.points.size();
        if (vertices <= 2 || vertices > FINE_EDIT_MAX_POINTS || interval.pending) {
            return 0;
        }
        List<Interval> legReplacements = new ArrayList<>(vertices - 1);
        List<PlannerWaypoint> added = new ArrayList<>(vertices - 2);
        // An n-point interval becomes n-1 two-point legs with a handle at each of the n-2 interior
        // vertices. For example, 5 points give 4 legs and 3 handles. No snapshot is taken, so
        // expanding leaves no undo entry.
        for (int i = 0; i + 1 < vertices; i++) {
            List<GpxPoint> leg = new ArrayList<>(2);
            leg.add(interval.points.get(i));
            leg.add(interval.points.get(i + 1));
            legReplacements.add(new Interval(Collections.unmodifiableList(leg),
                    false, interval.original));
            if (i > 0) {
                GpxPoint point = interval.points.get(i);
                PlannerWaypoint handle = new PlannerWaypoint(
                        new GeoPoint(point.getLat(), point.getLon()), "");
                added.add(handle);
                fineAnchorIds.add(handle.getId());
            }
        }
        // The handles go right after the interval's start anchor, one between
        // each pair of consecutive legs.
        intervals.remove(intervalIndex);
        intervals.addAll(intervalIndex, legReplacements);
        // Handles are inserted after anchor intervalIndex, so anchor intervalIndex + k now starts
        // leg intervalIndex + k.
        anchors.addAll(intervalIndex + 1, added);
        notifyChanged();
        return added.size();
    }

    /**
     * Remove all fine-edit handles, joining the legs on each side of every handle
     * back into one interval.
     */
    public void finishFineEdit() {
        if (fineAnchorIds.isEmpty()) {
            return;
        }
        // There is no i++ after a merge: the next anchor shifts into slot i and is checked next.
        // Handles are never first or last, so i - 1 and i are always valid interval indices.
        for (int i = 1; i < anchors.size() - 1; ) {
            if (!fineAnchorIds.contains(anchors.get(i).getId())) {
                i++;
                continue;
            }
            Interval legA = intervals.get(i - 1);
            Interval legB = intervals.get(i);
            List<GpxPoint> merged = new ArrayList<>(legA.points.size() + legB.points.size() - 1);
            merged.addAll(legA.points);
            merged.addAll(legB.points.subList(1, legB.points.size()));
            // The joined interval is pending if either leg was, and original only if both were.
            intervals.set(i - 1, new Interval(Collections.unmodifiableList(merged),
                    legA.pending || legB.pending, legA.original && legB.original));
            intervals.remove(i);
            anchors.remove(i);
        }
        fineAnchorIds.clear();
        clearPendingMove();
        notifyChanged();
    }

    /** All interval points in order, with each shared anchor point included once. */
    public List<GpxPoint> flatten() {
        List<GpxPoint> out = new ArrayList<>();
        for (int i = 0; i < intervals.size(); i++) {
            List<GpxPoint> points = intervals.get(i).points;
            for (int p = i == 0 ? 0 : 1; p < points.size(); p++) {
                out.add(points.get(p));
            }
        }
        // A lone anchor still yields one point, with zero elevation and time.
        if (intervals.isEmpty() && anchors.size() == 1) {
            GeoPoint only = anchors.get(0).getGeoPoint();
            out.add(new GpxPoint(only.getLatitude(), only.getLongitude(), 0.0, 0L));
        }
        return out;
    }

    /**
     * Index of every anchor in {@link #flatten()}'s output, derived from each
     * interval's vertex count.
     */
    public int[] anchorIndices() {
        // Example: intervals of 3, 2 and 4 points give indices 0, 2, 3, 6, and flatten() has 7
        // points. With no anchors the array is empty.
        int[] indices = new int[anchors.size()];
        int flatIndex = 0;
        for (int i = 0; i < intervals.size(); i++) {
            indices[i] = flatIndex;
            flatIndex += intervals.get(i).points.size() - 1;
        }
        if (!anchors.isEmpty()) {
            indices[anchors.size() - 1] = flatIndex;
        }
        return indices;
    }

    /** Point count of {@link #flatten()} without building the list. */
    public int pointCount() {
        if (intervals.isEmpty()) {
            // With no intervals there are 0 or 1 anchors, matching flatten()'s empty list or
            // single point.
            return anchors.size();
        }
        int count = 0;
        for (int i = 0; i < intervals.size(); i++) {
            count += intervals.get(i).points.size() - (i == 0 ? 0 : 1);
        }
        return count;
    }

    /** Polyline length across all intervals, pending drafts included. */
    public double lengthMeters() {
        double meters = 0.0;
        for (Interval interval : intervals) {
            meters += PlannerTrackMath.lengthMeters(interval.points);
        }
        return meters;
    }

    // -- Loading and mode. Loading clears the undo history. --

    /** Start (or return to) the blank state, switching to the given mode. */
    public void loadEmpty(Mode newMode) {
        anchors.clear();
        intervals.clear();
        fineAnchorIds.clear();
        strokeActive = false;
        strokeAnchor = null;
        strokeSamples.clear();
        dragId = null;
        dragMoved = false;
        mode = newMode == null ? Mode.SNAP_CONNECT : newMode;
        undo.clear();
        redo.clear();
        pendingMoveId = null;
        notifyChanged();
    }

    /**
     * Start editing an imported route. With valid {@code indices} each listed
     * point becomes an anchor and each section between them an original, settled
     * interval; otherwise the anchor indices are derived from the points.
     */
    public void load(List<GpxPoint> points, int[] indices, Mode newMode) {
        anchors.clear();
        intervals.clear();
        fineAnchorIds.clear();
        strokeActive = false;
        strokeAnchor = null;
        strokeSamples.clear();
        dragId = null;
        dragMoved = false;
        mode = newMode == null ? Mode.SNAP_CONNECT : newMode;
        undo.clear();
        redo.clear();
        pendingMoveId = null;
        if (points == null || points.isEmpty()) {
            notifyChanged();
            return;
        }

        if (!validIndices(indices, points.size())) {
            indices = PlannerTrackMath.deriveAnchorIndices(points);
        }
        for (int index : indices) {
            GpxPoint point = points.get(index);
            anchors.add(new PlannerWaypoint(
                    new GeoPoint(point.getLat(), point.getLon()), ""));
        }
        for (int i = 0; i + 1 < indices.length; i++) {
            // subList end is exclusive, so + 1 makes neighbouring intervals share the anchor
            // point. Example: indices {0,3,5} give points 0..3 and 3..5.
            List<GpxPoint> range = new ArrayList<>(
                    points.subList(indices[i], indices[i + 1] + 1));
            intervals.add(new Interval(Collections.unmodifiableList(range), false, true));
        }
        notifyChanged();
    }

    /** Anchor indices must start at 0, end at size-1 and strictly increase. */
    static boolean validIndices(int[] indices, int pointCount) {
        // Example for 6 points: {0,2,5} is valid; {0,5,5}, {1,5} or {0,4} are not.
        if (indices == null || indices.length < 2 || pointCount < 2) {
            return false;
        }
        if (indices[0] != 0 || indices[indices.length - 1] != pointCount - 1) {
            return false;
        }
        for (int i = 1; i < indices.length; i++) {
            if (indices[i] <= indices[i - 1]) {
                return false;
            }
        }
        return true;
    }

    public void setMode(Mode newMode) {
        if (newMode == null || newMode == mode) {
            return;
        }
        // Mode is part of a snapshot, so a mode change alone is one undo step.
        snapshot();
        mode = newMode;
        notifyChanged();
    }

    // -- Placing and editing. Undoable operations take a snapshot first. --

    /**
     * Place an anchor at the given position. The new leg starts as a pending
     * straight chord from the previous last anchor.
     */
    public PlannerWaypoint addAnchor(GeoPoint position) {
        snapshot();
        PlannerWaypoint anchor = new PlannerWaypoint(position, "");
        if (!anchors.isEmpty()) {
            PlannerWaypoint previous = anchors.get(anchors.size() - 1);
            intervals.add(Interval.straight(previous.getGeoPoint(), position, true));
        }
        anchors.add(anchor);
        notifyChanged();
        return anchor;
    }

    /**
     * Split the interval at the point at {@code pointIndex} into two intervals
     * joined by a fresh anchor sitting on that point. The geometry is split, not
     * re-routed; both halves are settled and keep the original flag. Returns the
     * new anchor, or null when the interval index is invalid or the point is not
     * an interior vertex.
     */
    public PlannerWaypoint splitInterval(int intervalIndex, int pointIndex) {
        if (intervalIndex < 0 || intervalIndex >= intervals.size()) {
            return null;
        }
        Interval interval = intervals.get(intervalIndex);
        if (pointIndex <= 0 || pointIndex >= interval.points.size() - 1) {
            return null;
        }
        // The snapshot is taken only after validation, so a rejected split leaves history
        // untouched.
        snapshot();
        // A split next to a fine handle makes the new anchor a handle too, so real-anchor
        // numbering does not shift.
        boolean wasFine = fineAnchorIds.contains(anchors.get(intervalIndex).getId())
                || fineAnchorIds.contains(anchors.get(intervalIndex + 1).getId());
        GpxPoint point = interval.points.get(pointIndex);
        PlannerWaypoint anchor = new PlannerWaypoint(new GeoPoint(point.getLat(),
                point.getLon()), "");
        if (wasFine) {
            fineAnchorIds.add(anchor.getId());
        }
        Interval first = new Interval(Collections.unmodifiableList(
                new ArrayList<>(interval.points.subList(0, pointIndex + 1))),
                false, interval.original);
        Interval second = new Interval(Collections.unmodifiableList(
                new ArrayList<>(interval.points.subList(pointIndex, interval.points.size()))),
                false, interval.original);
        intervals.set(intervalIndex, first);
        intervals.add(intervalIndex + 1, second);
        anchors.add(intervalIndex + 1, anchor);
        notifyChanged();
        return anchor;
    }

    /**
     * Split at whatever the finger is over: an interior vertex within
     * {@link #SPLIT_SNAP_M} is reused, otherwise the tapped position is inserted
     * next to the nearest vertex first. Returns null for an invalid interval or
     * when the tap lands on one of the interval's ends.
     */
    public PlannerWaypoint splitIntervalNear(int intervalIndex, double lat, double lon) {
        if (intervalIndex < 0 || intervalIndex >= intervals.size()) {
            return null;
        }
        Interval interval = intervals.get(intervalIndex);
        List<GpxPoint> points = interval.points;
        if (points.size() < 2) {
            return null;
        }
        int vertex = PlannerTrackMath.nearestIndex(points, lat, lon);
        double snap = PlannerTrackMath.haversineMeters(
                points.get(vertex).getLat(), points.get(vertex).getLon(), lat, lon);
        if (vertex > 0 && vertex < points.size() - 1 && snap <= SPLIT_SNAP_M) {
            return splitInterval(intervalIndex, vertex);
        }
        // Insert on the side of the nearest vertex whose neighbour is closer.
        int insertAfter = vertex == 0 ? 0
                : vertex == points.size() - 1 ? points.size() - 2
                : PlannerTrackMath.haversineMeters(points.get(vertex - 1).getLat(),
                        points.get(vertex - 1).getLon(), lat, lon)
                        < PlannerTrackMath.haversineMeters(points.get(vertex + 1).getLat(),
                        points.get(vertex + 1).getLon(), lat, lon) ? vertex - 1 : vertex;
        // A tap within snap range of an end vertex lands on an anchor, so nothing changes and no
        // history entry is taken. insertAfter is computed before this check but is unused in that
        // case.
        if (snap <= SPLIT_SNAP_M && (vertex == 0 || vertex == points.size() - 1)) {
            return null;
        }
        snapshot();
        List<GpxPoint> withVertex = new ArrayList<>(points.size() + 1);
        withVertex.addAll(points.subList(0, insertAfter + 1));
        withVertex.add(new GpxPoint(lat, lon, 0.0, 0L));
        withVertex.addAll(points.subList(insertAfter + 1, points.size()));
        // The rewritten interval loses its original flag. splitInterval then settles both halves
        // whatever the pending flag was.
        intervals.set(intervalIndex, new Interval(Collections.unmodifiableList(withVertex),
                interval.pending, false));
        PlannerWaypoint anchor = splitInterval(intervalIndex, insertAfter + 1);
        if (anchor != null) {
            // Drop splitInterval's own snapshot so undo walks back over the
            // insert and the split in one step.
            undo.pop();
        }
        return anchor;
    }

    /** Index of the interval holding the vertex nearest to the position, or -1. */
    public int nearestInterval(double lat, double lon) {
        int best = -1;
        double bestMeters = Double.MAX_VALUE;
        for (int i = 0; i < intervals.size(); i++) {
            for (GpxPoint point : intervals.get(i).points) {
                double meters = PlannerTrackMath.haversineMeters(
                        point.getLat(), point.getLon(), lat, lon);
                // Nearest is by vertex, not by segment. The strict < keeps the earlier interval on
                // ties, including the anchor point two neighbouring intervals share.
                if (meters < bestMeters) {
                    bestMeters = meters;
                    best = i;
                }
            }
        }
        return best;
    }

    public boolean moveAnchor(String anchorId, GeoPoint target) {
        return moveAnchor(anchorId, target, true);
    }

    /**
     * Move one anchor and replace both incident legs with pending straight
     * chords to its neighbours.
     */
    public boolean moveAnchor(String anchorId, GeoPoint target, boolean withUndo) {
        int index = indexOfAnchor(anchorId);
        if (index < 0 || target == null) {
            return false;
        }
        if (withUndo) {
            snapshot();
        }
        anchors.get(index).setGeoPoint(target);
        if (index > 0) {
            PlannerWaypoint previous = anchors.get(index - 1);
            intervals.set(index - 1, Interval.straight(previous.getGeoPoint(), target, true));
        }
        // By the invariant, index < intervals.size() means the anchor has a following neighbour.
        // Both incident legs become pending chords, discarding routed or drawn geometry and any
        // via samples.
        if (index < intervals.size()) {
            PlannerWaypoint next = anchors.get(index + 1);
            intervals.set(index, Interval.straight(target, next.getGeoPoint(), true));
        }
        notifyChanged();
        return true;
    }

    /** Remove an anchor; an interior anchor's two legs are joined into one. */
    public boolean removeAnchor(String anchorId) {
        int index = indexOfAnchor(anchorId);
        if (index < 0) {
            return false;
        }
        snapshot();
        if (anchors.size() == 1) {
            anchors.clear();
        } else if (index == 0) {
            anchors.remove(0);
            intervals.remove(0);
        } else if (index == anchors.size() - 1) {
            anchors.remove(index);
            intervals.remove(intervals.size() - 1);
        } else {
            Interval before = intervals.get(index - 1);
            Interval after = intervals.get(index);
            List<GpxPoint> merged = new ArrayList<>(
                    before.points.size() + after.points.size() - 1);
            // Both legs hold the handle's vertex (end of before, start of after). Skipping it on
            // both sides drops it: [p0,p1] and [p1,p2] join as [p0,p2].
            if (fineAnchorIds.contains(anchorId)) {
                // A fine handle's own vertex is dropped from the joined geometry.
                merged.addAll(before.points.subList(0, before.points.size() - 1));
                merged.addAll(after.points.subList(1, after.points.size()));
                intervals.set(index - 1, new Interval(Collections.unmodifiableList(merged),
                        before.pending || after.pending, false));
            } else {
                // A real anchor's point is kept once: [p0,p1] and [p1,p2] join as [p0,p1,p2].
                merged.addAll(before.points);
                merged.addAll(after.points.subList(1, after.points.size()));
                intervals.set(index - 1, new Interval(Collections.unmodifiableList(merged),
                        before.pending || after.pending,
                        before.original && after.original));
            }
            intervals.remove(index);
            anchors.remove(index);
        }
        fineAnchorIds.remove(anchorId);
        if (anchorId.equals(dragId)) {
            dragId = null;
            dragMoved = false;
        }
        if (pendingMoveId != null && pendingMoveId.equals(anchorId)) {
            clearPendingMove();
        }
        notifyChanged();
        return true;
    }

    /**
     * Complete a pending interval with routed geometry. No-op (returns false) when
     * the interval no longer exists, is already settled, or its endpoints shifted.
     */
    public boolean fill(int intervalIndex, GeoPoint startAnchor, GeoPoint endAnchor,
                        List<GpxPoint> geometry) {
        if (intervalIndex < 0 || intervalIndex >= intervals.size()
                || geometry == null || geometry.size() < 2) {
            return false;
        }
        Interval interval = intervals.get(intervalIndex);
        if (!interval.pending) {
            return false;
        }
        // Rejects a routing result that arrives after either endpoint anchor moved; positions
        // match within 1e-9 degrees.
        if (!same(anchors.get(intervalIndex).getGeoPoint(), startAnchor)
                || !same(anchors.get(intervalIndex + 1).getGeoPoint(), endAnchor)) {
            return false;
        }
        intervals.set(intervalIndex, new Interval(
                Collections.unmodifiableList(new ArrayList<>(geometry)), false, false));
        notifyChanged();
        return true;
    }

    /** Mark a pending interval settled, keeping its current points. */
    public void settlePending(int intervalIndex) {
        if (intervalIndex < 0 || intervalIndex >= intervals.size()) {
            return;
        }
        Interval interval = intervals.get(intervalIndex);
        if (!interval.pending) {
            return;
        }
        // Settling drops the original flag and any via samples.
        intervals.set(intervalIndex, new Interval(interval.points, false, false));
        notifyChanged();
    }

    /**
     * Drop the points {@link PlannerTrackMath#keepMask} rejects at
     * {@code toleranceMeters} from every interval. Changed intervals are marked
     * non-original. Returns points removed, 0 with no history entry.
     */
    public int reducePoints(double toleranceMeters) {
        // Everything is computed before the snapshot so a no-op reduction adds no history.
        // Unchanged intervals are kept as the same objects, keeping their original flag.
        List<Interval> reduced = new ArrayList<>(intervals.size());
        int removed = 0;
        for (Interval interval : intervals) {
            boolean[] keep = PlannerTrackMath.keepMask(interval.points, toleranceMeters);
            List<GpxPoint> kept = new ArrayList<>();
            for (int i = 0; i < interval.points.size(); i++) {
                if (keep[i]) {
                    kept.add(interval.points.get(i));
                }
            }
            removed += interval.points.size() - kept.size();
            if (kept.size() != interval.points.size()) {
                interval = new Interval(Collections.unmodifiableList(kept), interval.pending, false);
            }
            reduced.add(interval);
        }
        if (removed == 0) {
            return 0;
        }
        snapshot();
        intervals.clear();
        intervals.addAll(reduced);
        notifyChanged();
        return removed;
    }

    /** Points {@link #reducePoints} would remove at this tolerance (for the preview). */
    public int countReducible(double toleranceMeters) {
        int removable = 0;
        for (Interval interval : intervals) {
            boolean[] keep = PlannerTrackMath.keepMask(interval.points, toleranceMeters);
            for (boolean kept : keep) {
                if (!kept) {
                    removable++;
                }
            }
        }
        return removable;
    }

    /** Reverse direction end-to-start while keeping the geometry identical. */
    public void invert() {
        if (anchors.size() < 2) {
            return;
        }
        snapshot();
        Collections.reverse(anchors);
        List<Interval> reversed = new ArrayList<>(intervals.size());
        for (int i = intervals.size() - 1; i >= 0; i--) {
            Interval interval = intervals.get(i);
            List<GpxPoint> points = new ArrayList<>(interval.points);
            Collections.reverse(points);
            // Anchors and intervals are both reversed, so interval i still joins anchors i and
            // i+1. via samples are not carried over.
            reversed.add(new Interval(Collections.unmodifiableList(points),
                    interval.pending, interval.original));
        }
        intervals.clear();
        intervals.addAll(reversed);
        notifyChanged();
    }

    // -- Drawing: one undoable step per stroke. --

    /**
     * Start a stroke: the current last anchor connects straight to the touch and a
     * pending interval is born to accumulate the stroke in. A first-ever stroke
     * creates the origin anchor at the touch.
     */
    public void beginStroke(GeoPoint start) {
        if (strokeActive || start == null) {
            return;
        }
        snapshot();
        strokeActive = true;
        strokeSamples.clear();
        if (anchors.isEmpty()) {
            anchors.add(new PlannerWaypoint(start, ""));
        }
        // On a first-ever stroke this is the origin just added, so origin and stroke anchor start
        // at the same spot joined by a zero-length chord.
        PlannerWaypoint origin = anchors.get(anchors.size() - 1);
        PlannerWaypoint anchor = new PlannerWaypoint(start, "");
        strokeAnchor = anchor;
        anchors.add(anchor);
        intervals.add(strokeInterval(origin.getGeoPoint(), start));
        notifyChanged();
    }

    /**
     * One movement sample while drawing: append it as a pass-through point and
     * carry the stroke's end anchor here. Repeated identical positions are ignored.
     */
    public void strokeMove(GeoPoint point) {
        if (!strokeActive || strokeAnchor == null || point == null) {
            return;
        }
        GpxPoint sample = new GpxPoint(point.getLatitude(), point.getLongitude(), 0.0, 0L);
        if (!strokeSamples.isEmpty()) {
            GpxPoint last = strokeSamples.get(strokeSamples.size() - 1);
            if (last.getLat() == sample.getLat() && last.getLon() == sample.getLon()) {
                return;
            }
        }
        strokeSamples.add(sample);
        strokeAnchor.setGeoPoint(point);
        // The stroke anchor is last, so the anchor before it is where the stroke started.
        PlannerWaypoint predecessor = anchors.get(anchors.size() - 2);
        // While drawing, the interval ends with the latest sample twice, once as a sample and once
        // as the end anchor point.
        intervals.set(intervals.size() - 1, strokeInterval(predecessor.getGeoPoint(), point));
        notifyChanged();
    }

    /**
     * Finish a stroke. With {@code pending} the drawn geometry stays a draft that
     * keeps its samples as {@link Interval#via}; otherwise it is settled as drawn.
     * A stroke without samples is removed again together with its undo step,
     * except that the origin anchor of a first-ever stroke stays.
     */
    public void endStroke(boolean pending) {
        if (!strokeActive) {
            return;
        }
        strokeActive = false;
        PlannerWaypoint endAnchor = strokeAnchor;
        strokeAnchor = null;
        if (endAnchor == null) {
            return;
        }
        // The last anchor is the stroke's end anchor; the one before it is where
        // the stroke started.
        int lastAnchor = anchors.size() - 1;
        PlannerWaypoint startAnchor = anchors.get(lastAnchor - 1);
        if (strokeSamples.isEmpty()) {
            anchors.remove(lastAnchor);
            intervals.remove(intervals.size() - 1);
            // An empty first-ever stroke (the snapshot before it had no anchors) keeps its origin
            // anchor and its undo entry, so undo still removes the origin. Any other empty stroke
            // drops the snapshot beginStroke took, leaving history as it was before the stroke.
            if (anchors.size() == 1 && intervals.isEmpty()
                    && !undo.isEmpty() && undo.peek().anchors.isEmpty()) {
                notifyChanged();
                return;
            }
            if (!undo.isEmpty()) {
                undo.pop();
            }
            notifyChanged();
            return;
        }

        List<GpxPoint> samples = new ArrayList<>(strokeSamples.size() + 2);
        samples.add(new GpxPoint(startAnchor.getGeoPoint().getLatitude(),
                startAnchor.getGeoPoint().getLongitude(), 0.0, 0L));
        samples.addAll(strokeSamples);
        GpxPoint last = strokeSamples.get(strokeSamples.size() - 1);
        // strokeMove parks the end anchor on the last sample, so the end point is normally already
        // there. It is appended only when they differ, which avoids the doubled final point the
        // in-progress interval carries.
        if (last.getLat() != endAnchor.getGeoPoint().getLatitude()
                || last.getLon() != endAnchor.getGeoPoint().getLongitude()) {
            samples.add(new GpxPoint(endAnchor.getGeoPoint().getLatitude(),
                    endAnchor.getGeoPoint().getLongitude(), 0.0, 0L));
        }
        // via keeps only the drawn samples, without the start and end anchor points.
        List<GpxPoint> via = pending
                ? Collections.unmodifiableList(new ArrayList<GpxPoint>(strokeSamples)) : null;
        intervals.set(intervals.size() - 1, new Interval(Collections.unmodifiableList(samples),
                pending, false, via));
        strokeSamples.clear();
        notifyChanged();
    }

    public boolean isStrokeActive() {
        return strokeActive;
    }

    private Interval strokeInterval(GeoPoint start, GeoPoint end) {
        List<GpxPoint> points = new ArrayList<>(strokeSamples.size() + 2);
        points.add(new GpxPoint(start.getLatitude(), start.getLongitude(), 0.0, 0L));
        points.addAll(strokeSamples);
        points.add(new GpxPoint(end.getLatitude(), end.getLongitude(), 0.0, 0L));
        return new Interval(Collections.unmodifiableList(points), true, false, null);
    }

    // -- Range ops for the editor's A-B selection. --

    /**
     * Copy anchors and legs of {@code [a, b]} (order-insensitive) into a fresh
     * model. Null when the range is invalid or empty.
     */
    public PlannerTrack extractRange(int a, int b) {
        int first = Math.min(a, b);
        int last = Math.max(a, b);
        if (first < 0 || last >= anchors.size() || first == last) {
            return null;
        }
        PlannerTrack extracted = new PlannerTrack();
        extracted.mode = mode;
        // Anchors are copied and Interval objects are shared. The extracted model has no listener,
        // no history and no fine-edit set.
        for (int i = first; i <= last; i++) {
            extracted.anchors.add(anchors.get(i).copy());
        }
        for (int i = first; i < last; i++) {
            extracted.intervals.add(intervals.get(i));
        }
        return extracted;
    }

    /**
     * Delete the anchors strictly between {@code a} and {@code b}; everything
     * between the boundaries collapses into one pending straight leg. Returns
     * false (nothing removed) unless at least one anchor lies strictly inside.
     */
    public boolean deleteRange(int a, int b) {
        int from = Math.min(a, b);
        int to = Math.max(a, b);
        if (from < 0 || to >= anchors.size() || to - from < 2) {
            return false;
        }
        snapshot();
        // Anchors are removed from the top down so lower indices stay valid. Example: from=1, to=4
        // removes anchors 3 and 2 and intervals 3, 2, 1, then one pending chord joins anchor 1 to
        // the former anchor 4, now at index 2.
        for (int i = to - 1; i > from; i--) {
            fineAnchorIds.remove(anchors.remove(i).getId());
        }
        for (int i = to - 1; i >= from; i--) {
            intervals.remove(i);
        }
        intervals.add(from, Interval.straight(anchors.get(from).getGeoPoint(),
                anchors.get(from + 1).getGeoPoint(), true));
        if (pendingMoveId != null && findAnchor(pendingMoveId) == null) {
            clearPendingMove();
        }
        notifyChanged();
        return true;
    }

    /**
     * Split at an interior anchor into two tracks that both keep the split
     * anchor. Undoable. Returns a new track from the split anchor to the end;
     * this track keeps the part up to and including the split anchor.
     */
    public PlannerTrack splitAt(int index) {
        if (index <= 0 || index >= anchors.size() - 1) {
            return null;
        }
        snapshot();
        PlannerTrack upstream = new PlannerTrack();
        upstream.mode = mode;
        // Example with 5 anchors and index 2: the new track gets anchors 2,3,4 and intervals 2,3,
        // while this track keeps anchors 0,1,2 and intervals 0,1. Anchors are copied; Interval
        // objects are shared.
        for (int i = index; i < anchors.size(); i++) {
            upstream.anchors.add(anchors.get(i).copy());
        }
        for (int i = index; i < intervals.size(); i++) {
            upstream.intervals.add(intervals.get(i));
        }
        while (anchors.size() > index + 1) {
            anchors.remove(anchors.size() - 1);
        }
        while (intervals.size() > index) {
            intervals.remove(intervals.size() - 1);
        }
        clearPendingMove();
        notifyChanged();
        return upstream;
    }

    /** Append another track at the current end, bridged by a straight leg. */
    public void appendTrack(PlannerTrack branch) {
        if (branch == null || branch.anchors.isEmpty()) {
            return;
        }
        snapshot();
        // The bridge chord is pending. When this track is empty, the branch is taken over with no
        // bridge.
        if (!anchors.isEmpty()) {
            PlannerWaypoint end = anchors.get(anchors.size() - 1);
            intervals.add(Interval.straight(end.getGeoPoint(),
                    branch.anchors.get(0).getGeoPoint(), true));
        }
        for (PlannerWaypoint anchor : branch.anchors) {
            anchors.add(anchor.copy());
        }
        intervals.addAll(branch.intervals);
        notifyChanged();
    }

    // -- Move mode. At most one anchor is pending a move at a time. --

    public void requestMove(String anchorId) {
        if (findAnchor(anchorId) == null) {
            return;
        }
        // Replaces any earlier pending move; only one id is held.
        pendingMoveId = anchorId;
        if (listener != null) {
            listener.onTrackMoveModeChanged(anchorId);
        }
    }

    public void cancelMove() {
        if (pendingMoveId == null) {
            return;
        }
        clearPendingMove();
    }

    /** Deliver a tap while move mode is pending: move, exit, and swallow the tap. */
    public boolean consumeMoveTap(GeoPoint target) {
        if (pendingMoveId == null || target == null) {
            return false;
        }
        String id = pendingMoveId;
        // Move mode is exited before moving, so the tap is consumed even if the anchor is gone and
        // the move fails.
        clearPendingMove();
        return moveAnchor(id, target);
    }

    private void clearPendingMove() {
        pendingMoveId = null;
        if (listener != null) {
            listener.onTrackMoveModeChanged(null);
        }
    }

    // -- Dragging: one snapshot for the whole gesture, so undo is one step. --

    public boolean beginDrag(String anchorId) {
        // A drag cannot start during a stroke or another drag. No snapshot is taken until the
        // first actual move.
        if (strokeActive || dragId != null || findAnchor(anchorId) == null) {
            return false;
        }
        dragId = anchorId;
        dragMoved = false;
        return true;
    }

    public boolean isDragging() {
        return dragId != null;
    }

    public String getDragId() {
        return dragId;
    }

    public void dragTo(GeoPoint target) {
        if (dragId == null || target == null) {
            return;
        }
        boolean wasMoved = dragMoved;
        dragMoved = true;
        // Only the first move of a gesture snapshots (withUndo is true while dragMoved was false).
        // If that first move fails, dragMoved is reset so the next move still takes the gesture's
        // single snapshot.
        if (!moveAnchor(dragId, target, !wasMoved) && !wasMoved) {
            dragMoved = false;
        }
    }

    /** @return true when the anchor actually moved. */
    public boolean endDrag() {
        boolean moved = dragMoved;
        dragId = null;
        dragMoved = false;
        if (moved) {
            notifyChanged();
        }
        return moved;
    }

    public void cancelDrag() {
        boolean hadMoved = dragMoved;
        dragId = null;
        dragMoved = false;
        // The top undo entry is the one the drag's first move took, so popping and applying it
        // restores the pre-drag state. Redo stays cleared by that snapshot.
        if (hadMoved && !undo.isEmpty()) {
            apply(undo.pop());
            notifyChanged();
        }
    }

    // -- Undo / redo. Snapshots are whole-model; redo clears on a new edit. --

    public boolean undo() {
        if (undo.isEmpty()) {
            return false;
        }
        dragId = null;
        dragMoved = false;
        // The current state goes onto redo directly rather than through snapshot(), which would
        // clear redo.
        redo.push(capture());
        apply(undo.pop());
        clearPendingMove();
        notifyChanged();
        return true;
    }

    public boolean redo() {
        if (redo.isEmpty()) {
            return false;
        }
        dragId = null;
        dragMoved = false;
        undo.push(capture());
        apply(redo.pop());
        clearPendingMove();
        notifyChanged();
        return true;
    }

    private void snapshot() {
        undo.push(capture());
        // push adds at the head, so removeLast drops the oldest entry once more than MAX_HISTORY
        // are held.
        if (undo.size() > MAX_HISTORY) {
            undo.removeLast();
        }
        redo.clear();
    }

    private Snapshot capture() {
        List<PlannerWaypoint> anchorCopy = new ArrayList<>(anchors.size());
        for (PlannerWaypoint anchor : anchors) {
            // Anchors are mutable (setGeoPoint), so snapshots hold copies; later moves cannot
            // reach them. The interval list is copied shallowly because Interval fields are final.
            anchorCopy.add(anchor.copy());
        }
        return new Snapshot(anchorCopy, new ArrayList<>(intervals), mode,
                new HashSet<>(fineAnchorIds));
    }

    private void apply(Snapshot snapshot) {
        anchors.clear();
        for (PlannerWaypoint anchor : snapshot.anchors) {
            // Copying again on restore leaves the snapshot's own anchors untouched. Drag, stroke
            // and move-mode state are not part of a snapshot.
            anchors.add(anchor.copy());
        }
        intervals.clear();
        intervals.addAll(snapshot.intervals);
        mode = snapshot.mode;
        fineAnchorIds.clear();
        fineAnchorIds.addAll(snapshot.fine);
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onTrackChanged();
        }
    }

    private static boolean same(GeoPoint a, GeoPoint b) {
        // Coordinates in degrees; 1e-9 absorbs round-off from copying GeoPoints.
        return a != null && b != null
                && Math.abs(a.getLatitude() - b.getLatitude()) < 1e-9
                && Math.abs(a.getLongitude() - b.getLongitude()) < 1e-9;
    }

    private static final class Snapshot {
        final List<PlannerWaypoint> anchors;
        final List<Interval> intervals;
        final Mode mode;
        final Set<String> fine;

        Snapshot(List<PlannerWaypoint> anchors, List<Interval> intervals, Mode mode,
                 Set<String> fine) {
            this.anchors = anchors;
            this.intervals = intervals;
            this.mode = mode;
            this.fine = fine;
        }
    }
}
