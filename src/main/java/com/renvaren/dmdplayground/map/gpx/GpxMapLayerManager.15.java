package com.renvaren.dmdplayground.map.gpx;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.map.views.InstructionIconGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * Produces map layers from loaded GPX files for rendering on the map.
 */
public class GpxMapLayerManager {

    // Per-track color palette
    private static final int[] TRACK_COLORS = {
            0xFF00B4FF, 0xFFFF5722, 0xFF4CAF50, 0xFFFF9800,
            0xFF9C27B0, 0xFFE91E63, 0xFF00BCD4, 0xFFFFEB3B
    };

    // Overlap segment colors (arm A / slot 0 red, arm B / slot 1 blue)
    private static final int[] OVERLAP_SLOT_COLORS = {
            0xFFFF1744,  // red-pink  (outer / slot 0)
            0xFF2979FF   // blue      (inner / slot 1)
    };

    private final org.oscim.map.Map vtmMap;

    private final float dpiScaled;

    // Whether intersection overlays are shown
    private boolean showOverlapArrows = false;

    // ── Instruction markers (turn-by-turn) ──
    private ItemizedLayer instructionMarkerLayer;
    /**
     * Keyed by Bitmap instance; bounded by instructionSymbol.
     */
    private final Map<Bitmap, MarkerSymbol> instructionSymbols;
    private int instructionMarkerSize;

    // ── Background work handoff ──
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Background tasks capture this value and drop their result once it differs, so stale work
     * never reaches the map.
     */
    private volatile int renderGeneration = 0;

    /** Holds a raw track geometry for background processing (no Layer objects). */
    private static final class RawTrackGeometry {
        final String fileId, trackId;
        final List<GpxPoint> pts;
        final boolean reversed;
        final int color;

        RawTrackGeometry(String fileId, String trackId, List<GpxPoint> pts,
                        boolean reversed, int color) {
            this.fileId = fileId; this.trackId = trackId; this.pts = pts;
            this.reversed = reversed; this.color = color;
        }
    }

    /** Holds the two companion markers for an intersection point. */
    private static class OverlapMarkerPair {
        final OverlapMarkerCandidate outside, inside;
        OverlapMarkerPair(OverlapMarkerCandidate o, OverlapMarkerCandidate i) {
            this.outside = o; this.inside = i;
        }
    }

    private static class OverlapMarkerCandidate {
        final GeoPoint position;
        final int colorSlot;
        /**
         * Multiple of 5 in 0..355.
         */
        final int quantizedBearing;
        final String label;
        OverlapMarkerCandidate(GeoPoint p, int s, int b, String l) {
            this.position = p; this.colorSlot = s; this.quantizedBearing = b; this.label = l;
        }
    }

