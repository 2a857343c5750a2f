package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayers;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

/**
 * The route planner: places anchors on the map, joins each pair by a leg (routed by the router,
 * or straight in free mode), routes hand-drawn strokes piece by piece, keeps undo/redo through its
 * {@link RoutePlanModel} model and saves the plan as a GPX route. Its panel (the shell) and the map
 * touches go through the host's {@link PlannerCallbacks}.
 */
public class RoutePlanner implements RoutePlanModel.Listener, View.OnTouchListener {

    private static final String TAG = "PlannerModule";
    /** Stroke samples further than this from the routed line mean the road strays from the drawing. */
    private static final double STROKE_TOLERANCE_M = 60.0;
    /** At most this many stroke samples are routed through. */
    private static final int STROKE_SAMPLE_LIMIT = 12;
    /** A stroke routed longer than this many times its drawn length is given up (the road detours). */
    private static final double STROKE_DETOUR_FACTOR = 4.0;

    /** What the planner needs of the screen that hosts it. */
    /** What the planner needs of the screen that hosts it; a host leaves out what it does not show. */
    public interface PlannerCallbacks {
        default boolean isEditable() { return true; }
        default void showMessage(String title, String body) { }
        default double[] getCurrentCenter() { return null; }
        default void centerOn(double lat, double lon) { }
        /** Shows the planner's panel over the map. */
        default void addOverlay(View view) { }
        default void dismissPanel() { }
        default void clearOverlay() { }
        /** The map's touches go to this listener (null: back to the map alone). */
        default void setTouchListener(View.OnTouchListener listener) { }
        default void confirmAction(GpxTrack track, Runnable onConfirmed) { onConfirmed.run(); }
        default void setAnimating(boolean animating) { }
        /** A new plan was saved into this file. */
        default void showRoute(GpxFile file) { }
        default void setLocked(boolean locked) { }
        default GpxMapLayers getEditorPane() { return null; }
        default void setLoading(boolean loading) { }
        /** An edited file was written back. */
        default void drawRoute(GpxFile file) { }
        default void onClear() { }
        /** The planner closed. */
        default void clear() { }
        default void showPointInfo(double lat, double lon, String name, String shortDesc, String desc) { }
        default void renameRoute(GpxFile file, String newName) { }
        default boolean isMatchingPoint(String name, String poiId) { return false; }
    }

    /** Told of the planner's status lines (a failed leg, the plan's summary). */
    public interface Listener {
        void onStatus(String title, String message);
    }

    /** The open editor: its panel and the file/route it writes to (none for a new plan). */
    public static final class EditorState {
        public final View shellView;
        public final TextView statusView;
        public GpxFile sourceFile;
        public int routeIndex;

        EditorState(View shellView, TextView statusView, GpxFile sourceFile, int routeIndex) {
            this.shellView = shellView;
            this.statusView = statusView;
            this.sourceFile = sourceFile;
            this.routeIndex = routeIndex;
        }

        public View getShellView() {
            return shellView;
        }
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BRouterClient client;
    public final PlannerCallbacks callbacks;
    public final Map map;
    public final PlannerPrefs prefs;
    public final RoutePlanModel router = new RoutePlanModel();
    /** Bumped when the plan is replaced, undone or stopped: replies of older requests are dropped. */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /** Legs and strokes whose routing is in flight. */
    public final Set<RoutePlanModel.RouteSegment> activeStrokes = new HashSet<>();
    public RoutingProfile profile;
    public EditorState editorState;
    public Listener listener;
    /** Set once a failed leg was reported in this edit, so later failures do not repeat it. */
    public boolean editing;
    public boolean mapReady;
    public StopOrderPlanner stopOrder;
    /** The plan on the map: its line, numbered pins and the selected pin's move/delete bar. */
    public PlannerLayer layer;
    /** Scans the settled plan for barrier crossings (fences, walls, gates), shown as warnings. */
    public final FenceScanner fenceScanner = new FenceScanner();
    /** Set by the bar's move: the next tap on the map moves the selected pin there. */
    public boolean moveRequested;

    // touch state
    private float downX, downY;
    private GeoPoint downPoint;
    private boolean drawing;

