/*
 * Draws a straight line from the user's last known position to each saved target on the map, and
 * raises alerts as the user nears targets. Targets live in DirectLineStore, and renderedLines maps
 * each target id to a LineState that holds its three PathLayers and the values they were last
 * drawn with. updateUserLocation drives the cycle: it stores the fix, refreshes labels and drops
 * targets whose source is gone, passes distances to ProximityTracker, and redraws at most once per
 * 750 ms unless targets were dropped. Nothing is drawn until attachMap supplies a map; reset
 * detaches it and clears the listeners.
 */
package com.renvaren.dmdplayground.map.directline;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;

/**
 * Manages the direct GPS line overlays on the map (max 10 lines).
 */
public class DirectLineManager {

    private static final String TAG = "DirectLineManager";

    /**
     * Backing list of targets; every query and mutation goes through it, and the keys of
     * renderedLines are its target ids.
     */
    public final DirectLineStore store;

    /**
     * Null until attachMap; removeLine skips while null, and redrawLines skips while map is null
     * or hasMap is false.
     */
    public org.oscim.map.Map map;
    public final Context appContext;
    /**
     * Scale passed to every style builder; attachMap replaces a non-positive scale with 1.0.
     */
    public float lineScale = 1.0f;

    // Map layers of one target's line and the state they were last drawn with
    public static class LineState {
        public PathLayer connector;
        public PathLayer body;
        public PathLayer caption;
        public String distanceText;
        public boolean hasFlag;
        public int color;
        /**
         * Position the line was last drawn from; renderOne measures the user's movement from here
         * to decide whether the line can be skipped.
         */
        public double userLat = Double.NaN;
        public double userLon = Double.NaN;
    }

    /**
     * Raw map from target id (String) to LineState; an entry is removed together with its layers.
     */
    public final Map renderedLines = new HashMap();

    // Line width (user-tunable)
    public float lineWidth;

    // Throttle
    public long lastRedrawTime = 0;

    // Callbacks
    public ProximityListener proximityListener;
    public CountListener countListener;
    public LabelProvider labelProvider;

    /**
     * Per-target alert levels; reset whenever the limits change or targets reload, so the next
     * pass re-seeds without firing.
     */
    public final ProximityTracker proximityTracker = new ProximityTracker();
    /**
     * Thresholds in metres, compared against distanceBetween results; a value of 0 or less
     * disables that level.
     */
    public int level1Distance = 0;
    public int level2Distance = 0;
    public boolean enabled = false;

    // Last known user location
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    /**
     * Run after renderOne creates new layers, in addition to map.updateMap.
     */
    public Runnable redrawCallback;
    public boolean hasMap = false;

    public interface ProximityListener {
        void onProximityChanged(DirectLineTarget target, int level, double distance);
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Resolves the current display text for waypoint/hub targets, so saved entries
     * render with the owning source's current label instead of the one frozen at create time.
     * A null result means the source no longer exists.
     */
    public interface LabelProvider {
        String gpxLabel(DirectLineTarget target);
        String hubLabel(DirectLineTarget target);
    }

    public DirectLineManager(Context context) {
        appContext = context.getApplicationContext();
        store = new DirectLineStore(context);
        lineWidth = store.getLineWidth();
    }

    /**
     * Width is built into the layer styles when they are created, so every line is removed and
     * rebuilt; changes under 0.01 are ignored, e.g. 7.0 to 7.005 does nothing.
     */
    public void setLineWidth(float width) {
        float clamped = DirectLineStyles.clampWidth(width);
        if (Math.abs(clamped - lineWidth) < 0.01f) return;
        lineWidth = clamped;
        store.setLineWidth(clamped);
        removeAllLines();
        requestRedraw();
    }

    public void setCountListener(CountListener listener) {
        countListener = listener;
    }