    /**
     * Detect self- and cross-intersections of all visible tracks in the background
     * and rebuild the intersection overlays on the main thread.
     */
    public void recalculateOverlapArrows(List<GpxFile> files) {
        // Old overlays are removed first, so turning the feature off or passing no files leaves
        // none behind.
        removeOverlapLayers();

        if (!showOverlapArrows || files == null || files.isEmpty()) return;

        // Collect raw geometry (lightweight — no Layer objects)
        List<RawTrackGeometry> rawGeoms = new ArrayList<>();
        for (GpxFile file : files) {
            if (!file.isVisible()) continue;
            collectRawTrackGeometries(file, rawGeoms);
        }
        if (rawGeoms.isEmpty()) return;

        // Captured before dispatch; every later check compares against this snapshot.
        final int gen = renderGeneration;
        SurfaceDataExtractor.execute(() -> {
            try {
                if (gen != renderGeneration) return;

                // Convert raw points to GeoPoints (background thread)
                List<OverlapDetector.TrackGeometry> geometries = new ArrayList<>(rawGeoms.size());
                for (RawTrackGeometry raw : rawGeoms) {
                    if (gen != renderGeneration) return;
                    List<GeoPoint> pts = pointsToGeoPoints(raw.pts);
                    // Reversal happens before bearings are computed from point order, so marker
                    // arrows follow the reversed direction.
                    if (raw.reversed) Collections.reverse(pts);
                    geometries.add(new OverlapDetector.TrackGeometry(
                            raw.fileId, raw.trackId, pts, raw.color));
                }
                if (geometries.isEmpty()) return;

                // Self-intersections
                List<OverlapDetector.IntersectionPoint> intersections = new ArrayList<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    if (gen != renderGeneration) return;
                    intersections.addAll(OverlapDetector.detectSelfIntersections(g, 25.0, 200.0));
                }

                // Cross-intersections (per-file)
                Map<String, List<OverlapDetector.TrackGeometry>> byFile = new HashMap<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    // Grouping by file means cross-intersections are only searched between tracks
                    // and routes of the same file, never across files.
                    byFile.computeIfAbsent(g.fileId, k -> new ArrayList<>()).add(g);
                }
                for (List<OverlapDetector.TrackGeometry> fg : byFile.values()) {
                    // A file with a single geometry has nothing to cross; its self-intersections
                    // were already collected.
                    if (fg.size() >= 2) {
                        if (gen != renderGeneration) return;
                        intersections.addAll(OverlapDetector.detectCrossIntersections(fg, 30.0));
                    }
                }

                if (intersections.isEmpty()) return;

                // Build TrackGeometry lookup for the draw phase
                Map<String, OverlapDetector.TrackGeometry> geomLookup = new HashMap<>();
                for (OverlapDetector.TrackGeometry g : geometries) {
                    // The key format fileId:trackId must match the lookups in
                    // buildIntersectionLayers, or arms are silently skipped.
                    geomLookup.put(g.fileId + ":" + g.trackId, g);
                }

                // Layers and the map are only touched on the main thread.
                mainHandler.post(() -> {
                    // Checked again on the main thread because the value can change between
                    // posting and running.
                    if (gen != renderGeneration) return;
                    buildIntersectionLayers(intersections, geomLookup);
                });

            } catch (Exception e) {
                // Any failure is logged and swallowed; the map then keeps no overlays, since they
                // were removed up front.
                Log.w("GpxMapLayers", "Overlap detection error: " + e.getMessage());
            }
        });
    }

    /**
     * Collect lightweight raw track geometry (no Layer objects or GeoPoint conversion).
     * Called on main thread before dispatching to background.
     */
    private void collectRawTrackGeometries(GpxFile file, List<RawTrackGeometry> out) {
        int defaultColor = TRACK_COLORS[0];

        int i = 0;
        for (GpxTrack track : file.getTracks()) {
            // The index advances for hidden tracks too, so a track's id stays tied to its position
            // in the file.
            if (!track.isVisible()) { i++; continue; }
            int color = defaultColor;
            // A user-chosen color overrides the file color; both fall back to the first palette
            // entry.
            if (track.getUserColor() != null && !track.getUserColor().isEmpty()) {
                color = GpxColorUtils.getColorInt(track.getUserColor(), defaultColor);
            } else if (track.getColor() != null && !track.getColor().isEmpty()) {
                color = GpxColorUtils.getColorInt(track.getColor(), defaultColor);
            }

            int sIdx = 0;
            for (List<GpxPoint> seg : track.getSegments()) {
                // Segments under 2 points are skipped but still consume an index, keeping t:i:s
                // ids stable.
                if (seg.size() < 2) { sIdx++; continue; }
                // One geometry per segment. The list is copied so the background pass does not
                // iterate the track's own list.
                out.add(new RawTrackGeometry(file.getId(), "t:" + i + ":" + sIdx,
                        new ArrayList<>(seg), track.isReversed(), color));
                sIdx++;
            }
            i++;
        }

        int routeIdx = 0;
        for (GpxRoute route : file.getRoutes()) {
            if (!route.isVisible()) { routeIdx++; continue; }
            // Routes use 0xFFFF9800 when no color is set, independent of the track default.
            int routeColor = route.getColor() != null && !route.getColor().isEmpty()
                    ? GpxColorUtils.getColorInt(route.getColor(), 0xFFFF9800)
                    : 0xFFFF9800;

            List<GpxPoint> rPoints;
            // A calculated route replaces the raw route points when present.
            if (route.hasCalculatedRoute()) {
                rPoints = route.getCalculatedPoints();
            } else {
                rPoints = route.getPoints();
            }
            if (rPoints != null && rPoints.size() >= 2) {
                // Routes are never reversed here and get ids r:index.
                out.add(new RawTrackGeometry(file.getId(), "r:" + routeIdx,
                        new ArrayList<>(rPoints), false, routeColor));
            }
            routeIdx++;
        }
    }

    /**
     * Build intersection overlay layers from pre-computed intersection points.
     * Each overlapping arm is drawn with a perpendicular offset as a dark casing
     * plus a slot color (red for arm A, blue for arm B), with arrow markers at its ends.
     */
    private void buildIntersectionLayers(List<OverlapDetector.IntersectionPoint> intersections,
                                          Map<String, OverlapDetector.TrackGeometry> geomMap) {
        if (intersections == null || intersections.isEmpty()) return;

        // Collect marker candidates (before dedup)
        List<OverlapMarkerPair> markerPairs = new ArrayList<>();

        // Two layers: dark casing first, then color on top
        DmdVectorLayer redLayer = new DmdVectorLayer(vtmMap);
        DmdVectorLayer blueLayer = new DmdVectorLayer(vtmMap);

        int segmentCount = 0;

        for (OverlapDetector.IntersectionPoint ip : intersections) {
            // Arm A segment
            OverlapDetector.TrackGeometry geomA = geomMap.get(ip.armAFileId + ":" + ip.armATrackId);
            if (geomA != null) {
                List<GeoPoint> pts = geomA.points;
                int color = OVERLAP_SLOT_COLORS[0]; // always red
                List<GeoPoint> seg = new ArrayList<>();
                // The segment stops at the list end even if the end index runs past it.
                for (int k = ip.armAStartIdx; k <= ip.armAEndIdx && k < pts.size(); k++) {
                    seg.add(pts.get(k));
                }

                // An arm with fewer than 2 points draws no line but still gets its markers.
                if (seg.size() >= 2) {
                    addOffsetOverlapSegment(redLayer, blueLayer, seg, color, 4.0);
                    segmentCount++;
                }

                // Arm A markers: both endpoints
                List<GeoPoint> startEnd = Arrays.asList(pts.get(ip.armAStartIdx), pts.get(ip.armAEndIdx));
                // Markers sit 18 m to the side, farther out than the 4 m line offset, so they do
                // not cover it.
                List<GeoPoint> offsetPair = OverlapDetector.computeOffsetPoints(startEnd, 18.0);
                float bearingStart = OverlapDetector.computeBearingAtIndex(pts, ip.armAStartIdx);
                float bearingEnd = OverlapDetector.computeBearingAtIndex(pts, ip.armAEndIdx);
                // The start marker becomes outside and the end marker inside; dedup keys on
                // outside only.
                OverlapMarkerCandidate mA1 = new OverlapMarkerCandidate(offsetPair.get(0), 0, quantizeBearing(bearingStart), "Intersection A");
                OverlapMarkerCandidate mA2 = new OverlapMarkerCandidate(offsetPair.get(1), 0, quantizeBearing(bearingEnd), "Intersection A");
                markerPairs.add(new OverlapMarkerPair(mA1, mA2));
            }

            // Arm B segment
            OverlapDetector.TrackGeometry geomB = geomMap.get(ip.armBFileId + ":" + ip.armBTrackId);
            if (geomB != null) {
                List<GeoPoint> pts = geomB.points;
                int color = OVERLAP_SLOT_COLORS[1]; // always blue
                List<GeoPoint> seg = new ArrayList<>();
                for (int k = ip.armBStartIdx; k <= ip.armBEndIdx && k < pts.size(); k++) {
                    seg.add(pts.get(k));
                }

                if (seg.size() >= 2) {
                    addOffsetOverlapSegment(redLayer, blueLayer, seg, color, 4.0);
                    segmentCount++;
                }

                // Arm B markers: both endpoints
                List<GeoPoint> startEnd = Arrays.asList(pts.get(ip.armBStartIdx), pts.get(ip.armBEndIdx));
                List<GeoPoint> offsetPair = OverlapDetector.computeOffsetPoints(startEnd, 18.0);
                float bearingStart = OverlapDetector.computeBearingAtIndex(pts, ip.armBStartIdx);
                float bearingEnd = OverlapDetector.computeBearingAtIndex(pts, ip.armBEndIdx);
                OverlapMarkerCandidate mB1 = new OverlapMarkerCandidate(offsetPair.get(0), 1, quantizeBearing(bearingStart), "Intersection B");
                OverlapMarkerCandidate mB2 = new OverlapMarkerCandidate(offsetPair.get(1), 1, quantizeBearing(bearingEnd), "Intersection B");
                markerPairs.add(new OverlapMarkerPair(mB1, mB2));
            }
        }

        // Casing layer goes in before color layer so casings draw underneath. Both are skipped
        // when no arm had at least 2 points, but the marker layer below is added anyway.
        if (segmentCount > 0) {
            redLayer.update();
            vtmMap.layers().add(redLayer);
            overlapLayers.add(redLayer);

            blueLayer.update();
            vtmMap.layers().add(blueLayer);
            overlapLayers.add(blueLayer);
        }

        // Deduplicate markers: same slot within 20m
        List<OverlapMarkerPair> dedupPairs = new ArrayList<>();
        for (OverlapMarkerPair pair : markerPairs) {
            boolean tooClose = false;
            for (OverlapMarkerPair existing : dedupPairs) {
                // Only the start marker of each pair is compared, and only within the same slot. A
                // pair whose start lies under 20 m from a kept one is dropped whole, end marker
                // included. For example, two arm-A starts 15 m apart keep only the first pair.
                if (pair.outside.colorSlot == existing.outside.colorSlot) {
                    double d = OverlapDetector.haversineM(
                            pair.outside.position.getLatitude(), pair.outside.position.getLongitude(),
                            existing.outside.position.getLatitude(), existing.outside.position.getLongitude());
                    if (d < 20.0) {
                        tooClose = true;
                        break;
                    }
                }
            }
            if (!tooClose) dedupPairs.add(pair);
        }

        // Create markers from dedup pairs
        MarkerSymbol defaultSymbol = getOverlapMarkerSymbol(0, 0);
        ItemizedLayer markerLayer = new AtlasItemizedLayer(vtmMap, defaultSymbol);
        int totalMarkers = 0;
        for (OverlapMarkerPair pair : dedupPairs) {
            MarkerSymbol sym = getOverlapMarkerSymbol(pair.outside.colorSlot, pair.outside.quantizedBearing);
            MarkerItem item = new MarkerItem(pair.outside.label, "", pair.outside.position);
            item.setMarker(sym);
            markerLayer.addItem(item);
            totalMarkers++;
            // The end marker is shown only with its start marker, since both were kept or dropped
            // together.
            if (pair.inside != null) {
                sym = getOverlapMarkerSymbol(pair.inside.colorSlot, pair.inside.quantizedBearing);
                item = new MarkerItem(pair.inside.label, "", pair.inside.position);
                item.setMarker(sym);
                markerLayer.addItem(item);
                totalMarkers++;
            }
        }
        markerLayer.update();
        vtmMap.layers().add(markerLayer);
        overlapLayers.add(markerLayer);

        int pairCount = markerPairs.size();
        int dedupedCount = pairCount - dedupPairs.size();

        // Move existing direction arrows ABOVE new overlap layers
        bringArrowLayersAboveOverlaps();

        // Restore the overall layer order
        requestLayerReorder();

        vtmMap.updateMap(true);

        Log.d("GpxMapLayers", "Intersections: " + intersections.size() + " points, "
                + totalMarkers + " markers (" + dedupedCount + " pairs deduplicated), "
                + segmentCount + " colored segments");
    }

    /** Build a Style for an overlap color layer (full opacity, no glow). */
    private Style buildOverlapColorStyle(int color) {
        // Color is 4 and casing 5.6 times dpiScaled, leaving a black border of 0.8 each side. At
        // dpiScaled 2 that gives an 8 px line in 11.2 px casing.
        return Style.builder()
                .strokeWidth(4f * dpiScaled)
                .strokeColor(color)
                .fixed(true)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /** Build a Style for the dark casing under color lines. */
    private Style buildOverlapCasingStyle() {
        return Style.builder()
                .strokeWidth(5.6f * dpiScaled)
                .strokeColor(0xFF000000)
                .fixed(true)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /**
     * Add an offset overlap segment to casing + color layers.
     */
    private void addOffsetOverlapSegment(VectorLayer casingLayer,
                                         VectorLayer colorLayer,
                                         List<GeoPoint> basePts, int color,
                                         double offsetM) {
        // Casing and color share the same offset points so they stay aligned.
        List<GeoPoint> offsetPts = OverlapDetector.computeOffsetPoints(basePts, offsetM);
        casingLayer.add(new LineDrawable(offsetPts, buildOverlapCasingStyle()));
        colorLayer.add(new LineDrawable(offsetPts, buildOverlapColorStyle(color)));
    }

    /** Remove all intersection overlay layers from the map. */
    private void removeOverlapLayers() {
        for (Layer layer : overlapLayers) {
            // Disabled before removal so the layer stops drawing even if still referenced.
            layer.setEnabled(false);
            vtmMap.layers().remove(layer);
        }
        // Cleared so the next call does not try to remove layers already gone.
        overlapLayers.clear();
    }

    /**
     * After overlap layers are added, move existing direction arrow layers
     * back to the top so they render above the overlap segments.
     */
    private void bringArrowLayersAboveOverlaps() {
        // All are removed, then re-added in the same order, keeping their relative order while
        // moving them to the top.
        if (directionArrowLayers.isEmpty()) return;
        // Remove and re-add each arrow layer — moves it to the top of the layer stack
        for (Layer layer : directionArrowLayers) {
            vtmMap.layers().remove(layer);
        }
        for (Layer layer : directionArrowLayers) {
            vtmMap.layers().add(layer);
        }
    }

    // ── Shared overlap marker symbol cache ──
    private final List<Layer> overlapLayers = new ArrayList<>();
    /**
     * Keyed by slot and quantized rotation, at most 144 entries.
     */
    private final Map<Integer, MarkerSymbol> overlapMarkerSymbolCache = new HashMap<>();
    private final int overlapMarkerIconSize;

    /**
     * Get a cached MarkerSymbol for the given slot color and arrow rotation.
     * Creates the symbol on first call per slot and rotation; subsequent calls return the cached result.
     *
     * @param colorSlot       0=outer (red), 1=inner (blue)
     * @param rotationDegrees 0-359, bearing to rotate the arrow
     */
    private MarkerSymbol getOverlapMarkerSymbol(int colorSlot, int rotationDegrees) {
        // Packs slot into the high bits and rotation into the low 16 bits. Slot 1 with rotation 45
        // gives 0x1002D. Rotations from quantizeBearing stay within 0..355, so keys never collide.
        int cacheKey = (colorSlot << 16) | (rotationDegrees & 0xFFFF);
        MarkerSymbol cached = overlapMarkerSymbolCache.get(cacheKey);
        if (cached != null) return cached;

        // Modulo keeps any slot inside the two-color table.
        int color = OVERLAP_SLOT_COLORS[colorSlot % OVERLAP_SLOT_COLORS.length];
        Bitmap bitmap = createOverlapMarkerBitmap(color);
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, false);
        // Rotation lives on the symbol, so each slot and rotation gets its own symbol and bitmap.
        symbol.setRotation(rotationDegrees);
        overlapMarkerSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    /**
     * Create a bitmap for overlap markers: a bold white up-pointing arrow
     * inside a filled colored circle. The symbol is rotated to match bearing.
     */
    private Bitmap createOverlapMarkerBitmap(int color) {
        int size = overlapMarkerIconSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = size / 2f;
        float cy = size / 2f;

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // Dark outer ring
        paint.setColor(0xFF222222);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Radii 0.48 and 0.42 of size leave a dark ring of 0.06 size. At size 48 that is about 2.9
        // px.
        canvas.drawCircle(cx, cy, size * 0.48f, paint);

        // Colored inner circle
        paint.setColor(color);
        canvas.drawCircle(cx, cy, size * 0.42f, paint);

        // White bold up-pointing arrow
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        Path arrow = new Path();
        // The arrow points up, so rotation 0 means north-facing.
        float tipY = cy - size * 0.28f;      // arrow tip top
        float notchY = cy + size * 0.02f;    // where head meets shaft
        float baseY = cy + size * 0.22f;     // shaft bottom
        float headHW = size * 0.18f;         // half-width of arrowhead
        float shaftHW = size * 0.07f;        // half-width of shaft (thicker)
        arrow.moveTo(cx, tipY);              // tip
        arrow.lineTo(cx + headHW, notchY);   // right wing
        arrow.lineTo(cx + shaftHW, notchY);  // right shoulder
        arrow.lineTo(cx + shaftHW, baseY);   // right base
        arrow.lineTo(cx - shaftHW, baseY);   // left base
        arrow.lineTo(cx - shaftHW, notchY);  // left shoulder
        arrow.lineTo(cx - headHW, notchY);   // left wing
        arrow.close();
        canvas.drawPath(arrow, paint);

        return bitmap;
    }

    /** Quantize bearing to nearest 5 degrees to increase cache hit rate. */
    private static int quantizeBearing(float bearingDegrees) {
        // Rounds to a multiple of 5 and folds into 0..355. 357.6 becomes 360, then 0; -7 becomes
        // -5, then 355. This caps the symbol cache at 72 rotations per slot.
        return ((Math.round(bearingDegrees / 5f) * 5) % 360 + 360) % 360;
    }

    // ---- Instruction Markers (turn-by-turn) ----

    /** Last instruction markers shown, null when there are none. */
    private List<InstructionPoint> lastInstructionMarkers = null;

    // ---- Directional Arrows ----
    private final List<Layer> directionArrowLayers = new ArrayList<>();

    /**
     * Show the given turn instructions as markers; a null or empty list removes the marker layer.
     */
    public void updateInstructionMarkers(List<InstructionPoint> points) {
        // A null or empty list clears the layer and forgets the last markers.
        boolean empty = points == null || points.isEmpty();
        // Keeps the caller's list itself, not a copy.
        lastInstructionMarkers = empty ? null : points;
        if (empty) {
            if (instructionMarkerLayer != null) {
                vtmMap.layers().remove(instructionMarkerLayer);
                instructionMarkerLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        // The layer is created lazily and added to the map and reordered only on creation.
        boolean created = instructionMarkerLayer == null;
        if (created) {
            Bitmap defaultIcon = InstructionIconGenerator.getIconBitmap(instructionMarkerSize,
                    InstructionPoint.InstructionType.UNKNOWN, 0);
            instructionMarkerLayer = new AtlasItemizedLayer(vtmMap, instructionSymbol(defaultIcon));
        }
        // Each call replaces all items rather than merging.
        instructionMarkerLayer.removeAllItems();

        List<MarkerInterface> items = new ArrayList<>(points.size());
        for (InstructionPoint ip : points) {
            InstructionPoint.InstructionType type = ip.getType();
            // Exit numbers are parsed only for roundabouts with instruction text; others use 0.
            int exitNumber = type == InstructionPoint.InstructionType.ROUNDABOUT && ip.getInstruction() != null
                    ? parseExitNumber(ip.getInstruction()) : 0;
            // NaN tells the icon generator there is no turn angle.
            double turnAngle = ip.hasRoundaboutTurnAngle() ? ip.getRoundaboutTurnAngleDeg() : Double.NaN;
            MarkerSymbol symbol = instructionSymbol(InstructionIconGenerator.getIconBitmap(instructionMarkerSize, type,
                    exitNumber, turnAngle));
            GeoPoint position = new GeoPoint(ip.getLat(), ip.getLon());
            MarkerItem item = new MarkerItem(ip.getInstruction(), "", position);
            item.setMarker(symbol);
            items.add(item);
        }
        // Items are added in one batch, then the layer is updated once.
        instructionMarkerLayer.addItems(items);
        instructionMarkerLayer.update();

        if (created) {
            vtmMap.layers().add(instructionMarkerLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    /** Get a cached MarkerSymbol for an instruction icon bitmap; the cache is reset at 256 entries. */
    private MarkerSymbol instructionSymbol(Bitmap bitmap) {
        // Android Bitmap does not override equals, so a hit needs the very same Bitmap instance
        // from the icon generator.
        MarkerSymbol symbol = instructionSymbols.get(bitmap);
        if (symbol == null) {
            // The whole cache is dropped at 256 entries instead of evicting one. Markers already
            // created keep their symbols.
            if (instructionSymbols.size() >= 256) {
                instructionSymbols.clear();
            }
            symbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER, true);
            instructionSymbols.put(bitmap, symbol);
        }
        return symbol;
    }
}