    public RoutePlanner(Context context, BRouterClient client, Map map, PlannerCallbacks callbacks) {
        this.context = context;
        this.client = client;
        this.map = map;
        this.callbacks = callbacks;
        this.prefs = new PlannerPrefs(context);
        this.profile = prefs.loadRouteProfile();
        router.setListener(this);
        listener = (title, message) -> setStatus(message);
    }

    // ---- what the callbacks of its requests use ----

    /** Runs the action on the main thread: at once when already there, else posted. */
    public void runAction(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else handler.post(action);
    }

    public Handler getHandler() { return handler; }
    public Context getContext() { return context; }
    public RoutePlanModel getRouter() { return router; }
    public Listener getListener() { return listener; }
    public void setListener(Listener listener) { this.listener = listener; }
    public EditorState getEditorState() { return editorState; }
    public boolean isEditorActive() { return editorState != null; }
    public boolean isMapReady() { return mapReady; }
    public AtomicInteger getRequestCounter() { return requestCounter; }
    public Set<RoutePlanModel.RouteSegment> getActiveStrokes() { return activeStrokes; }
    public boolean isEditing() { return editing; }
    public void setEditing(boolean editing) { this.editing = editing; }

    /** How near (px) a touch must come to a point to hit it. */
    public int getSnapTolerance() {
        return DisplayUtils.getScaledPx(24);
    }

