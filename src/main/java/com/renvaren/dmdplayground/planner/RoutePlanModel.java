/*
 * Keeps an editable route as an ordered list of markers plus a parallel list of segments, where
 * segment i runs from marker i to marker i+1. An empty route or a single marker has no segments.
 * Most edits call pushUndo before changing anything; that stores a Snapshot, and undo and redo
 * move snapshots between two stacks. notifyChanged then tells the listener. Two gestures keep
 * state between calls: startDrag, dragTo, then cancelDrag or undoDrag; and beginAppending,
 * updatePending, then finishAppending. Ghost markers, listed by id in ghostNames, affect
 * numbering, removal and merging, and replaceSegment swaps routed geometry into a provisional
 * segment whose end markers have not moved.
 */
package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.oscim.core.GeoPoint;

/**
 * Route builder: markers (waypoints) joined by segments. A straight segment is
 * just [a,b]; other segments carry a full polyline. Edits are recorded as
 * snapshots for undo/redo.
 */
public final class RoutePlanModel {

    /**
     * Callbacks for the planner's owner: onRouteChanged comes through notifyChanged after an edit,
     * and onSelectionChanged receives the new id, or null when the selection is cleared.
     */
    public interface Listener {
        void onRouteChanged();
        void onSelectionChanged(String id);
    }

    /** How edits connect markers. */
    public enum SnapMode {
        SNAP_CONNECT("snap-connect"),
        SNAP_ROAD("snap-road"),
        FREE("free");

        public final String key;

        SnapMode(String key) { this.key = key; }

        /**
         * Maps a stored key back to a mode; null and unknown keys both give SNAP_CONNECT, so
         * "snap-road" yields SNAP_ROAD but "road" yields SNAP_CONNECT.
         */
        public static SnapMode fromKey(String key) {
            if (key == null) return SNAP_CONNECT;
            for (SnapMode m : values()) if (m.key.equals(key)) return m;
            return SNAP_CONNECT;
        }

        /**
         * Builds a new array on each call in declaration order, so a caller can change it without
         * affecting other callers.
         */
        public static SnapMode[] all() {
            return new SnapMode[]{SNAP_CONNECT, SNAP_ROAD, FREE};
        }
    }

    /**
     * Immutable once built: every edit here replaces a whole Segment instead of changing its
     * lists. This is what lets snapshots, sub-routes and appended routes share the same instances.
     */
    public static final class Segment {
        /** Points of the route line; begins/ends on a waypoint location. */
        public final List<GpxPoint> points;
        /** True for not-yet-committed connections. */
        public final boolean provisional;
        /** True for geometry that came with a loaded route. */
        public final boolean snapped;
        /** Samples of the drawn path when an append was committed as provisional; null otherwise. */
        public final List<GpxPoint> anchors;

        public Segment(List<GpxPoint> points, boolean provisional, boolean snapped) {
            this(points, provisional, snapped, null);
        }

        public Segment(List<GpxPoint> points, boolean provisional, boolean snapped,
                       List<GpxPoint> anchors) {
            this.points = points;
            this.provisional = provisional;
            this.snapped = snapped;
            this.anchors = anchors;
        }

        public static Segment straight(GeoPoint a, GeoPoint b, boolean provisional) {
            return create(a, b, provisional, null);
        }

        /**
         * The two-point line gets zero elevation and time; snapped is always false here.
         */
        public static Segment create(GeoPoint a, GeoPoint b, boolean provisional,
                                     List<GpxPoint> anchors) {
            List<GpxPoint> pts = new ArrayList<>(2);
            pts.add(new GpxPoint(a.getLatitude(), a.getLongitude(), 0.0, 0L));
            pts.add(new GpxPoint(b.getLatitude(), b.getLongitude(), 0.0, 0L));
            return new Segment(Collections.unmodifiableList(pts), provisional, false, anchors);
        }
    }

    /** A routing request for one provisional segment: it stands for that segment while the reply is awaited. */
    public static final class RouteSegment {
        public final Segment segment;

        public RouteSegment(Segment segment) {
            this.segment = segment;
        }
    }

    /**
     * State that undo and redo restore. Waypoints are copies, segments sit in a new list that
     * shares the Segment objects, and ghost ids are in a new set; selection, drag and append state
     * are not part of it.
     */
    public static final class Snapshot {
        public final List<PlannerWaypoint> points;
        public final List<Segment> segments;
        public final SnapMode mode;
        public final Set<String> ghosts;

        public Snapshot(List<PlannerWaypoint> points, List<Segment> segments, SnapMode mode,
                        Set<String> ghosts) {
            this.points = points;
            this.segments = segments;
            this.mode = mode;
            this.ghosts = ghosts;
        }
    }

    /**
     * Holds one more entry than segments whenever it is non-empty; many methods index segments by
     * marker position on that basis.
     */
    public final List<PlannerWaypoint> points = new ArrayList<>();
    public final List<Segment> segments = new ArrayList<>();
    public SnapMode mode = SnapMode.SNAP_CONNECT;
    public String selectedName;
    /**
     * The newest entry is at the head (push and peek), and pushUndo drops the oldest from the tail
     * beyond 50 entries.
     */
    public final Deque<Snapshot> undoStack = new ArrayDeque<>();
    public final Deque<Snapshot> redoStack = new ArrayDeque<>();
    public Listener listener;
    // Active drag gesture.
    public String draggedName;
    /**
     * Set once the current drag has moved its marker and recorded the single undo step for the
     * gesture.
     */
    public boolean dragMoved;
    // Active append gesture.
    public boolean appending;
    /**
     * The last marker while appending; the last segment is its provisional connection.
     */
    public PlannerWaypoint pendingPoint;
    /**
     * Samples collected by updatePending; a sample is skipped only when it equals the previous one
     * exactly.
     */
    public final List<GpxPoint> pendingPath = new ArrayList<>();
    // Ids of auto-added vertices (explode, or inserts next to a ghost).
    public final Set<String> ghostNames = new HashSet<>();