    /**
     * Switching to a different map empties renderedLines so the next redraw builds fresh layers;
     * zeroing lastRedrawTime lets the next location update redraw at once.
     */
    public void attachMap(org.oscim.map.Map mapView, float scale, Runnable onRedrawNeeded) {
        if (map != null && map != mapView) {
            renderedLines.clear();
        }
        map = mapView;
        lineScale = scale > 0 ? scale : 1.0f;
        redrawCallback = onRedrawNeeded;
        hasMap = (mapView != null);
        lastRedrawTime = 0;
    }

    public void setLabelProvider(LabelProvider provider) {
        labelProvider = provider;
    }

    /**
     * Any change resets the tracker, so levels are re-seeded under the new thresholds and the
     * first pass afterwards fires nothing.
     */
    public void setProximityLimits(boolean enabled, int level1, int level2) {
        if (enabled == this.enabled && level1 == level1Distance && level2 == level2Distance) return;
        this.enabled = enabled;
        level1Distance = level1;
        level2Distance = level2;
        proximityTracker.reset();
    }

    public void setProximityListener(ProximityListener listener) {
        proximityListener = listener;
    }

    /** Adds a custom target at the given coordinates. Returns the target, or null if the list is full. */
    public DirectLineTarget addCustomTarget(double lat, double lon, String label) {
        return finishAdd(store.addTarget(
                DirectLineTarget.TargetSource.CUSTOM, null, -1, lat, lon, label));
    }

    public DirectLineTarget addGpxWaypoint(String routeKey, int wpIndex, double lat, double lon, String label) {
        return finishAdd(store.addTarget(
                DirectLineTarget.TargetSource.GPX_WAYPOINT, routeKey, wpIndex, lat, lon, label));
    }

    public DirectLineTarget addHubLocation(String hubId, double lat, double lon, String label) {
        return finishAdd(store.addTarget(
                DirectLineTarget.TargetSource.HUB_LOCATION, hubId, -1, lat, lon, label));
    }

    /**
     * The store returns null when full, but returns the existing target when the spot is already
     * taken, so that case still redraws and reports the count.
     */
    public final DirectLineTarget finishAdd(DirectLineTarget target) {
        if (target == null) return null;
        requestRedraw();
        notifyCountChanged();
        return target;
    }

    /**
     * Distances are NaN before the first fix; the tracker ignores NaN entries but keeps their ids,
     * and byId maps each transition back to its target.
     */
    public final void dispatchProximity() {
        if (!enabled || proximityListener == null) return;

        List currentTargets = store.getTargets();
        Map distances = new HashMap(currentTargets.size() * 2);
        Map byId = new HashMap(currentTargets.size() * 2);
        Iterator targetIter = currentTargets.iterator();
        while (targetIter.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) targetIter.next();
            distances.put(target.getId(), distanceTo(target));
            byId.put(target.getId(), target);
        }

        // Updates occupancy for every live target and collects the upward transitions
        List transitions = proximityTracker.updateAll(distances, level1Distance, level2Distance);
        Iterator transIter = transitions.iterator();
        while (transIter.hasNext()) {
            ProximityTracker.Transition transition = (ProximityTracker.Transition) transIter.next();
            DirectLineTarget target = (DirectLineTarget) byId.get(transition.targetId);
            if (target != null) {
                proximityListener.onProximityChanged(target, transition.level, transition.distance);
            }
        }
    }

    public int getTargetCount() {
        return store.getCount();
    }

