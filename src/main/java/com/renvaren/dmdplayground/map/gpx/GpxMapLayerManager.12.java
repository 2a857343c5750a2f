package com.renvaren.dmdplayground.map.gpx;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.marker.LabelPlacer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.ViewController;
import org.oscim.map.Viewport;

/**
 * Manages the map layers of loaded GpxFile objects.
 */
public class GpxMapLayerManager {
    /* Map-scale thresholds (km) beyond which waypoint labels are hidden; indexed by
     * waypointLabelHideIdx. */
    public static final int[] WAYPOINT_LABEL_HIDE_DISTANCES_KM =
            new int[]{1, 2, 3, 5, 8, 10, 15, 20, 30, 50, 100};

    /* Map-scale thresholds (km) beyond which auto POI markers are hidden; indexed by
     * autoPoiHideIdx. */
    public static final int[] AUTO_POI_HIDE_DISTANCES_KM =
            new int[]{2, 5, 10};

    /**
     * Posted label passes, settle runs and background build results all apply on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;
    private ExecutorService gpxBuildExecutor;
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    /* Waypoint marker layer per file id, tracked separately so it can be rebuilt on its own. */
    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();
    private final Map<String, WaypointClusterState> waypointClustersByFile = new HashMap<>();
    private final Map<String, DistancePinState> distancePinsByFile = new HashMap<>();

    private static final class TooltipLayout {
        String label;
        int w, h;
        int border;
        float cornerR;
        int pillW, pillH;
        int pointerHalfW, pointerH;
        int padH, padV;
        android.graphics.Paint.FontMetrics fm;
    }

    /** Screen-space bounding boxes of pins for label packing, kept in parallel float arrays. */
    private static final class PinBoxes {
        int count;
        float[] rects = new float[256];   // 4 floats per pin: l,t,r,b
        float[] anchorX = new float[64];

        int add(float ax, float l, float t, float r, float btm) {
            // rects holds 4 floats per pin, so it must stay four times the length of anchorX. Both
            // grow together when anchorX is full: 64 pins and 256 floats become 128 pins and 512
            // floats.
            if (count == anchorX.length) {
                anchorX = java.util.Arrays.copyOf(anchorX, count * 2);
                rects = java.util.Arrays.copyOf(rects, count * 8);
            }
            anchorX[count] = ax;
            int o = count * 4;
            rects[o] = l;
            rects[o + 1] = t;
            rects[o + 2] = r;
            rects[o + 3] = btm;
            return count++;
        }
    }

    /** One hub location marker with its bare symbol, pin bitmap and label name. */
    private static final class HubLabelEntry {
        final org.oscim.layers.marker.MarkerItem item;
        final org.oscim.layers.marker.MarkerSymbol bare;
        final String pinKey;
        final Bitmap pin;
        final String name;
        HubLabelEntry(org.oscim.layers.marker.MarkerItem item, org.oscim.layers.marker.MarkerSymbol bare,
                String pinKey, Bitmap pin, String name) {
            this.item = item;
            this.bare = bare;
            this.pinKey = pinKey;
            this.pin = pin;
            this.name = name;
        }
    }