    public RoutePlanModel() {}

    /**
     * Keeps only latitude and longitude; elevation and time are dropped.
     */
    public static PlannerWaypoint waypointOf(GpxPoint point) {
        return new PlannerWaypoint(new GeoPoint(point.getLatitude(), point.getLongitude()), "");
    }

    public static boolean sameLocation(GeoPoint a, GeoPoint b) {
        // Both coordinates must differ by less than 1e-9 degrees; null on either side gives false.
        return a != null && b != null
                && Math.abs(a.getLatitude() - b.getLatitude()) < 1e-09
                && Math.abs(a.getLongitude() - b.getLongitude()) < 1e-09;
    }

    /** True when the indices start at 0, end at the last point and strictly increase. */
    public static boolean isValidSplit(int[] indices, int count) {
        // Example: count 8 with [0,3,7] passes, while [0,3,3,7] (not strictly increasing) and
        // [1,3,7] (not starting at 0) fail.
        if (indices == null || indices.length < 2 || count < 2
                || indices[0] != 0 || indices[indices.length - 1] != count - 1) return false;
        for (int i = 1; i < indices.length; i++) {
            if (indices[i] <= indices[i - 1]) return false;
        }
        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the field once so the null check and the call both use the same listener.
     */
    public final void notifyChanged() {
        Listener listener = this.listener;
        if (listener != null) listener.onRouteChanged();
    }

    /**
     * A read-only view that reflects later edits; the waypoint objects inside it are still the
     * live ones.
     */
    public List<PlannerWaypoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public List<Segment> getSegments() {
        return Collections.unmodifiableList(segments);
    }

    public SnapMode getMode() {
        return mode;
    }

    public int size() {
        return points.size();
    }

    public String getSelectedName() {
        return selectedName;
    }

    /** Swaps to a new route. A null mode falls back to SNAP_CONNECT. */
    public void setRoute(List<GpxPoint> routePoints, int[] pointIndices, SnapMode newMode) {
        // Loading discards history as well as gesture and selection state, so the loaded route
        // cannot be undone.
        points.clear();
        segments.clear();
        ghostNames.clear();
        appending = false;
        pendingPoint = null;
        pendingPath.clear();
        draggedName = null;
        dragMoved = false;
        mode = newMode == null ? SnapMode.SNAP_CONNECT : newMode;
        undoStack.clear();
        redoStack.clear();
        selectedName = null;

        // Empty input leaves an empty planner, but listeners are still notified.
        if (routePoints == null || routePoints.isEmpty()) {
            notifyChanged();
            return;
        }

        // Invalid or missing split indices fall back to RouteGeometry.sampleIndices to pick marker
        // positions.
        int[] indices = isValidSplit(pointIndices, routePoints.size())
                ? pointIndices : RouteGeometry.sampleIndices(routePoints);

        for (int idx : indices) {
            GpxPoint p = routePoints.get(idx);
            points.add(new PlannerWaypoint(new GeoPoint(p.getLatitude(), p.getLongitude()), ""));
        }
        // The loaded geometry between consecutive markers becomes settled segments.
        for (int i = 0; i + 1 < indices.length; i++) {
            // The end index is inclusive, so neighbouring segments share their boundary vertex:
            // indices [0,4,9] give segments of 5 and 6 points.
            List<GpxPoint> sub = new ArrayList<>(
                    routePoints.subList(indices[i], indices[i + 1] + 1));
            segments.add(new Segment(Collections.unmodifiableList(sub), false, true));
        }
        notifyChanged();
    }

    /** Clears the planner for a fresh route. A null mode falls back to SNAP_CONNECT. */
    public void reset(SnapMode newMode) {
        points.clear();
        segments.clear();
        ghostNames.clear();
        appending = false;
        pendingPoint = null;
        pendingPath.clear();
        draggedName = null;
        dragMoved = false;
        mode = newMode == null ? SnapMode.SNAP_CONNECT : newMode;
        undoStack.clear();
        redoStack.clear();
        selectedName = null;
        notifyChanged();
    }

    /** Reverses the direction of the route. */
    public void reverse() {
        // With fewer than two markers nothing changes and no undo entry is made.
        if (points.size() < 2) return;
        pushUndo();
        Collections.reverse(points);
        List<Segment> reversed = new ArrayList<>(segments.size());
        // Walks the segments backwards and reverses each point list, so after the markers are
        // reversed segment i again joins markers i and i+1; the flags stay and the anchors are
        // reversed too.
        for (int s = segments.size() - 1; s >= 0; s--) {
            Segment segment = segments.get(s);
            List<GpxPoint> sp = new ArrayList<>(segment.points);
            Collections.reverse(sp);
            List<GpxPoint> anchors = null;
            if (segment.anchors != null) {
                List<GpxPoint> ra = new ArrayList<>(segment.anchors);
                Collections.reverse(ra);
                anchors = Collections.unmodifiableList(ra);
            }
            reversed.add(new Segment(Collections.unmodifiableList(sp),
                    segment.provisional, segment.snapped, anchors));
        }
        segments.clear();
        segments.addAll(reversed);
        notifyChanged();
    }

    public boolean undo() {
        // The current state goes onto the redo stack before the older one is restored. Any drag in
        // progress is dropped, and the selection is cleared afterwards.
        if (undoStack.isEmpty()) return false;
        draggedName = null;
        dragMoved = false;
        redoStack.push(snapshot());
        restoreSnapshot(undoStack.pop());
        clearSelection();
        notifyChanged();
        return true;
    }

    public boolean redo() {
        // Mirror of undo: the current state moves onto the undo stack.
        if (redoStack.isEmpty()) return false;
        draggedName = null;
        dragMoved = false;
        undoStack.push(snapshot());
        restoreSnapshot(redoStack.pop());
        clearSelection();
        notifyChanged();
        return true;
    }

    public List<GpxPoint> buildPath() {
        // Joins the segments into one polyline, skipping the first point of each later segment
        // because it repeats the previous segment's last point; segments of 3 and 4 points give 6
        // points.
        List<GpxPoint> path = new ArrayList<>();
        for (int s = 0; s < segments.size(); s++) {
            List<GpxPoint> sp = segments.get(s).points;
            int start = s == 0 ? 0 : 1;
            for (int i = start; i < sp.size(); i++) path.add(sp.get(i));
        }
        // Zero-segment route with a single marker: the marker location itself.
        if (segments.isEmpty() && points.size() == 1) {
            GeoPoint p = points.get(0).getPoint();
            path.add(new GpxPoint(p.getLatitude(), p.getLongitude(), 0.0, 0L));
        }
        return path;
    }

    public int[] getPointIndices() {
        // Gives each marker's position in buildPath's output: segments of 3 and 4 points give
        // [0,2,5]. It writes indices[s] for each segment, which depends on segments being one
        // fewer than markers; a lone marker gets [0].
        int[] indices = new int[points.size()];
        int path = 0;
        for (int s = 0; s < segments.size(); s++) {
            indices[s] = path;
            path += segments.get(s).points.size() - 1;
        }
        if (!points.isEmpty()) indices[points.size() - 1] = path;
        return indices;
    }

    /** true when a drag is in progress. */
    public boolean isDragging() {
        return draggedName != null;
    }

    /** True in free mode when every segment is a plain two-point line without samples. */
    public boolean isFreeStraightOnly() {
        // Returns false outside FREE mode and for a route without segments.
        if (mode != SnapMode.FREE || segments.isEmpty()) return false;
        for (Segment segment : segments) {
            if (segment.points.size() != 2 || segment.anchors != null) return false;
        }
        return true;
    }

    public void setMode(SnapMode newMode) {
        // Null and the current mode are ignored; any real change is undoable.
        if (newMode == null || newMode == mode) return;
        pushUndo();
        mode = newMode;
        notifyChanged();
    }

    public void setSelectedName(String id) {
        // Unknown ids are ignored without any callback.
        if (findPoint(id) != null) {
            selectedName = id;
            if (listener != null) listener.onSelectionChanged(id);
        }
    }

    /**
     * Fires the callback even when nothing was selected; clearSelectionIfSet skips that case.
     */
    public final void clearSelection() {
        selectedName = null;
        Listener listener = this.listener;
        if (listener != null) listener.onSelectionChanged(null);
    }

    public void clearSelectionIfSet() {
        if (selectedName == null) return;
        clearSelection();
    }

    public boolean moveSelected(GeoPoint location) {
        // The selection is cleared before the move, and movePoint records its own undo step.
        String name = selectedName;
        if (name == null || location == null) return false;
        clearSelectionIfSet();
        return movePoint(name, location);
    }

    public boolean startDrag(String id) {
        // Refused while appending, during another drag, or for an unknown id; no undo is recorded
        // until the first dragTo.
        if (appending || draggedName != null || findPoint(id) == null) return false;
        draggedName = id;
        dragMoved = false;
        return true;
    }

    /** Moves the dragged marker; only the first move of the gesture records undo. */
    public void dragTo(GeoPoint location) {
        String name = draggedName;
        if (name == null || location == null) return;
        // Only the first move of a gesture pushes undo, so the whole drag undoes in one step.
        boolean first = !dragMoved;
        dragMoved = true;
        // The move fails when the dragged id is no longer among the markers; resetting the flag
        // lets the next successful move record undo.
        if (!movePointRecorded(name, location, first) && first) {
            dragMoved = false; // nothing moved; a later drag records undo
        }
    }

    /** Ends the active drag gesture. Returns true when the point really moved. */
    public boolean cancelDrag() {
        // Notifies once more when the marker moved, even though each dragTo already notified.
        boolean moved = dragMoved;
        draggedName = null;
        dragMoved = false;
        if (moved) notifyChanged();
        return moved;
    }

    /** Rolls back the active drag gesture (cancelled drop). */
    public void undoDrag() {
        boolean moved = dragMoved;
        draggedName = null;
        dragMoved = false;
        // Pops the entry pushed by the first dragTo and restores it without putting it on the redo
        // stack. This assumes nothing else pushed undo during the gesture.
        if (moved && !undoStack.isEmpty()) {
            restoreSnapshot(undoStack.pop()); // single undo for the whole drag
            notifyChanged();
        }
    }

    public void beginAppending(GeoPoint location) {
        // Calls are ignored while appending is already active or when location is null.
        if (appending || location == null) return;
        pushUndo();
        appending = true;
        pendingPath.clear();
        // On an empty route the start marker is created at the tap location, so two markers appear
        // at the same spot.
        if (points.isEmpty()) {
            points.add(new PlannerWaypoint(location, ""));
        }
        PlannerWaypoint start = points.get(points.size() - 1);
        pendingPoint = new PlannerWaypoint(location, "");
        points.add(pendingPoint);
        // pendingPath was just cleared, so this first provisional segment has only the two end
        // points.
        segments.add(createProvisionalSegment(start.getPoint(), location));
        notifyChanged();
    }

    /** Appends a marker at the end, joined to the previous one by a straight provisional segment. */
    public PlannerWaypoint addPoint(GeoPoint location) {
        // The first marker gets no segment; each later one is joined to the previous last marker
        // by a straight provisional line.
        pushUndo();
        PlannerWaypoint wp = new PlannerWaypoint(location, "");
        if (!points.isEmpty()) {
            PlannerWaypoint before = points.get(points.size() - 1);
            segments.add(Segment.straight(before.getPoint(), location, true));
        }
        points.add(wp);
        notifyChanged();
        return wp;
    }

    public void updatePending(GeoPoint location) {
        // Requires an active append; each new sample rebuilds the last segment from the marker
        // before the pending one.
        if (!appending || pendingPoint == null || location == null) return;
        GpxPoint sample = new GpxPoint(location.getLatitude(), location.getLongitude(), 0.0, 0L);
        if (!pendingPath.isEmpty()) {
            GpxPoint previous = pendingPath.get(pendingPath.size() - 1);
            if (previous.getLatitude() == sample.getLatitude()
                    && previous.getLongitude() == sample.getLongitude()) return;
        }
        pendingPath.add(sample);
        pendingPoint.setPoint(location);
        // The marker before the pending one, which is always last while appending.
        PlannerWaypoint start = points.get(points.size() - 2);
        segments.set(segments.size() - 1,
                createProvisionalSegment(start.getPoint(), location));
        notifyChanged();
    }

    public final Segment createProvisionalSegment(GeoPoint from, GeoPoint to) {
        // Reads pendingPath, so the result depends on the samples gathered so far. Called from
        // updatePending, the end point repeats the newest sample: samples [s1,s2] give
        // [from,s1,s2,s2].
        List<GpxPoint> pts = new ArrayList<>(pendingPath.size() + 2);
        pts.add(new GpxPoint(from.getLatitude(), from.getLongitude(), 0.0, 0L));
        pts.addAll(pendingPath);
        pts.add(new GpxPoint(to.getLatitude(), to.getLongitude(), 0.0, 0L));
        return new Segment(Collections.unmodifiableList(pts), true, false, null);
    }

    public void finishAppending(boolean commitAll) {
        // Without an active append this does nothing; the append flag is cleared before any other
        // check.
        if (!appending) return;
        appending = false;
        PlannerWaypoint pending = pendingPoint;
        pendingPoint = null;
        if (pending == null) return;
        int pendingIndex = points.size() - 1;
        PlannerWaypoint before = points.get(points.size() - 2);

        // A tap without movement collected no samples, so the pending marker and its segment are
        // removed.
        if (pendingPath.isEmpty()) {
            points.remove(pendingIndex);
            segments.remove(segments.size() - 1);
            // This case is reached when the append started on an empty route. The first marker
            // stays, and the empty-route snapshot is kept so one undo clears it.
            if (points.size() == 1 && segments.isEmpty() && undoStack.size() > 0
                    && undoStack.peek().points.isEmpty()) {
                // First-ever marker appended: keep the empty snapshot so a
                // single undo takes the route back to "no route".
                notifyChanged();
                return;
            }
            // Every other degenerate tap must stay invisible in undo history.
            if (!undoStack.isEmpty()) undoStack.pop();
            notifyChanged();
            return;
        }

        // Builds the final line from the start marker and the samples, then adds the pending
        // location only when it differs from the last sample. This avoids the repeated end point
        // that createProvisionalSegment produces.
        List<GpxPoint> pts = new ArrayList<>(pendingPath.size() + 2);
        GeoPoint start = before.getPoint();
        pts.add(new GpxPoint(start.getLatitude(), start.getLongitude(), 0.0, 0L));
        pts.addAll(pendingPath);
        GpxPoint last = pendingPath.get(pendingPath.size() - 1);
        if (last.getLatitude() != pending.getPoint().getLatitude()
                || last.getLongitude() != pending.getPoint().getLongitude()) {
            pts.add(new GpxPoint(pending.getPoint().getLatitude(),
                    pending.getPoint().getLongitude(), 0.0, 0L));
        }
        // With commitAll the segment stays provisional and keeps the samples as anchors; otherwise
        // it is settled and has no anchors.
        List<GpxPoint> anchors = commitAll
                ? Collections.unmodifiableList(new ArrayList<>(pendingPath)) : null;
        segments.set(segments.size() - 1, new Segment(Collections.unmodifiableList(pts),
                commitAll, false, anchors));
        pendingPath.clear();
        notifyChanged();
    }

    public boolean movePoint(String id, GeoPoint location) {
        return movePointRecorded(id, location, true);
    }

    public boolean movePointRecorded(String id, GeoPoint location, boolean recordUndo) {
        // Fails for an unknown id or a null location, and in that case records nothing.
        int index = indexOfPoint(id);
        if (index < 0 || location == null) return false;
        if (recordUndo) pushUndo();
        points.get(index).setPoint(location);
        // Both neighbouring segments become straight provisional lines, which discards any routed
        // geometry. The second check skips the last marker, which has no outgoing segment.
        if (index > 0) {
            segments.set(index - 1, Segment.straight(
                    points.get(index - 1).getPoint(), location, true));
        }
        if (index < segments.size()) {
            segments.set(index, Segment.straight(
                    location, points.get(index + 1).getPoint(), true));
        }
        notifyChanged();
        return true;
    }

    /** Index of the segment with the vertex closest to (lat,lng), or -1 without segments. */
    public int nearestSegmentIndex(double lat, double lng) {
        // Compares only vertices, not the lines between them; because the comparison is strict, a
        // tie keeps the earlier segment.
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int s = 0; s < segments.size(); s++) {
            for (GpxPoint point : segments.get(s).points) {
                double distance = RouteGeometry.haversineMeters(point.getLatitude(),
                        point.getLongitude(), lat, lng);
                if (distance < bestDistance) {
                    best = s;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    public boolean removePoint(String id) {
        int index = indexOfPoint(id);
        if (index < 0) return false;
        pushUndo();
        // A lone marker has no segments. An end marker takes its single adjacent segment with it,
        // and an interior marker merges its two segments.
        if (points.size() == 1) {
            points.clear();
        } else if (index == 0) {
            points.remove(0);
            segments.remove(0);
        } else if (index == points.size() - 1) {
            points.remove(index);
            segments.remove(segments.size() - 1);
        } else {
            Segment left = segments.get(index - 1);
            Segment right = segments.get(index);
            // Left with 3 points and right with 4 gives 6 points, with the shared vertex kept
            // once.
            List<GpxPoint> merged = new ArrayList<>(
                    left.points.size() + right.points.size() - 1);
            if (ghostNames.contains(id)) {
                // A ghost leaves no vertex behind.
                merged.addAll(left.points.subList(0, left.points.size() - 1));
                merged.addAll(right.points.subList(1, right.points.size()));
                segments.set(index - 1, new Segment(Collections.unmodifiableList(merged),
                        left.provisional || right.provisional, false));
            } else {
                merged.addAll(left.points);
                merged.addAll(right.points.subList(1, right.points.size()));
                segments.set(index - 1, new Segment(Collections.unmodifiableList(merged),
                        left.provisional || right.provisional,
                        left.snapped && right.snapped));
            }
            segments.remove(index);
            points.remove(index);
        }
        ghostNames.remove(id);
        // Removing the dragged or selected marker ends that drag or selection, so no gesture or
        // selection points at a missing id.
        if (id.equals(draggedName)) {
            draggedName = null;
            dragMoved = false;
        }
        if (selectedName != null && selectedName.equals(id)) clearSelection();
        notifyChanged();
        return true;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /** Marks a provisional segment as settled, keeping its points. */
    public void clearProvisionalSegment(int segmentIndex) {
        // Ignores indices out of range and segments already settled; no undo is recorded.
        if (segmentIndex < 0 || segmentIndex >= segments.size()) return;
        Segment segment = segments.get(segmentIndex);
        if (!segment.provisional) return;
        // The settled segment loses snapped and anchors.
        segments.set(segmentIndex, new Segment(segment.points, false, false));
        notifyChanged();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public final void pushUndo() {
        undoStack.push(snapshot());
        // Bounded history.
        if (undoStack.size() > 50) undoStack.removeLast();
        // Any new edit throws away the redo future.
        redoStack.clear();
    }

    public final Snapshot snapshot() {
        // Waypoints are copied because setPoint changes them in place; segments are immutable, so
        // sharing them is enough.
        List<PlannerWaypoint> copies = new ArrayList<>(points.size());
        for (PlannerWaypoint wp : points) {
            copies.add(wp.copy());
        }
        return new Snapshot(copies, new ArrayList<>(segments), mode, new HashSet<>(ghostNames));
    }

    public final void restoreSnapshot(Snapshot snapshot) {
        // Copies again, so later in-place moves cannot change the stored snapshot. Callers notify
        // and handle selection themselves.
        points.clear();
        for (PlannerWaypoint wp : snapshot.points) {
            points.add(wp.copy());
        }
        segments.clear();
        segments.addAll(snapshot.segments);
        mode = snapshot.mode;
        ghostNames.clear();
        ghostNames.addAll(snapshot.ghosts);
    }

    /**
     * Cuts the route at a waypoint: that waypoint becomes the first point of
     * the returned tail and the last point of the remaining head. Indices must
     * sit strictly inside the route; null otherwise.
     */
    public RoutePlanModel splitAt(int index) {
        // Splitting 5 markers at index 2 gives the tail markers 2..4 and segments 2..3, while the
        // head keeps markers 0..2 and segments 0..1.
        if (index <= 0 || index >= points.size() - 1) return null;
        pushUndo();
        // The tail starts with no undo history and no selection.
        RoutePlanModel tail = new RoutePlanModel();
        tail.mode = mode;
        for (int i = index; i < points.size(); i++) {
            tail.points.add(points.get(i).copy());
            // Ghost ids of the moved markers go to the tail; the shared marker at index also stays
            // in the head, so its ghost status is kept on both sides.
            if (ghostNames.contains(points.get(i).getId())) {
                tail.ghostNames.add(points.get(i).getId());
            }
        }
        for (int i = index; i < segments.size(); i++) {
            tail.segments.add(segments.get(i));
        }
        // The head drops markers past index and their ghost ids, then segments past index - 1.
        while (points.size() > index + 1) {
            ghostNames.remove(points.remove(points.size() - 1).getId());
        }
        while (segments.size() > index) {
            segments.remove(segments.size() - 1);
        }
        clearSelection();
        notifyChanged();
        return tail;
    }

    /** Straightens a sub-range of the route. */
    public boolean removeRange(int fromIndex, int toIndex) {
        // The bounds may come in either order. At least one marker must lie strictly between them.
        int from = Math.min(fromIndex, toIndex);
        int to = Math.max(fromIndex, toIndex);
        if (from < 0 || to >= points.size() || to - from < 2) return false;
        pushUndo();
        // Removes markers from the top down so indices stay valid. From 1 to 4 on six markers,
        // this drops markers 3 and 2 and the segments 3, 2 and 1.
        for (int i = to - 1; i > from; i--) {
            ghostNames.remove(points.remove(i).getId());
        }
        for (int i = to - 1; i >= from; i--) {
            segments.remove(i);
        }
        // A single straight provisional segment then joins marker from to the old marker to, which
        // now sits at from + 1.
        segments.add(from, Segment.straight(points.get(from).getPoint(),
                points.get(from + 1).getPoint(), true));
        if (selectedName != null && findPoint(selectedName) == null) clearSelectionIfSet();
        notifyChanged();
        return true;
    }

    public void append(RoutePlanModel other) {
        // A null or empty route is ignored, and no undo entry is made for it.
        if (other == null || other.points.isEmpty()) return;
        pushUndo();
        // A straight provisional segment bridges from this route's last marker to the other
        // route's first. The other's segments are shared; its ghost ids are not carried over.
        if (!points.isEmpty()) {
            segments.add(Segment.straight(points.get(points.size() - 1).getPoint(),
                    other.points.get(0).getPoint(), true));
        }
        for (PlannerWaypoint wp : other.points) {
            points.add(wp.copy());
        }
        segments.addAll(other.segments);
        notifyChanged();
    }

    public double totalDistance() {
        // Adds up RouteGeometry.totalLength for each segment's line.
        double sum = 0;
        for (Segment segment : segments) {
            sum += RouteGeometry.totalLength(segment.points);
        }
        return sum;
    }

    /**
     * Linear scan that returns the first match, or -1.
     */
    public int indexOfPoint(String id) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    public PlannerWaypoint findPoint(String id) {
        for (PlannerWaypoint candidate : points) {
            if (candidate.getId().equals(id)) return candidate;
        }
        return null;
    }

    /** 1-based ordinal among real markers; 0 for ghosts and unknown ids. */
    public int getVisibleIndex(String id) {
        // For markers A, g1, B, where g1 is a ghost: A gives 1, g1 gives 0 and B gives 2.
        int visible = 0;
        for (PlannerWaypoint candidate : points) {
            boolean ghost = ghostNames.contains(candidate.getId());
            if (!ghost) visible++;
            if (candidate.getId().equals(id)) return ghost ? 0 : visible;
        }
        return 0;
    }

    /** 1-based position of a ghost within its run of consecutive ghosts; 0 otherwise. */
    public int ghostRunPosition(String id) {
        // Each real marker resets the count, so for A, g1, g2, B, g3 the result for g2 is 2 and
        // for g3 is 1.
        int run = 0;
        for (PlannerWaypoint candidate : points) {
            if (!ghostNames.contains(candidate.getId())) {
                run = 0;
                continue;
            }
            run++;
            if (candidate.getId().equals(id)) return run;
        }
        return 0;
    }

    public String getDraggedName() {
        return draggedName;
    }

    public boolean isGhost(String id) {
        return ghostNames.contains(id);
    }

    public boolean hasGhosts() {
        return !ghostNames.isEmpty();
    }

    /** Number of vertices of the whole path; the marker count while there are no segments. */
    public int countDistinctPoints() {
        // With segments present this equals buildPath().size(), because shared endpoints are
        // counted once.
        if (segments.isEmpty()) return points.size();
        int count = 0;
        for (int i = 0; i < segments.size(); i++) {
            count += segments.get(i).points.size() - (i == 0 ? 0 : 1);
        }
        return count;
    }

    /** Real markers only - ghost points never count. */
    public int getRealPointCount() {
        // Assumes every id in ghostNames belongs to a current marker.
        return points.size() - ghostNames.size();
    }

    /**
     * Inserts a marker on a segment near (lat,lng): an interior vertex within
     * 5 m is reused, otherwise the location is first added to the line. null
     * when the click sits on an endpoint or the segment is degenerate.
     */
    public PlannerWaypoint insertPointNear(int segmentIndex, double lat, double lng) {
        // Out-of-range segment indices and lines with fewer than two points return null before any
        // undo is pushed.
        if (segmentIndex < 0 || segmentIndex >= segments.size()) return null;
        Segment segment = segments.get(segmentIndex);
        List<GpxPoint> line = segment.points;
        if (line.size() < 2) return null;
        int nearest = RouteGeometry.nearestIndex(line, lat, lng);
        double distance = RouteGeometry.haversineMeters(line.get(nearest).getLatitude(),
                line.get(nearest).getLongitude(), lat, lng);
        // An interior vertex within 5 m is reused directly, and its own undo step is the only one.
        if (nearest > 0 && nearest < line.size() - 1 && distance <= 5.0) {
            return insertPointInSegment(segmentIndex, nearest);
        }
        // Vertex after which the clicked location is inserted.
        int after = 0;
        // Picks the gap for the click. The first vertex inserts after 0, and the last vertex
        // inserts before it. Otherwise the click goes between the nearest vertex and whichever
        // neighbour is closer. On a 4-point line with nearest 2 and vertex 1 closer, after is 1
        // and the click becomes the new vertex 2.
        if (nearest != 0) {
            if (nearest == line.size() - 1) {
                after = line.size() - 2;
            } else {
                GpxPoint previous = line.get(nearest - 1);
                GpxPoint next = line.get(nearest + 1);
                after = RouteGeometry.haversineMeters(previous.getLatitude(),
                        previous.getLongitude(), lat, lng)
                        < RouteGeometry.haversineMeters(next.getLatitude(),
                        next.getLongitude(), lat, lng) ? nearest - 1 : nearest;
            }
        }
        // A click within 5 m of an end vertex would coincide with an existing marker, so nothing
        // happens and no undo is pushed.
        if (distance <= 5.0 && (nearest == 0 || nearest == line.size() - 1)) return null;
        pushUndo();
        List<GpxPoint> withClick = new ArrayList<>(line.size() + 1);
        int insertAt = after + 1;
        withClick.addAll(line.subList(0, insertAt));
        withClick.add(new GpxPoint(lat, lng, 0.0, 0L));
        withClick.addAll(line.subList(insertAt, line.size()));
        // The line now holds a clicked location instead of loaded geometry, so snapped is cleared.
        segments.set(segmentIndex, new Segment(Collections.unmodifiableList(withClick),
                segment.provisional, false));
        PlannerWaypoint marker = insertPointInSegment(segmentIndex, insertAt);
        // The insert pushed its own undo step; only the one above is kept.
        if (marker != null) undoStack.pop();
        return marker;
    }

    public PlannerWaypoint insertPointInSegment(int segmentIndex, int pointIndex) {
        if (segmentIndex < 0 || segmentIndex >= segments.size()) return null;
        Segment segment = segments.get(segmentIndex);
        // Only interior vertices qualify, since the ends already carry markers.
        if (pointIndex <= 0 || pointIndex >= segment.points.size() - 1) return null;
        pushUndo();
        // A marker next to a ghost becomes a ghost too.
        boolean connected = ghostNames.contains(points.get(segmentIndex).getId())
                || ghostNames.contains(points.get(segmentIndex + 1).getId());
        GpxPoint onGeometry = segment.points.get(pointIndex);
        PlannerWaypoint marker = new PlannerWaypoint(
                new GeoPoint(onGeometry.getLatitude(), onGeometry.getLongitude()), "");
        if (connected) {
            ghostNames.add(marker.getId());
        }

        // Split the geometry exactly at the marker.
        Segment head = new Segment(Collections.unmodifiableList(
                new ArrayList<>(segment.points.subList(0, pointIndex + 1))),
                segment.provisional, segment.snapped);
        Segment tail = new Segment(Collections.unmodifiableList(
                new ArrayList<>(segment.points.subList(pointIndex, segment.points.size()))),
                segment.provisional, segment.snapped);
        segments.set(segmentIndex, head);
        segments.add(segmentIndex + 1, tail);
        // The marker goes in at segmentIndex + 1, which keeps marker i between segments i - 1 and
        // i.
        points.add(segmentIndex + 1, marker);
        notifyChanged();
        return marker;
    }

    /**
     * Explodes a settled segment in place: each interior vertex becomes a ghost
     * marker and every stretch between vertices becomes a two-point segment.
     * No undo step is recorded. Returns the number of created markers (0 when
     * not explodable).
     */
    public int explodeSegment(int index) {
        // Refused once any ghost exists, so only one exploded stretch exists at a time.
        if (index < 0 || index >= segments.size() || !ghostNames.isEmpty()) return 0;
        Segment segment = segments.get(index);
        List<GpxPoint> geometry = segment.points;
        int size = geometry.size();
        // Only settled polylines with 3 to 80 vertices are exploded.
        if (size <= 2 || size > 80 || segment.provisional) return 0;
        List<Segment> replacement = new ArrayList<>(size - 1);
        List<PlannerWaypoint> added = new ArrayList<>(size - 2);
        // A 4-vertex segment becomes three two-point segments and two ghost markers. The pieces
        // are settled, keep snapped and lose their anchors.
        for (int i = 0; i + 1 < size; i++) {
            List<GpxPoint> slice = new ArrayList<>(2);
            slice.add(geometry.get(i));
            slice.add(geometry.get(i + 1));
            replacement.add(new Segment(Collections.unmodifiableList(slice),
                    false, segment.snapped));
            if (i > 0) {
                GpxPoint onGeometry = geometry.get(i);
                PlannerWaypoint marker = new PlannerWaypoint(
                        new GeoPoint(onGeometry.getLatitude(), onGeometry.getLongitude()), "");
                added.add(marker);
                ghostNames.add(marker.getId());
            }
        }
        segments.remove(index);
        segments.addAll(index, replacement);
        points.addAll(index + 1, added);
        notifyChanged();
        return added.size();
    }

    /** Number of vertices that simplify(toleranceMeters) would remove. */
    public int countRemovablePoints(double toleranceMeters) {
        // Counts the entries each segment's mask rejects, without changing anything.
        int removed = 0;
        for (Segment segment : segments) {
            boolean[] keep = RouteGeometry.douglasPeuckerMask(
                    segment.points, toleranceMeters);
            for (boolean marked : keep) {
                if (!marked) removed++;
            }
        }
        return removed;
    }

    /** Drops the vertices the tolerance mask rejects; one undo step. Returns the removed count. */
    public int simplify(double toleranceMeters) {
        // Computes every result first, so an undo step is pushed only when something is actually
        // removed.
        List<Segment> rebuilt = new ArrayList<>(segments.size());
        int removed = 0;
        for (Segment segment : segments) {
            boolean[] keep = RouteGeometry.douglasPeuckerMask(
                    segment.points, toleranceMeters);
            List<GpxPoint> kept = new ArrayList<>();
            for (int i = 0; i < segment.points.size(); i++) {
                if (keep[i]) kept.add(segment.points.get(i));
            }
            removed += segment.points.size() - kept.size();
            // Untouched segments are reused with their flags; changed ones lose snapped and their
            // anchors.
            if (kept.size() != segment.points.size()) {
                segment = new Segment(Collections.unmodifiableList(kept),
                        segment.provisional, false);
            }
            rebuilt.add(segment);
        }
        if (removed == 0) return 0;
        pushUndo();
        segments.clear();
        segments.addAll(rebuilt);
        notifyChanged();
        return removed;
    }

    public boolean isAppending() {
        return appending;
    }

    /** Removes the marked path vertices in one undoable planner operation. */
    public boolean removeMarkedPoints(boolean[] remove) {
        // Refused during a drag or an append, while ghosts exist, or on a route without segments;
        // no undo is recorded in these cases.
        if (appending || draggedName != null || !ghostNames.isEmpty()
                || segments.isEmpty()) return false;
        List<GpxPoint> path = buildPath();
        // remove needs exactly one flag fewer than the path has vertices.
        if (remove == null || remove.length != path.size() - 1) return false;
        boolean any = false;
        for (boolean marked : remove) any |= marked;
        if (!any) return false;

        // Each run of unflagged entries start..i-1 becomes the inclusive vertex span [start,i].
        // For a 6-vertex path with only flag 2 set, the spans are [0,2] and [3,5]; with flag 0
        // set, the first span begins at 1.
        List<int[]> spans = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < remove.length; i++) {
            if (!remove[i]) continue;
            if (i > start) spans.add(new int[]{start, i});
            start = i + 1;
        }
        if (remove.length > start) spans.add(new int[]{start, remove.length});

        // Maps path positions to existing markers, so span boundaries that fall on a marker reuse
        // a copy of it instead of making a new waypoint.
        int[] oldIndices = getPointIndices();
        Map<Integer, PlannerWaypoint> markers = new HashMap<>();
        for (int i = 0; i < oldIndices.length; i++) {
            markers.put(oldIndices[i], points.get(i));
        }
        List<PlannerWaypoint> rebuiltPoints = new ArrayList<>();
        List<Segment> rebuiltSegments = new ArrayList<>();
        for (int[] span : spans) {
            int first = span[0];
            int last = span[1];
            PlannerWaypoint firstMarker = markers.containsKey(first)
                    ? markers.get(first).copy() : waypointOf(path.get(first));
            // Consecutive spans are joined by a straight provisional segment.
            if (!rebuiltPoints.isEmpty()) {
                rebuiltSegments.add(Segment.straight(
                        rebuiltPoints.get(rebuiltPoints.size() - 1).getPoint(),
                        firstMarker.getPoint(), true));
            }
            rebuiltPoints.add(firstMarker);
            // Each old segment overlapping the span is kept whole, or cut to the overlap with its
            // flags kept and anchors dropped, and a marker is added at the kept end. oldIndices[s
            // + 1] relies on there being one more marker than segments.
            for (int s = 0; s < segments.size(); s++) {
                int segmentStart = oldIndices[s];
                int segmentEnd = oldIndices[s + 1];
                int keepFrom = Math.max(segmentStart, first);
                int keepTo = Math.min(segmentEnd, last);
                if (keepTo <= keepFrom) continue;
                Segment old = segments.get(s);
                Segment rebuilt = keepFrom == segmentStart && keepTo == segmentEnd
                        ? old : new Segment(Collections.unmodifiableList(new ArrayList<>(
                        old.points.subList(keepFrom - segmentStart,
                                keepTo - segmentStart + 1))), old.provisional, old.snapped);
                rebuiltSegments.add(rebuilt);
                PlannerWaypoint end = markers.containsKey(keepTo)
                        ? markers.get(keepTo).copy() : waypointOf(path.get(keepTo));
                rebuiltPoints.add(end);
            }
        }
        // Pushed only after all checks passed, so refused calls leave history untouched.
        pushUndo();
        points.clear();
        points.addAll(rebuiltPoints);
        segments.clear();
        segments.addAll(rebuiltSegments);
        if (selectedName != null && findPoint(selectedName) == null) clearSelectionIfSet();
        notifyChanged();
        return true;
    }

    /**
     * Folds every ghost marker into its neighbours: segments sharing a ghost
     * are glued into one shape and the ghost disappears.
     */
    public void mergeGhostPoints() {
        // Makes no undo entry; the selection is cleared and listeners are notified.
        if (ghostNames.isEmpty()) return;
        // Only interior markers can be folded; the set is cleared afterwards even if an end marker
        // was a ghost.
        for (int i = 1; i < points.size() - 1; i++) {
            if (!ghostNames.contains(points.get(i).getId())) continue;
            Segment left = segments.get(i - 1);
            Segment right = segments.get(i);
            // The shared vertex stays once, so 3 and 4 points merge into 6; provisional spreads
            // and snapped survives only if both pieces had it.
            List<GpxPoint> merged = new ArrayList<>(
                    left.points.size() + right.points.size() - 1);
            merged.addAll(left.points);
            List<GpxPoint> tail = right.points;
            merged.addAll(tail.subList(1, tail.size()));
            segments.set(i - 1, new Segment(Collections.unmodifiableList(merged),
                    left.provisional || right.provisional,
                    left.snapped && right.snapped));
            segments.remove(i);
            points.remove(i);
            i--; // the next marker now sits at this index
        }
        ghostNames.clear();
        clearSelection();
        notifyChanged();
    }

    /**
     * Number of ghosts following a real marker: the ghost run after the marker
     * returned by firstGhostIndex(), otherwise the interior vertices of its
     * outgoing segment.
     */
    public int countGhostsAfter(int startMarkerIndex) {
        // Returns 0 for out-of-range indices and for a start marker that is itself a ghost.
        if (startMarkerIndex < 0 || startMarkerIndex >= points.size()) return 0;
        if (ghostNames.contains(points.get(startMarkerIndex).getId())) return 0;
        // At the marker before the first ghost, this counts the ghosts that directly follow it.
        if (startMarkerIndex == firstGhostIndex()) {
            int count = 0;
            for (int i = startMarkerIndex + 1; i < points.size(); i++) {
                if (!ghostNames.contains(points.get(i).getId())) break;
                count++;
            }
            return count;
        }
        if (startMarkerIndex >= segments.size()) return 0;
        // Otherwise it counts the interior vertices of the outgoing segment, so a 5-point segment
        // gives 3; the last marker gives 0.
        return Math.max(0, segments.get(startMarkerIndex).points.size() - 2);
    }

    /** Index of the marker before the first ghost, or -1. */
    public int firstGhostIndex() {
        // Starts at 1, so a ghost at position 0 is never reported.
        for (int i = 1; i < points.size(); i++) {
            if (ghostNames.contains(points.get(i).getId())) return i - 1;
        }
        return -1;
    }

    /**
     * Copies a point range into a new planner: segments are shared - they are
     * immutable. null on degenerate ranges. This planner is untouched.
     */
    public RoutePlanModel subRoute(int fromIndex, int toIndex) {
        int from = Math.min(fromIndex, toIndex);
        int to = Math.max(fromIndex, toIndex);
        // The bounds may come in either order; from 1 to 3 copies markers 1..3 and shares segments
        // 1..2. Ghost ids and history are not copied.
        if (from < 0 || to >= points.size() || from == to) return null;
        RoutePlanModel other = new RoutePlanModel();
        other.mode = mode;
        for (int i = from; i <= to; i++) {
            other.points.add(points.get(i).copy());
        }
        for (int i = from; i < to; i++) {
            other.segments.add(segments.get(i));
        }
        return other;
    }

    /**
     * Swaps the geometry of a provisional segment with the routed version,
     * without an undo push (false on mismatch - stale result of a superseded
     * request).
     */
    public boolean replaceSegment(int segmentIndex, GeoPoint from, GeoPoint to,
                                  List<GpxPoint> snapped) {
        // Rejects bad indices, replies with fewer than two points and segments already settled.
        if (segmentIndex < 0 || segmentIndex >= segments.size()) return false;
        if (snapped == null || snapped.size() < 2) return false;
        Segment current = segments.get(segmentIndex);
        if (!current.provisional) return false;
        PlannerWaypoint a = points.get(segmentIndex);
        PlannerWaypoint b = points.get(segmentIndex + 1);
        // The reply counts only if the segment's end markers still sit where the request saw them,
        // within 1e-9 degrees.
        if (!sameLocation(a.getPoint(), from) || !sameLocation(b.getPoint(), to)) return false;
        // The routed line becomes settled, unsnapped and without anchors. Its own end points are
        // not compared with the markers.
        segments.set(segmentIndex, new Segment(
                Collections.unmodifiableList(new ArrayList<>(snapped)), false, false));
        notifyChanged();
        return true;
    }

    public boolean hasProvisionalSegment() {
        for (Segment segment : segments) {
            if (segment.provisional) return true;
        }
        return false;
    }
}