    /** Index of the request's leg in the plan, or -1 once the leg is gone (edited away or undone). */
    public int countSamples(RoutePlanModel.RouteSegment segment) {
        List<RoutePlanModel.Segment> segments = router.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i) == segment.segment) return i;
        }
        return -1;
    }

    /** The plan's legs changed without a routed replacement: its summary is shown again. */
    public void notifySectionsChanged() {
        onRouteChanged();
    }

    // ---- opening and closing ----

    /** Opens the planner on an empty plan. */
    public void startNew() {
        open(null, -1);
        router.reset(RoutePlanModel.SnapMode.SNAP_CONNECT);
    }

    /** Opens the planner on a route of a file; saving writes it back in place. */
    public void editRoute(GpxFile file, int routeIndex) {
        PlannerGpxBridge.Restored restored = PlannerGpxBridge.fromGpxFile(file, routeIndex);
        if (restored == null) return;
        open(file, routeIndex);
        profile = restored.profile;
        if (restored.leg != null && restored.leg.hasPoints()) {
            List<GpxPoint> line = restored.leg.getPoints();
            List<GpxPoint> vias = new ArrayList<>();
            for (PlannerWaypoint w : restored.waypoints) {
                vias.add(new GpxPoint(w.getLatitude(), w.getLongitude(), 0.0, 0L));
            }
            router.setRoute(line, PlannerGpxBridge.anchorsAtViaPoints(line, vias), RoutePlanModel.SnapMode.SNAP_CONNECT);
        } else {
            router.reset(RoutePlanModel.SnapMode.SNAP_CONNECT);
            for (PlannerWaypoint w : restored.waypoints) router.addPoint(w.getPoint());
            router.undoStack.clear();
            fillLegs();
        }
    }

    private void open(GpxFile file, int routeIndex) {
        if (editorState != null) closeEditor();
        requestCounter.incrementAndGet();
        editing = false;
        editorState = buildShell(file, routeIndex);
        editorState.shellView.addOnAttachStateChangeListener(new PlannerShellWatcher(this));
        callbacks.addOverlay(editorState.shellView);
        callbacks.setTouchListener(this);
        mapReady = map != null;
        if (map != null) {
            layer = new PlannerLayer(context, map);
            layer.setListener(this::onPointAction);
            layer.attach();
        }
    }

    /** The shell was evicted from its panel: the planner closes, keeping nothing unsaved. */
    public void refreshWaypoints() {
        if (editorState == null) return;
        closeEditor();
        callbacks.clear();
    }

    /** Stops the routing in flight; the legs waiting for it stay straight. */
    public void stop() {
        requestCounter.incrementAndGet();
        activeStrokes.clear();
        client.cancelLocalRouting();
        for (int i = 0; i < router.getSegments().size(); i++) router.clearProvisionalSegment(i);
        if (stopOrder != null && stopOrder.isOpen()) stopOrder.dismiss();
    }

    /** Closes the planner and lets go of the map and its panel. */
    public void release() {
        if (editorState == null) return;
        stop();
        closeEditor();
        callbacks.clear();
    }

    private void closeEditor() {
        EditorState state = editorState;
        editorState = null;
        mapReady = false;
        requestCounter.incrementAndGet();
        activeStrokes.clear();
        callbacks.setTouchListener(null);
        callbacks.clearOverlay();
        moveRequested = false;
        if (layer != null) {
            layer.detach();
            layer = null;
        }
        if (state.shellView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) state.shellView.getParent()).removeView(state.shellView);
        }
    }

    /** A place changed on the hub: a plan point standing for it is drawn again. */
    public void updatePlace(String placeId) {
        if (router.findPoint(placeId) != null) router.notifyChanged();
    }

    /** The active profile changed: its routing profile routes the next legs. */
    public void reloadProfile() {
        profile = prefs.loadRouteProfile();
        if (editorState != null) onRouteChanged();
    }

    // ---- editing ----

    /** A tap on the map: a new anchor, joined to the last one by a leg. */
    public void addAnchor(GeoPoint point) {
        if (editorState == null || point == null) return;
        router.addPoint(point);
        fillLegs();
    }

    public void undo() {
        if (!router.undo()) return;
        requestCounter.incrementAndGet();
        activeStrokes.clear();
        fillLegs();
    }

    public void redo() {
        if (!router.redo()) return;
        requestCounter.incrementAndGet();
        activeStrokes.clear();
        fillLegs();
    }

    /** Free mode joins anchors straight; the snap modes route them. */
    public void setMode(RoutePlanModel.SnapMode mode) {
        router.setMode(mode);
        fillLegs();
    }

    /** Routes every leg still waiting (provisional) that has no request in flight. */
    public void fillLegs() {
        if (editorState == null) return;
        List<RoutePlanModel.Segment> segments = router.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            RoutePlanModel.Segment segment = segments.get(i);
            if (!segment.provisional || isInFlight(segment)) continue;
            if (router.getMode() == RoutePlanModel.SnapMode.FREE) {
                router.clearProvisionalSegment(i);
                continue;
            }
            RoutePlanModel.RouteSegment request = new RoutePlanModel.RouteSegment(segment);
            activeStrokes.add(request);
            GeoPoint start = router.getPoints().get(i).getPoint();
            GeoPoint end = router.getPoints().get(i + 1).getPoint();
            if (segment.anchors != null && !segment.anchors.isEmpty()) {
                routeStroke(request, start, end);
            } else {
                List<GpxPoint> vias = new ArrayList<>(2);
                vias.add(new GpxPoint(start.getLatitude(), start.getLongitude(), 0.0, 0L));
                vias.add(new GpxPoint(end.getLatitude(), end.getLongitude(), 0.0, 0L));
                client.calculateRouteCallback(vias, profile.getProfile(),
                        new IntervalFillCallback(this, request, requestCounter.get(), start, end));
            }
        }
    }

    private boolean isInFlight(RoutePlanModel.Segment segment) {
        for (RoutePlanModel.RouteSegment request : activeStrokes) {
            if (request.segment == segment) return true;
        }
        return false;
    }

    /**
     * A drawn stroke: its samples (Douglas-Peucker within the tolerance, at most the limit) are
     * routed piece by piece from the leg's start to its end; the pieces joined go to
     * {@link #logStrokeRouted}.
     */
    private void routeStroke(RoutePlanModel.RouteSegment request, GeoPoint start, GeoPoint end) {
        List<GpxPoint> stroke = new ArrayList<>(request.segment.anchors.size() + 2);
        stroke.add(new GpxPoint(start.getLatitude(), start.getLongitude(), 0.0, 0L));
        stroke.addAll(request.segment.anchors);
        stroke.add(new GpxPoint(end.getLatitude(), end.getLongitude(), 0.0, 0L));
        List<Integer> kept = RouteGeometry.sampleRoute(stroke, STROKE_TOLERANCE_M, 2000.0, STROKE_SAMPLE_LIMIT);
        int[] indices = new int[kept.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = kept.get(i);
        boolean snapRoad = router.getMode() == RoutePlanModel.SnapMode.SNAP_ROAD;
        Consumer<List<GpxPoint>> done = new RouteResultConsumer(this, stroke, indices, SystemClock.elapsedRealtime(),
                STROKE_TOLERANCE_M, request, STROKE_SAMPLE_LIMIT, start, end, snapRoad);
        routePiece(stroke, 0, 0.0, indices, done);
    }

    private void routePiece(List<GpxPoint> stroke, int index, double length, int[] indices, Consumer<List<GpxPoint>> done) {
        GpxPoint from = stroke.get(indices[index]);
        GpxPoint to = stroke.get(indices[index + 1]);
        List<GpxPoint> vias = new ArrayList<>(2);
        vias.add(from);
        vias.add(to);
        client.calculateRoute(vias, profile.getProfile(),
                new SegmentRouteCallback(this, from, to, stroke, index, length, indices, indices.length, done));
    }

    /**
     * One piece of a stroke routed: the next piece follows, and the last hands the joined line to
     * {@code done}. A piece without a line, or a stroke whose routed length runs past
     * {@link #STROKE_DETOUR_FACTOR} times its drawn length, ends it with null.
     */
    public void routeSegment(GpxPoint from, GpxPoint to, List anchors, int index, double length,
                             int[] sampleIndices, int sampleCount, List<GpxPoint> points, Consumer done) {
        if (points == null || points.size() < 2) {
            done.accept(null);
            return;
        }
        double routed = length + Route.pathLength(points);
        double drawn = Route.pathLength(((List<GpxPoint>) anchors).subList(0, sampleIndices[index + 1] + 1));
        if (routed > Math.max(STROKE_DETOUR_FACTOR * drawn, drawn + 500.0)) {
            Log.i(TAG, "Stroke piece " + index + " detours (" + Math.round(routed) + " m routed, "
                    + Math.round(drawn) + " m drawn)");
            done.accept(null);
            return;
        }
        if (index + 2 >= sampleCount) {
            done.accept(points);
            return;
        }
        Consumer<List<GpxPoint>> rest = more -> {
            if (more == null) {
                done.accept(null);
                return;
            }
            List<GpxPoint> joined = new ArrayList<>(points);
            joined.addAll(more.subList(1, more.size()));
            done.accept(joined);
        };
        routePiece((List<GpxPoint>) anchors, index + 1, routed, sampleIndices, rest);
    }

    /**
     * The routed stroke arrives: it replaces the drawn leg unless some drawn sample lies further
     * than the tolerance from it (the road does not follow the drawing) and the stroke was drawn
     * in free-snap mode; then, as without a line, the drawn leg is kept as it is.
     */
    public static void logStrokeRouted(RoutePlanner planner, List points, int[] indices, long startTime,
                                       double tolerance, RoutePlanModel.RouteSegment settings, int limit,
                                       GeoPoint start, GeoPoint end, boolean snapRoad, List list) {
        planner.activeStrokes.remove(settings);
        long took = SystemClock.elapsedRealtime() - startTime;
        Log.i(TAG, "Stroke of " + points.size() + " samples routed through " + indices.length + " (limit " + limit
                + ") in " + took + " ms: " + (list == null ? "no line" : list.size() + " points"));
        if (!planner.isEditorActive()) return;
        int index = planner.countSamples(settings);
        if (index < 0) return;
        List<GpxPoint> line = list;
        RouteGeometry.NearestHit worst = line == null ? null : RouteGeometry.farthestFromRoute(points, line);
        boolean strays = worst != null && worst.distance > tolerance;
        if (line == null || (strays && !snapRoad)
                || !planner.router.replaceSegment(index, start, end, line)) {
            planner.router.clearProvisionalSegment(index);
        }
    }

    // ---- saving ----

    /** Writes the plan as a GPX route: back into the edited file, or into a new file. */
    public GpxFile save() {
        if (editorState == null || router.size() < 2) return null;
        List<GpxPoint> path = router.buildPath();
        Route leg = new Route(path, Collections.emptyList(), Route.pathLength(path), 0.0);
        boolean fresh = editorState.sourceFile == null;
        GpxFile file = fresh ? new GpxFile(PlannerGpxBridge.generateFilename().replace(".gpx", ""), null)
                : editorState.sourceFile;
        PlannerGpxBridge.applyToSource(file, editorState.routeIndex, router.getPoints(), leg, profile);
        if (fresh) {
            editorState.sourceFile = file;
            editorState.routeIndex = file.getRoutes().size() - 1;
            callbacks.showRoute(file);
        } else {
            callbacks.drawRoute(file);
        }
        return file;
    }

    // ---- reorder stops ----

    public void openStopOrder() {
        if (editorState == null) return;
        View content = editorState.shellView.getRootView();
        FrameLayout host = content instanceof FrameLayout ? (FrameLayout) content : null;
        if (stopOrder == null) {
            stopOrder = new StopOrderPlanner(context, host, client, prefs, new StopOrderHost());
        }
        stopOrder.startPlanning();
    }

    /** The panel's host: the plan's anchors are its stops; a saved order rebuilds the legs. */
    final class StopOrderHost implements StopOrderPlanner.PlannerHost {
        @Override public void showError(String message) { listener.onStatus(null, message); }
        @Override public boolean canRoute() { return callbacks.isEditable(); }
        @Override public RoutingProfile currentProfile() { return profile; }
        @Override public List<PlannerWaypoint> stops() { return router.getPoints(); }

        @Override
        public void saveOrder(List<String> order, boolean destinationInside) {
            List<PlannerWaypoint> reordered = new ArrayList<>(router.size());
            for (String id : order) {
                PlannerWaypoint w = router.findPoint(id);
                if (w != null) reordered.add(w);
            }
            // Stops the order does not name keep their place at the end.
            for (PlannerWaypoint w : router.getPoints()) if (!reordered.contains(w)) reordered.add(w);
            router.pushUndo();
            router.points.clear();
            router.points.addAll(reordered);
            router.segments.clear();
            for (int i = 0; i + 1 < reordered.size(); i++) {
                router.segments.add(RoutePlanModel.Segment.straight(reordered.get(i).getPoint(),
                        reordered.get(i + 1).getPoint(), true));
            }
            requestCounter.incrementAndGet();
            activeStrokes.clear();
            router.notifyChanged();
            fillLegs();
        }
    }

    // ---- the shell ----

    private EditorState buildShell(GpxFile file, int routeIndex) {
        LinearLayout shell = new LinearLayout(context);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(ThemeUtils.getBackgroundColor());
        int pad = DisplayUtils.getScaledPx(8);
        shell.setPadding(pad, pad, pad, pad);
        TextView status = ThemeUtils.createLabel(context, context.getString(R.string.ri2_plannerTitle));
        shell.addView(status);
        View[] row = {
                ThemeUtils.createOutlinedButton(context, context.getString(R.string.planner_undo), v -> undo()),
                ThemeUtils.createOutlinedButton(context, context.getString(R.string.planner_redo), v -> redo()),
                ThemeUtils.createOutlinedButton(context, context.getString(R.string.planner_optimize_order_action), v -> openStopOrder()),
                ThemeUtils.createOutlinedButton(context, context.getString(R.string.planner_save), v -> save()),
                ThemeUtils.createOutlinedButton(context, context.getString(R.string.planner_close), v -> release()),
        };
        // Each action keeps its word and they share what is left; on a narrow screen the row scrolls sideways.
        LinearLayout buttons = ThemeUtils.createEqualRow(context, row);
        for (View button : row) button.getLayoutParams().width = -2;
        android.widget.HorizontalScrollView actions = new android.widget.HorizontalScrollView(context);
        actions.setFillViewport(true);
        actions.addView(buttons);
        shell.addView(actions);
        return new EditorState(shell, status, file, routeIndex);
    }

    private void setStatus(String message) {
        if (editorState != null && message != null) editorState.statusView.setText(message);
    }

    @Override
    public void onRouteChanged() {
        if (editorState == null) return;
        setStatus(context.getResources().getQuantityString(R.plurals.planner_summary, router.size(),
                router.size(), UnitUtils.formatDistanceWithUnit(router.totalDistance() / 1000.0)));
        drawPlan();
    }

    @Override
    public void onSelectionChanged(String id) {
        drawPlan();
    }

    /** The plan's line and pins on the map; the selected pin carries its move/delete bar. */
    private void drawPlan() {
        if (layer == null) return;
        int color = profile.getColor();
        List<GpxPoint> path = router.buildPath();
        List<GeoPoint> line = new ArrayList<>();
        for (GpxPoint p : path) line.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
        layer.showRoute(line, color);
        // Only a settled plan is scanned; its crossings arrive later and draw the plan again.
        List<PlannerLayer.BarrierMarker> warnings = new ArrayList<>();
        if (!router.hasProvisionalSegment()) {
            for (FenceScanner.FenceCrossing c : fenceScanner.requestCrossings(path, this::drawPlan)) {
                warnings.add(new PlannerLayer.BarrierMarker(new GeoPoint(c.lat, c.lon), !c.isLine()
                        ? PlannerLayer.BarrierType.GATE
                        : c.barrier.contains("wall") ? PlannerLayer.BarrierType.WALL : PlannerLayer.BarrierType.FENCE));
            }
        }
        layer.setWarnings(warnings);
        String selected = router.getSelectedName();
        List<PlannerLayer.PlannerItem> items = new ArrayList<>(router.size());
        List<PlannerWaypoint> points = router.getPoints();
        for (int i = 0; i < points.size(); i++) {
            PlannerWaypoint w = points.get(i);
            items.add(new PlannerLayer.PlannerItem(w.getId(), w.getPoint(), router.getVisibleIndex(w.getId()),
                    router.isGhost(w.getId()), w.getId().equals(selected)));
        }
        layer.showPoints(items, selected, selected != null, false, color, map.getWidth() / 2f, map.getWidth(), false);
    }

    /** A pin was tapped: it is selected (a second tap lets it go). */
    public void onPointAction(String pointId) {
        moveRequested = false;
        if (pointId.equals(router.getSelectedName())) router.clearSelection();
        else router.setSelectedName(pointId);
    }

    /**
     * A tap while a pin is selected: on its bar's first button the next tap moves the pin, on the
     * second (delete) the pin goes and its neighbours are joined by a new leg; elsewhere the pin
     * is let go, or moved there when a move was asked.
     */
    private boolean onSelectedTap(float x, float y, GeoPoint at) {
        String id = router.getSelectedName();
        PlannerWaypoint selected = router.findPoint(id);
        if (selected == null) return false;
        if (moveRequested) {
            moveRequested = false;
            router.movePoint(id, at);
            router.clearSelection();
            fillLegs();
            return true;
        }
        org.oscim.core.Point pin = new org.oscim.core.Point();
        map.viewport().toScreenPoint(selected.getPoint(), false, pin);
        int hit = layer == null ? 0 : layer.hitTest(x - (float) pin.x, y - (float) pin.y);
        if (hit == 1) {
            moveRequested = true;
        } else if (hit == 2) {
            router.removePoint(id);
            router.clearSelection();
            fillLegs();
        } else {
            router.clearSelection();
        }
        return true;
    }

    // ---- map touches ----

    /**
     * A tap adds an anchor. In the snap-road and free modes a drag draws a stroke from the touch
     * down to the lift; in snap-connect mode drags stay with the map (it pans).
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (editorState == null || map == null) return false;
        int slop = getSnapTolerance() / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPoint = map.viewport().fromScreenPoint(downX, downY);
                drawing = false;
                return router.getMode() != RoutePlanModel.SnapMode.SNAP_CONNECT;
            case MotionEvent.ACTION_MOVE:
                if (router.getMode() == RoutePlanModel.SnapMode.SNAP_CONNECT) return false;
                if (!drawing && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    drawing = true;
                    router.beginAppending(downPoint);
                }
                if (drawing) router.updatePending(map.viewport().fromScreenPoint(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    router.finishAppending(true);
                    fillLegs();
                    return true;
                }
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
                    if (router.getSelectedName() != null) return onSelectedTap(downX, downY, downPoint);
                    addAnchor(downPoint);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    drawing = false;
                    router.finishAppending(true);
                    fillLegs();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