    private static List<org.oscim.layers.marker.MarkerItem> hubEntryItems(List<HubLabelEntry> src) {
        List<org.oscim.layers.marker.MarkerItem> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.item);
        return out;
    }
    private static List<org.oscim.layers.marker.MarkerSymbol> hubEntryBare(List<HubLabelEntry> src) {
        List<org.oscim.layers.marker.MarkerSymbol> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.bare);
        return out;
    }
    private static List<String> hubEntryNames(List<HubLabelEntry> src) {
        List<String> out = new ArrayList<>(src.size());
        for (HubLabelEntry entry : src) out.add(entry.name);
        return out;
    }

    /* Label sets of the waypoint files, in insertion order. */
    private final Map<String, WaypointLabelSet> waypointLabelsByFile = new LinkedHashMap<>();
    private HubLabelSet hubLabels;
    private org.oscim.layers.marker.ItemizedLayer hubLocationMarkerLayer;
    private org.oscim.layers.marker.ItemizedLayer autoPoiMarkerLayer;
    private boolean suppressMapUpdate = false;

    /* Camera state at the last near-view label pass; labelPassX is NaN until the first pass. */
    private volatile boolean labelPassPending;
    private volatile double labelPassX = Double.NaN;
    private volatile double labelPassY;
    private volatile double labelPassScale;
    private volatile float labelPassBearing;
    private volatile float labelPassTilt;
    private final Runnable labelPassRunnable = this::refreshLabelsNearView;
    private final Runnable zoomLabelSettleRunnable = this::settleWaypointLabelZoom;
    private volatile double lastInteractionScale = -1.0;
    private org.oscim.map.Map.UpdateListener waypointLabelZoomListener;

    private boolean showWaypointLabels = false;
    /** Index into WAYPOINT_LABEL_HIDE_DISTANCES_KM. */
    private int waypointLabelHideIdx = 3;
    /** Index into AUTO_POI_HIDE_DISTANCES_KM. */
    private int autoPoiHideIdx = 0;
    private boolean autoPoiMarkersHiddenByZoom = false;
    /** Whether the current map scale hides waypoint labels. */
    private volatile boolean waypointLabelsHiddenByZoom = false;

    private boolean hasNearViewLabels() {
        return !waypointLabelsByFile.isEmpty() || hubLabels != null;
    }

    /**
     * This compares by identity, so a set that has been replaced by a newer one for the same file
     * does not count as current.
     */
    private boolean isCurrentLabelSet(NearViewLabels set) {
        if (set == hubLabels) return true;
        return set instanceof WaypointLabelSet
                && waypointLabelsByFile.get(((WaypointLabelSet) set).fileId) == set;
    }

    /** Mercator box {xmin, ymin, xmax, ymax} of the view extended by half the larger screen side,
     *  or null when the map has no size or the box is not valid yet. */
    private double[] nearViewBox(MapPosition pos) {
        if (vtmMap == null) return null;
        int width = vtmMap.getWidth();
        int height = vtmMap.getHeight();
        if (width <= 0 || height <= 0) return null;
        // The margin is half the larger screen side in pixels, for example 960 on a 1080x1920 map.
        Box bBox = vtmMap.viewport().getBBox(null, (int) Math.round(Math.max(width, height) * 0.5));
        // Any NaN coordinate makes the sum NaN, so one check covers all four.
        if (Double.isNaN(bBox.xmin + bBox.xmax + bBox.ymin + bBox.ymax)) return null;
        return new double[]{bBox.xmin, bBox.ymin, bBox.xmax, bBox.ymax};
    }

    /** Records the current camera as the last label pass position and returns its near-view box. */
    private double[] labelPassBox() {
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        labelPassY = pos.y;
        labelPassScale = pos.scale;
        labelPassBearing = pos.bearing;
        labelPassTilt = pos.tilt;
        // labelPassX is written last because NaN in it means no pass has run yet.
        // maybeQueueLabelPass reads it first, so a non-NaN value guarantees that the other
        // volatile fields already hold this pass's camera.
        labelPassX = pos.x;
        return nearViewBox(pos);
    }

    private void refreshLabelsNearView() {
        // The flag is cleared before the pass so that a move during this pass can queue another
        // one.
        labelPassPending = false;
        if (vtmMap != null && hasNearViewLabels() && placeLabels(labelPassBox()) && !suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    private void queueLabelPass() {
        if (labelPassPending || !hasNearViewLabels() || vtmMap == null) return;
        labelPassPending = true;
        // The 200 ms delay merges bursts of requests into one pass. While a pass is pending,
        // further requests are ignored.
        mainHandler.postDelayed(labelPassRunnable, 200L);
    }

    /** Adds the screen boxes of a layer's bitmap pins inside the given Mercator box. For pins of
     *  the label set, the box index is stored in pinOfLabel at the label's index. */
    private static void addPinBoxes(PinBoxes boxes, ItemizedLayer layer, NearViewLabels set, int[] pinOfLabel,
            double[] box, Viewport viewport, Point point) {
        if (!layer.isEnabled()) return;
        List<MarkerInterface> markers;
        // The item list is copied while holding the layer's lock so that iteration works on a
        // snapshot.
        synchronized (layer) {
            markers = new ArrayList<>(layer.getItemList());
        }
        for (MarkerInterface marker : markers) {
            if (!(marker instanceof MarkerItem)) continue;
            MarkerItem item = (MarkerItem) marker;
            // Labelled items are measured with their cached Mercator position and bare symbol, so
            // the obstacle box is the pin alone, not the pin plus its current label.
            Integer labelIdx = set != null ? set.indexOf.get(item) : null;
            double x;
            double y;
            MarkerSymbol symbol;
            if (labelIdx != null) {
                x = set.xs[labelIdx];
                y = set.ys[labelIdx];
                symbol = set.bare[labelIdx];
            } else {
                GeoPoint geoPoint = item.getPoint();
                x = MercatorProjection.longitudeToX(geoPoint.getLongitude());
                y = MercatorProjection.latitudeToY(geoPoint.getLatitude());
                symbol = item.getMarker();
            }
            if (x < box[0] || x > box[2] || y < box[1] || y > box[3]
                    || symbol == null || !symbol.isBitmap()) continue;
            viewport.toScreenPoint(x, y, false, point);
            float w = symbol.getBitmap().getWidth();
            float h = symbol.getBitmap().getHeight();
            // The hotspot is a fraction of the bitmap size. For a 40x60 pin with hotspot (0.5, 1)
            // at screen (100, 200), the box is left 80, top 140, right 120, bottom 200.
            float left = (float) point.x - symbol.getHotspot().x * w;
            float top = (float) point.y - symbol.getHotspot().y * h;
            int pin = boxes.add((float) point.x, left, top, left + w, top + h);
            if (labelIdx != null) {
                pinOfLabel[labelIdx] = pin;
            }
        }
    }

    /** Chooses which labels of all label sets fit above their pins without overlapping pins or
     *  each other (priority labels first) and applies the result. Returns whether any marker changed. */
    private boolean placeLabels(double[] box) {
        List<NearViewLabels> sets = new ArrayList<>(waypointLabelsByFile.values());
        HubLabelSet hubLabels = this.hubLabels;
        if (hubLabels != null) sets.add(hubLabels);
        if (sets.isEmpty() || vtmMap == null) return false;
        int setCount = sets.size();
        int[][] pinOfLabel = new int[setCount][];
        for (int s = 0; s < setCount; s++) {
            // A value of -1 means the label's pin is outside the near-view box or not a bitmap.
            // Only labels whose pin got a box become candidates.
            pinOfLabel[s] = new int[sets.get(s).items.length];
            Arrays.fill(pinOfLabel[s], -1);
        }
        PinBoxes boxes = new PinBoxes();
        // With a null box no pins are collected, so there are no candidates and every label
        // reverts to its bare symbol.
        if (box != null) {
            ViewController viewport = vtmMap.viewport();
            Point point = new Point();
            for (Map.Entry<String, Layer> entry : waypointMarkerLayerByFile.entrySet()) {
                if (!(entry.getValue() instanceof ItemizedLayer)) continue;
                WaypointLabelSet set = waypointLabelsByFile.get(entry.getKey());
                addPinBoxes(boxes, (ItemizedLayer) entry.getValue(), set,
                        set != null ? pinOfLabel[sets.indexOf(set)] : null, box, viewport, point);
            }
            ItemizedLayer hubLayer = this.hubLocationMarkerLayer;
            if (hubLayer != null) {
                HubLabelSet currentHub = this.hubLabels;
                addPinBoxes(boxes, hubLayer, currentHub,
                        currentHub != null ? pinOfLabel[setCount - 1] : null, box, viewport, point);
            }
            // Distance pins and auto POI markers are obstacles only: labels must avoid them, but
            // they get no labels themselves.
            for (DistancePinState state : distancePinsByFile.values()) {
                addPinBoxes(boxes, state.layer, null, null, box, viewport, point);
            }
            ItemizedLayer autoPoiLayer = this.autoPoiMarkerLayer;
            if (autoPoiLayer != null) {
                addPinBoxes(boxes, autoPoiLayer, null, null, box, viewport, point);
            }
        }
        int candidateCount = 0;
        for (int[] pins : pinOfLabel) {
            for (int pin : pins) {
                if (pin >= 0) candidateCount++;
            }
        }
        int[] candidateSet = new int[candidateCount];
        int[] candidateLabel = new int[candidateCount];
        int c = 0;
        for (int s = 0; s < setCount; s++) {
            for (int l = 0; l < pinOfLabel[s].length; l++) {
                if (pinOfLabel[s][l] >= 0) {
                    candidateSet[c] = s;
                    candidateLabel[c] = l;
                    c++;
                }
            }
        }
        Integer[] order = new Integer[candidateCount];
        for (int k = 0; k < candidateCount; k++) order[k] = k;
        // Priority labels sort first, because !priority is false for them. Arrays.sort on objects
        // is stable, so within each group the order stays set order, then label index. Earlier
        // ranks get placed first.
        Arrays.sort(order, (a, b) -> Boolean.compare(
                !sets.get(candidateSet[a]).priority[candidateLabel[a]],
                !sets.get(candidateSet[b]).priority[candidateLabel[b]]));
        android.graphics.Paint[] paints = new android.graphics.Paint[setCount];
        for (NearViewLabels set : sets) {
            int sizePercent = set.labelSizePercent();
            // A changed label size percent invalidates every measured width and height. Zero marks
            // a label as unmeasured.
            if (set.measuredAt != sizePercent) {
                Arrays.fill(set.tipW, 0);
                Arrays.fill(set.tipH, 0);
                set.measuredAt = sizePercent;
            }
        }
        // gap is whole pixels, while halfGap is not rounded. At dpiScaled 2.625, gap is 5 and
        // halfGap is 2.625.
        float gap = Math.round(dpiScaled * 2.0F);
        float halfGap = dpiScaled * 2.0F / 2.0F;
        float[] labelRects = new float[candidateCount * 4];
        int[] anchorPin = new int[candidateCount];
        for (int rank = 0; rank < candidateCount; rank++) {
            int s = candidateSet[order[rank]];
            int l = candidateLabel[order[rank]];
            NearViewLabels set = sets.get(s);
            if (set.tipW[l] == 0) {
                // One paint is created per set per pass, and only if some label in that set needs
                // measuring.
                if (paints[s] == null) paints[s] = tooltipTextPaint(set.measuredAt);
                TooltipLayout layout = layoutTooltip(set.names[l], paints[s], set.measuredAt);
                set.tipW[l] = layout.w;
                set.tipH[l] = layout.h;
            }
            int pin = pinOfLabel[s][l];
            float anchorX = boxes.anchorX[pin];
            // The label's bottom sits gap pixels above the top of its pin box.
            float labelBottom = boxes.rects[pin * 4 + 1] - gap;
            int o = rank * 4;
            // Each side is padded by halfGap, so two touching padded rects keep a full 2 dp gap
            // between the labels.
            labelRects[o] = anchorX - set.tipW[l] / 2.0F - halfGap;
            labelRects[o + 1] = labelBottom - set.tipH[l] - halfGap;
            labelRects[o + 2] = anchorX + set.tipW[l] / 2.0F + halfGap;
            labelRects[o + 3] = labelBottom + halfGap;
            anchorPin[rank] = pin;
        }
        boolean[] placed = LabelPlacer.place(boxes.rects, boxes.count, labelRects, candidateCount, anchorPin,
                dpiScaled * 48.0F);
        boolean changed = false;
        for (int s = 0; s < setCount; s++) {
            boolean[] show = new boolean[sets.get(s).items.length];
            for (int rank = 0; rank < candidateCount; rank++) {
                if (placed[rank] && candidateSet[order[rank]] == s) {
                    show[candidateLabel[order[rank]]] = true;
                }
            }
            changed |= applyLabels(sets.get(s), show);
        }
        return changed;
    }

    /** Swaps markers between bare and labelled symbols; labels not cached yet (at most 150 per
     *  pass) are built in the background. Returns whether any marker changed. */
    private boolean applyLabels(NearViewLabels set, boolean[] place) {
        // wanted is rebuilt on every pass. A background build applies only labels that are still
        // wanted when it finishes.
        set.wanted.clear();
        int[] need = null;
        int nNeed = 0;
        boolean ch = false;
        for (int i = 0; i < set.items.length; i++) {
            org.oscim.layers.marker.MarkerItem item = set.items[i];
            if (!place[i]) {
                if (set.labelled.remove(item)) {
                    item.setMarker(set.bare[i]);
                    ch = true;
                }
            } else {
                set.wanted.add(item);
                if (!set.labelled.contains(item)) {
                    org.oscim.layers.marker.MarkerSymbol cached = set.cachedLabel(i);
                    if (cached == null) {
                        // At most 150 missing labels are requested per pass. The rest stay bare
                        // until a later pass asks for them again.
                        if (nNeed < 150) {
                            if (need == null) need = new int[Math.min(set.items.length, 150)];
                            need[nNeed++] = i;
                        }
                    } else {
                        item.setMarker(cached);
                        set.labelled.add(item);
                        ch = true;
                    }
                }
            }
        }
        if (ch) set.layer.update();
        if (nNeed > 0) scheduleLabelBuild(set, Arrays.copyOf(need, nNeed));
        return ch;
    }

    private void scheduleLabelBuild(NearViewLabels set, int[] need) {
        final org.oscim.layers.marker.MarkerSymbol[] built = new org.oscim.layers.marker.MarkerSymbol[need.length];
        gpxBuildExecutor().execute(() -> {
            try {
                for (int i = 0; i < need.length; i++) built[i] = set.buildLabel(need[i]);
            } catch (Throwable t) {
                android.util.Log.w("GpxMapLayers", "Name label rasterisation failed (pins stay unlabeled): " + t.getMessage());
                return;
            }
            mainHandler.post(() -> {
                // The set may have been replaced or removed while its labels were built. Results
                // for a stale set are dropped.
                if (vtmMap == null || !isCurrentLabelSet(set)) return;
                boolean changed = false;
                for (int i = 0; i < need.length; i++) {
                    org.oscim.layers.marker.MarkerItem item = set.items[need[i]];
                    // An item is skipped if its build failed, it is no longer wanted, or a label
                    // was already applied from the cache in the meantime.
                    if (built[i] == null || !set.wanted.contains(item) || set.labelled.contains(item)) continue;
                    item.setMarker(built[i]);
                    set.labelled.add(item);
                    changed = true;
                }
                if (!changed) return;
                set.layer.update();
                if (!suppressMapUpdate) {
                    vtmMap.updateMap(true);
                }
            });
        });
    }

    /** Queues a label pass when no pass ran yet or the camera moved, zoomed, rotated or tilted
     *  noticeably since the last one. */
    private void maybeQueueLabelPass(MapPosition pos) {
        if (labelPassPending || !hasNearViewLabels() || vtmMap == null) return;
        double labelX = labelPassX;
        if (!Double.isNaN(labelX)) {
            // Positions are in Mercator units of 0 to 1, and Tile.SIZE * scale is the world width
            // in pixels, so drift is measured in screen pixels.
            double pixels = Tile.SIZE * pos.scale;
            double driftX = Math.abs(pos.x - labelX) * pixels;
            double driftY = Math.abs(pos.y - labelPassY) * pixels;
            // A stored scale of zero forces a ratio of 2.0, which counts as moved.
            double scaleRatio = labelPassScale > 0.0 ? pos.scale / labelPassScale : 2.0;
            // This is the shortest angle between the bearings. For 350 and 5 degrees the raw
            // difference is 345, which becomes 15.
            float bearingDelta = Math.abs(pos.bearing - labelPassBearing) % 360f;
            bearingDelta = Math.min(bearingDelta, 360f - bearingDelta);
            // A pass is due after a pan of more than a quarter of the screen (270 px on a 1080 px
            // wide map), a zoom of more than 10%, or a rotation or tilt of more than 10 degrees.
            boolean moved = driftX > vtmMap.getWidth() * 0.25
                    || driftY > vtmMap.getHeight() * 0.25
                    || scaleRatio > 1.1
                    || scaleRatio < 1.0 / 1.1
                    || bearingDelta > 10f
                    || Math.abs(pos.tilt - labelPassTilt) > 10f;
            if (!moved) return;
        }
        // This is also reached when labelPassX is NaN, so the first pass is always queued.
        labelPassPending = true;
        mainHandler.postDelayed(labelPassRunnable, 200L);
    }

    /** Rebuilds the waypoint marker layer of a loaded file. */
    public void refreshFileWaypointMarkers(GpxFile gpxFile) {
        if (gpxFile == null || vtmMap == null) return;
        List<Layer> layers = fileLayers.get(gpxFile.getId());
        if (layers == null) return;
        // The old layer is removed from the map and from the file's list, so a rebuild never
        // leaves two waypoint layers.
        Layer existing = waypointMarkerLayerByFile.remove(gpxFile.getId());
        if (existing != null) {
            existing.setEnabled(false);
            vtmMap.layers().remove(existing);
            layers.remove(existing);
        }
        // A file without waypoints ends up with no waypoint layer.
        if (!gpxFile.getWaypoints().isEmpty()) {
            addWaypointLayers(gpxFile, layers);
        }
        requestLayerReorder();
        if (!suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }

    /** Binds a map listener that forwards every map event to onMapInteraction(). */
    private void registerWaypointLabelZoomListener() {
        // The listener is bound only once. Repeated calls do nothing.
        if (vtmMap == null || waypointLabelZoomListener != null) return;
        waypointLabelZoomListener = new org.oscim.map.Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition pos) {
                onMapInteraction();
            }
        };
        vtmMap.events.bind(waypointLabelZoomListener);
    }

    /** Queues a label pass if needed and, when the scale changed, restarts the 250 ms zoom settle. */
    public void onMapInteraction() {
        // When no labels, clusters, distance pins or zoom hiding are active, nothing depends on
        // map movement.
        if (vtmMap == null
                || (!showWaypointLabels && !isAutoPoiZoomHideActive()
                && waypointClustersByFile.isEmpty() && distancePinsByFile.isEmpty()
                && hubLabels == null)) return;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        maybeQueueLabelPass(pos);
        double scale = pos.scale;
        // Scale changes within 0.01% (0.1 at scale 1000) count as no zoom and do not restart the
        // settle timer.
        if (lastInteractionScale > 0
                && Math.abs(scale - lastInteractionScale) <= lastInteractionScale * 0.0001) return;
        lastInteractionScale = scale;
        // Removing the callback before posting debounces the settle, so it runs 250 ms after the
        // last scale change.
        mainHandler.removeCallbacks(zoomLabelSettleRunnable);
        mainHandler.postDelayed(zoomLabelSettleRunnable, 250L);
    }

    private void settleWaypointLabelZoom() {
        if (vtmMap == null) return;
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        if (showWaypointLabels) {
            boolean before = waypointLabelsHiddenByZoom;
            evaluateWaypointLabelZoom(pos);
            if (waypointLabelsHiddenByZoom != before) applyWaypointLabelZoomVisibility();
        }
        if (isAutoPoiZoomHideActive()) {
            boolean before = autoPoiMarkersHiddenByZoom;
            evaluateAutoPoiZoom(pos);
            if (autoPoiMarkersHiddenByZoom != before) applyAutoPoiZoomVisibility();
        }
        applyZoomDependentMarkers(pos);
        // This runs the label pass directly instead of queueing it, so labels match the settled
        // zoom at once.
        refreshLabelsNearView();
    }

    private void evaluateAutoPoiZoom(MapPosition pos) {
        if (pos == null || vtmMap == null) return;
        if (!isAutoPoiZoomHideActive()) {
            autoPoiMarkersHiddenByZoom = false;
            return;
        }
        double groundResolution = org.oscim.core.MercatorProjection.groundResolution(pos);
        // With no valid resolution, the previous hidden state is kept.
        if (groundResolution <= 0) return;
        // Hide when 110 scaled pixels span more than the configured distance.
        double spanMeters = groundResolution * (org.oscim.backend.CanvasAdapter.getScale() * 110.0F);
        int idx = clampAutoPoiHideIdx(autoPoiHideIdx);
        // The hide threshold is the configured distance. At index 1 (5 km), a resolution of 20
        // m/px and scale 2 gives 20 * 220 = 4400 m, so markers stay shown.
        autoPoiMarkersHiddenByZoom = spanMeters
                > AUTO_POI_HIDE_DISTANCES_KM[Math.min(idx,
                AUTO_POI_HIDE_DISTANCES_KM.length - 1)] * 1000.0;
    }

    private void applyAutoPoiZoomVisibility() {
        if (vtmMap == null || autoPoiMarkerLayer == null) return;
        boolean shouldEnable = !autoPoiMarkersHiddenByZoom;
        // Returning early when nothing changes avoids a needless map redraw.
        if (autoPoiMarkerLayer.isEnabled() == shouldEnable) return;
        autoPoiMarkerLayer.setEnabled(shouldEnable);
        vtmMap.updateMap(true);
    }

    private void evaluateWaypointLabelZoom(MapPosition pos) {
        if (pos == null || vtmMap == null) return;
        double groundResolution = org.oscim.core.MercatorProjection.groundResolution(pos);
        if (groundResolution <= 0) return;
        // Hide when 110 scaled pixels span more than the configured distance.
        double spanMeters = groundResolution * (org.oscim.backend.CanvasAdapter.getScale() * 110.0F);
        int idx = clampHideIdx(waypointLabelHideIdx);
        waypointLabelsHiddenByZoom = spanMeters
                > WAYPOINT_LABEL_HIDE_DISTANCES_KM[idx] * 1000.0;
    }

}