    /**
     * Distance in metres, or NaN when there is no target or no fix yet.
     */
    public final double distanceTo(DirectLineTarget target) {
        if (target == null || Double.isNaN(latitude) || Double.isNaN(longitude)) return Double.NaN;
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, target.getLat(), target.getLon(), result);
        return result[0];
    }

    /**
     * Returns TargetDistance entries nearest first; NaN distances go last in creation order.
     * Example: 300, NaN, 120 sorts to 120, 300, NaN; with no fix every entry is NaN, giving pure
     * creation order.
     */
    public List getTargetsByDistance() {
        List currentTargets = store.getTargets();
        List<TargetDistance> entries = new ArrayList<>(currentTargets.size());
        Iterator iterator = currentTargets.iterator();
        while (iterator.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) iterator.next();
            entries.add(new TargetDistance(target, distanceTo(target)));
        }
        Collections.sort(entries, (left, right) -> {
            boolean leftInvalid = Double.isNaN(left.distance);
            boolean rightInvalid = Double.isNaN(right.distance);
            if (leftInvalid && rightInvalid) {
                return Long.compare(left.target.getCreatedAt(), right.target.getCreatedAt());
            }
            if (leftInvalid) return 1;
            if (rightInvalid) return -1;
            return Double.compare(left.distance, right.distance);
        });
        return entries;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public static class TargetDistance {
        public final DirectLineTarget target;
        public final double distance;

        public TargetDistance(DirectLineTarget target, double distance) {
            this.target = target;
            this.distance = distance;
        }
    }

    public boolean hasTargetAt(double lat, double lon) {
        return store.hasTargetAt(lat, lon);
    }

    public boolean isFull() {
        return store.isFull();
    }

    /**
     * Refreshes the labels of GPX and hub targets from the label provider. Targets whose
     * source no longer resolves are dropped; returns true if any were dropped.
     */
    public boolean updateLabels() {
        if (labelProvider == null) return false;
        if (store.getCount() == 0) return false;

        java.util.ArrayList deadIds = null;
        boolean dirty = false;

        // Iterates a copy of the list, so dead ids are collected and removed after the loop;
        // setLabel still changes the store's own target objects, which is why saveAll persists
        // them.
        for (Object item : store.getTargets()) {
            DirectLineTarget target = (DirectLineTarget) item;
            String newLabel;

            switch (target.getSource()) {
                case GPX_WAYPOINT:
                    newLabel = labelProvider.gpxLabel(target);
                    break;
                case HUB_LOCATION:
                    newLabel = labelProvider.hubLabel(target);
                    break;
                default:
                    continue; // custom target — no source to refresh from
            }

            if (newLabel == null) {
                // Source is gone, so the target is dropped
                if (deadIds == null) deadIds = new java.util.ArrayList(2);
                deadIds.add(target.getId());
                continue;
            }

            if (!newLabel.equals(target.getLabel())) {
                target.setLabel(newLabel);
                dirty = true;
            }
        }

        // removeTargets saves the whole list once, which also persists any labels changed above;
        // returning true makes updateUserLocation redraw regardless of the throttle.
        if (deadIds != null) {
            for (Object o : deadIds) {
                String id = (String) o;
                LineState line = (LineState) renderedLines.remove(id);
                if (line != null) removeLine(line);
            }
            store.removeTargets(deadIds);
            if (map != null) map.updateMap(true);
            return true;
        }

        if (dirty) {
            store.saveAll();
        }
        return false;
    }

    /**
     * Needs both a map and a fix; before the first location update nothing is drawn.
     */
    public final void redrawLines() {
        if (!hasMap || map == null) return;
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return;

        List activeTargets = store.getTargets();

        // Strip lines whose targets are gone
        if (!renderedLines.isEmpty()) {
            java.util.Set aliveIds = new java.util.HashSet();
            for (Object target : activeTargets) aliveIds.add(((DirectLineTarget) target).getId());
            Iterator renderedIt = renderedLines.entrySet().iterator();
            while (renderedIt.hasNext()) {
                Map.Entry entry = (Map.Entry) renderedIt.next();
                if (!aliveIds.contains(entry.getKey())) {
                    removeLine((LineState) entry.getValue());
                    renderedIt.remove();
                }
            }
        }

        // renderOne codes: 2 needs both the redraw callback and updateMap, 1 only updateMap, 0
        // neither.
        boolean requestLayerRedraw = false;
        boolean requestMapRedraw = false;
        Iterator targetIter = activeTargets.iterator();
        while (targetIter.hasNext()) {
            int renderResult = renderOne((DirectLineTarget) targetIter.next());
            if (renderResult == 2) {
                requestLayerRedraw = true;
                requestMapRedraw = true;
            } else if (renderResult == 1) {
                requestMapRedraw = true;
            }
        }

        // Newly created layers also need the redraw callback
        if (requestLayerRedraw && redrawCallback != null) redrawCallback.run();
        if (requestMapRedraw) map.updateMap(true);
    }

    /**
     * Zeroing the timestamp also lets the next updateUserLocation redraw without waiting out the
     * throttle.
     */
    public final void requestRedraw() {
        lastRedrawTime = 0;
        redrawLines();
    }

    /**
     * Layers are removed before the store reloads, while the old ids still match renderedLines.
     */
    public void reloadTargets() {
        removeAllLines();
        store.reload();
        proximityTracker.reset();
        lineWidth = store.getLineWidth();
        lastRedrawTime = 0;
        redrawLines();
        notifyCountChanged();
    }

    /**
     * Layers are removed even if the store does not hold the id; the map refresh and count report
     * happen only when the store actually removed it.
     */
    public void removeTarget(String id) {
        LineState st = (LineState) renderedLines.remove(id);
        if (st != null) removeLine(st);

        if (store.removeTarget(id)) {
            if (map != null) map.updateMap(true);
            notifyCountChanged();
        }
    }

    public void clearTargets() {
        if (store.getCount() == 0) return;
        removeAllLines();
        store.clearAll();
        if (map != null) map.updateMap(true);
        notifyCountChanged();
    }

    public final void removeAllLines() {
        Iterator renderedIt = renderedLines.values().iterator();
        while (renderedIt.hasNext()) {
            removeLine((LineState) renderedIt.next());
        }
        renderedLines.clear();
    }

    /**
     * Matching uses DirectLineTarget.isNear, which allows under 0.00001 degrees on each axis.
     */
    public void removeTargetAt(double lat, double lon) {
        DirectLineTarget nearest = store.findAt(lat, lon);
        if (nearest == null) return;

        removeTarget(nearest.getId());
    }

    /**
     * Layer removal errors are swallowed; the fields are nulled regardless, so renderOne treats
     * this LineState as having no body and builds new layers.
     */
    public final void removeLine(LineState st) {
        if (st == null || map == null) return;
        try {
            if (st.connector != null) map.layers().remove(st.connector);
            if (st.body != null) map.layers().remove(st.body);
            if (st.caption != null) map.layers().remove(st.caption);
        } catch (Exception ignored) {}
        st.connector = null;
        st.body = null;
        st.caption = null;
    }

    /**
     * @return 0 = unchanged, 1 = existing layers updated,
     *         2 = new layers created
     */
    public final int renderOne(DirectLineTarget target) {
        LineState st = (LineState) renderedLines.get(target.getId());

        float[] measured = new float[2];
        // measured[0] is the distance in metres and measured[1] the initial bearing from the user
        // to the target.
        Location.distanceBetween(latitude, longitude, target.getLat(), target.getLon(), measured);
        float dist = measured[0];
        float bearing = measured[1];
        // The upside-down check on the bearing is passed to the caption style and kept to detect
        // when the caption must be restyled.
        boolean flag = DirectLineStyles.isUpsideDown(bearing);
        // Metres are divided by 1000 because UnitUtils.formatDistance takes kilometres.
        String label = UnitUtils.formatDistance(dist / 1000.0);

        // Skips when the user moved under 2 m since the last draw and the text, flip and color all
        // match. Movement is measured from the last drawn position, so slow drift of 1.5 m per
        // update still triggers a redraw by the second update.
        if (st != null && st.body != null) {
            float[] moveDist = new float[1];
            Location.distanceBetween(st.userLat, st.userLon, latitude, longitude, moveDist);
            if (moveDist[0] < 2.0
                    && label.equals(st.distanceText)
                    && flag == st.hasFlag
                    && target.getColor() == st.color) {
                return 0;
            }
        }

        // Line from the user's position to the target
        java.util.ArrayList line = new java.util.ArrayList(2);
        line.add(new GeoPoint(latitude, longitude));
        line.add(new GeoPoint(target.getLat(), target.getLon()));

        boolean layerSetChanged = false;

        // On failure nothing is stored in renderedLines, so the next redraw tries again.
        if (st == null || st.body == null) { // No existing line, create new layers
            st = new LineState();
            try {
                st.connector = new PathLayer(map, DirectLineStyles.lineStyle(lineWidth, lineScale));
                st.body = new PathLayer(map, DirectLineStyles.outlineStyle(
                        target.getColor(), lineWidth, lineScale));
                st.caption = new PathLayer(map, DirectLineStyles.textStyle(
                        appContext, label, flag, lineScale, target.getColor()));
            } catch (Exception e) {
                Log.w(TAG, "renderOne: could not build line for " + target.getId(), e);
                return 0;
            }
            map.layers().add(st.connector);
            map.layers().add(st.body);
            map.layers().add(st.caption);
            renderedLines.put(target.getId(), st);
            layerSetChanged = true;
        } else { // Existing line — only swap in a new caption style when its text or flip changed
            // Connector and body styles are fixed at creation; color changes arrive through
            // setTargetColor, which discards the line so this path rebuilds it.
            if (!label.equals(st.distanceText) || flag != st.hasFlag) {
                st.caption.setStyle(
                        DirectLineStyles.textStyle(appContext, label, flag, lineScale, target.getColor()));
            }
        }

        // Points are reset on every render because the user end of the line follows the latest
        // fix.
        st.connector.setPoints(line);
        st.body.setPoints(line);
        st.caption.setPoints(line);

        // Recorded for the skip check at the start of the next render.
        st.userLat = latitude;
        st.userLon = longitude;
        st.distanceText = label;
        st.hasFlag = flag;
        st.color = target.getColor();

        return layerSetChanged ? 2 : 1;
    }

    /**
     * Removing the line forces renderOne to create layers with the new color.
     */
    public void setTargetColor(String id, int color) {
        DirectLineTarget t = store.findById(id);
        if (t != null && t.getColor() != color) {
            store.setTargetColor(id, color);

            LineState st = (LineState) renderedLines.remove(id);
            if (st != null) removeLine(st);

            lastRedrawTime = 0;
            requestRedraw();
            notifyCountChanged();
        }
    }

    /**
     * The fix is stored even with no targets, so a target added later can be drawn right away.
     */
    public void updateUserLocation(double newLatitude, double newLongitude) {
        latitude = newLatitude;
        longitude = newLongitude;

        // With no targets, proximity dispatch is skipped too, so tracker state is not updated.
        if (store.getCount() == 0) return;

        boolean labelChanged = updateLabels();
        dispatchProximity();

        long now = SystemClock.uptimeMillis();
        // Throttled on uptime: after a redraw at 10000 ms, an update at 10400 is skipped (400 <
        // 750) and one at 10800 redraws (800 >= 750).
        if (labelChanged || (now - lastRedrawTime) >= 750) {
            lastRedrawTime = now;
            redrawLines();
            notifyCountChanged();
        }
    }

    public final void notifyCountChanged() {
        if (countListener != null) countListener.onCountChanged(store.getCount());
    }

    /**
     * Targets in the store are kept; layers are removed before map is nulled because removeLine
     * needs the map.
     */
    public void reset() {
        removeAllLines();
        map = null;
        hasMap = false;
        countListener = null;
        proximityListener = null;
        labelProvider = null;
    }

}
