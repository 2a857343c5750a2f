package com.renvaren.dmdplayground.map.gpx;
import android.util.Log;
import com.renvaren.dmdplayground.utils.CrashReporter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.ViewController;

/**
 * Manages VTM (vtm) map layers for GPX files (Lines, Markers, Points).
 * This centralizes the logic for adding/removing GPX content to the map.
 */
public class GpxMapLayerManager {

    // Palette cycled through in "per_track" colour mode
    private static final int[] TRACK_COLORS = {
            0xFF00B4FF,
            0xFFFF5722,
            0xFF4CAF50,
            0xFFFF9800,
            0xFF9C27B0,
            0xFFE91E63,
            0xFF00BCD4,
            0xFFFFEB3B
    };

    private final org.oscim.map.Map vtmMap;
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    // Layers being built for each file id, registered before the build completes.
    private final Map<String, List<Layer>> fileBuildLists = new ConcurrentHashMap<>();
    /**
     * This is an index into TRACK_COLORS, shared by tracks and routes in per_track mode.
     */
    private int colorIndex = 0;
    // Files whose layers are currently mounted, by file id.
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();
    /**
     * When true, addFileToMap mounts layers without forcing a map redraw.
     */
    private boolean suppressMapUpdate = false;
    private String gpxColorMode = "original"; // "original", "per_file", "per_track"
    private float lineThickness = 5f;
    private boolean distancePinsEnabled = false;

    /**
     * When null, the surface cache priming from pre-rendered data is skipped.
     */
    private SurfaceCacheStore surfaceCacheStore = null;

    private boolean buildHasManySegments;
    private String currentRenderingFileId;
    private Runnable lastPositionRequestStale;
    private String navigationFileId;

    // Shared layers used while building one file; reset before and after each build.
    private DmdVectorLayer sharedCasingLayer;
    private DmdVectorLayer sharedColorLayer;
    private DmdVectorLayer sharedSlopeLayer;
    private DmdVectorLayer sharedArrowLayer;
    private Style sharedArrowStyle;

    // ── Geometry prepared off the main thread, keyed by line id ──────────────────
    private final Map<String, PreparedSeg> preparedSegments;
    private java.util.concurrent.ExecutorService gpxBuildExecutor;

    /**
     * Geometry for one line: the full GeoPoint list and the list used for drawing.
     */
    private static final class PreparedSeg {
        final List<GeoPoint> geoPoints;
        final List<GeoPoint> renderGeoPoints; // DP-decimated copy, or same ref for small segs
        PreparedSeg(List<GeoPoint> geo, List<GeoPoint> renderGeo) {
            this.geoPoints = geo;
            this.renderGeoPoints = renderGeo;
        }
    }

    // ── Render polyline decimation cache ──────────────────────────────────────────
    private static final class DecimatedLine {
        final long sig;
        final List<GeoPoint> line;
        DecimatedLine(long sig, List<GeoPoint> line) { this.sig = sig; this.line = line; }
    }
    private final Map<String, DecimatedLine> renderDecimationCache;

    /**
     * Build tap-tolerance bounds in geographic degrees from a fixed ±halfExtentPx screen box around
     * (screenX, screenY), converting each of the 4 corners via viewport().fromScreenPoint().
     *
     * On rotated maps the bounds span the min/max of all four corners' projected coordinates.
     */
    private double[] tapGeoToleranceBox(float screenX, float screenY, float halfExtentPx) {
        double latMin, latMax, lonMin, lonMax;
        try {
            ViewController viewport = vtmMap.viewport();
            GeoPoint tl = viewport.fromScreenPoint(screenX - halfExtentPx, screenY - halfExtentPx);
            GeoPoint tr = vtmMap.viewport().fromScreenPoint(screenX + halfExtentPx, screenY - halfExtentPx);
            GeoPoint bl = vtmMap.viewport().fromScreenPoint(screenX - halfExtentPx, screenY + halfExtentPx);
            GeoPoint br = vtmMap.viewport().fromScreenPoint(screenX + halfExtentPx, screenY + halfExtentPx);
            if (tl == null || tr == null || bl == null || br == null) {
                // If any corner cannot be projected, the box is unbounded, so nothing is excluded
                // by it. The order is always latMin, latMax, lonMin, lonMax.
                return new double[]{-Double.MAX_VALUE, Double.MAX_VALUE,
                                    -Double.MAX_VALUE, Double.MAX_VALUE};
            }
            // Min and max are taken over all four corners because on a rotated map the top-left
            // screen corner is not the geographic north-west.
            double latTl = tl.getLatitude(), latTr = tr.getLatitude();
            double latBl = bl.getLatitude(), latBr = br.getLatitude();
            double lonTl = tl.getLongitude(), lonTr = tr.getLongitude();
            double lonBl = bl.getLongitude(), lonBr = br.getLongitude();
            // Padding each side by 1e-7 degrees, about 1 cm of latitude, keeps a box non-empty
            // when all corners project to the same point.
            latMin = Math.min(Math.min(latTl, latTr), Math.min(latBl, latBr)) - 1e-7;
            latMax = Math.max(Math.max(latTl, latTr), Math.max(latBl, latBr)) + 1e-7;
            lonMin = Math.min(Math.min(lonTl, lonTr), Math.min(lonBl, lonBr)) - 1e-7;
            lonMax = Math.max(Math.max(lonTl, lonTr), Math.max(lonBl, lonBr)) + 1e-7;
        } catch (Throwable ignored) {
            // The viewport could not convert the corners; fall back to an unbounded box.
            return new double[]{-Double.MAX_VALUE, Double.MAX_VALUE,
                                -Double.MAX_VALUE, Double.MAX_VALUE};
        }
        return new double[]{latMin, latMax, lonMin, lonMax};
    }

    /** Total polyline length in metres (haversine); null/short → 0. */
    private static double polylineLengthM(List<GpxPoint> pts) {
        double len = 0;
        if (pts == null) return 0;
        GpxPoint prev = null;
        for (int i = 0; i < pts.size(); i++) {
            GpxPoint p = pts.get(i);
            if (p == null) continue;
            // Null points are skipped, and the distance bridges from the last non-null point to
            // the next one. Fewer than two non-null points gives 0.
            if (prev != null) len += haversineM(prev.getLat(), prev.getLon(), p.getLat(), p.getLon());
            prev = p;
        }
        return len;
    }

    /**
     * Distance (m) from vertex 0 to a position `frac` of the way along segment (i → i1).
     */
    private static double partialLengthM(List<GpxPoint> pts, int i, int i1, double frac) {
        // Any index outside the list returns 0 instead of throwing.
        if (pts == null || i < 0 || i1 < 0 || i >= pts.size() || i1 >= pts.size()) return 0;
        double len = 0;
        GpxPoint prev = null;
        for (int k = 0; k <= i; k++) {
            GpxPoint p = pts.get(k);
            if (p == null) continue;
            if (prev != null) len += haversineM(prev.getLat(), prev.getLon(), p.getLat(), p.getLon());
            prev = p;
        }
        GpxPoint a = pts.get(i), b = pts.get(i1);
        if (a != null && b != null) {
            // Only the straight distance a→b is scaled, even when i1 is not i + 1. frac is not
            // clamped. For example, with a→b = 100 m and frac = 0.25, 25 m is added.
            len += haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon()) * frac;
        }
        return len;
    }

    /**
     * Build and mount the VTM layers for a GPX file, replacing any layers it already has.
     * Skipped entirely while memory is critical.
     */
    public void addFileToMap(GpxFile gpxFile) {
        if (gpxFile == null || vtmMap == null) return;

        // Breadcrumb for crash reports
        try {
            // Every count is null-checked, and the whole breadcrumb is wrapped in a try, so it
            // never stops the add.
            int t = gpxFile.getTracks() != null ? gpxFile.getTracks().size() : 0;
            int r = gpxFile.getRoutes() != null ? gpxFile.getRoutes().size() : 0;
            int w = gpxFile.getWaypoints() != null ? gpxFile.getWaypoints().size() : 0;
            CrashReporter.breadcrumb(
                    "gpx", "add " + gpxFile.getId() + " name=" + gpxFile.getName()
                    + " nav=" + gpxFile.isNavigation() + " tracks=" + t + " routes=" + r + " wpts=" + w);
        } catch (Throwable ignored) {
        }

        // The check comes before removeFileFromMapInternal, so a skipped add leaves the file's
        // current layers mounted rather than removing them.
        if (isMemoryCritical()) {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            long max = rt.maxMemory();
            // For example, 900 MB used of a 1000 MB max logs 90%; dividing by 1048576 turns bytes
            // into MB.
            Log.w("GpxMapLayers", "Memory critical (" + used * 100 / max + "% of " + max / 1048576 + "MB) — skipping addFileToMap for: " + gpxFile.getName() + " (existing layers preserved)");
            return;
        }
        // Clean up existing layers for this file before re-adding
        removeFileFromMapInternal(gpxFile.getId());

        if (gpxFile.isVisible()) {
            // Layers built during this call are collected in a list registered in fileBuildLists.
            List<Layer> buildList = new ArrayList<>();
            // The list is registered before any layer is built, so the partial build can be seen
            // by file id.
            fileBuildLists.put(gpxFile.getId(), buildList);
            currentRenderingFileId = gpxFile.getId();

            // Reset shared layers for this file
            sharedCasingLayer = null;
            sharedColorLayer = null;
            sharedSlopeLayer = null;
            sharedArrowLayer = null;
            sharedArrowStyle = null;
            // Debug share mode 1 forces the shared-layer path, 2 disables it; otherwise files with
            // more than 48 drawn lines use shared layers.
            int shareMode = debugShareMode();
            // For example, three visible tracks of 20 segments each count as 60 lines, which is
            // over 48, so the shared layers are used.
            buildHasManySegments = (shareMode == 1)
                    || (shareMode != 2 && drawnLineCount(gpxFile) > 48);
            int baseColor = filePaletteColor(gpxFile);

            // Preview files always use their original colours.
            String effectiveColorMode = gpxFile.isPreview() ? "original" : gpxColorMode;

            // ── Tracks ──
            // Colours are resolved in index order; layers are then built in descending index
            // order so track[0] is built last.
            List<int[]> trackOrder = new ArrayList<>();
            for (int ti = 0; ti < gpxFile.getTracks().size(); ti++) {
                GpxTrack t = gpxFile.getTracks().get(ti);
                if (!t.isVisible()) {
                    Log.d("GpxMapLayers", "Track[" + ti + "] '" + t.getName() + "' hidden — skipping");
                    continue;
                }
                int color;
                if ("per_track".equals(effectiveColorMode)) {
                    // colorIndex is a field that is never reset per file, so the palette keeps
                    // advancing across files, rebuilds and routes; with 8 colours, the ninth track
                    // drawn gets the first colour again.
                    color = TRACK_COLORS[colorIndex % TRACK_COLORS.length];
                    colorIndex++;
                } else if ("per_file".equals(effectiveColorMode)) {
                    color = baseColor;
                } else {
                    // "original" — track.userColor > track.color > file color
                    if (t.getUserColor() != null && !t.getUserColor().isEmpty()) {
                        color = GpxColorUtils.getColorInt(t.getUserColor(), baseColor);
                    } else if (t.getColor() != null && !t.getColor().isEmpty()) {
                        color = GpxColorUtils.getColorInt(t.getColor(), baseColor);
                    } else {
                        color = baseColor;
                    }
                }
                Log.d("GpxMapLayers", "  track[" + ti + "] '" + t.getName() + "' mode=" + effectiveColorMode + " gpxColor=" + t.getColor()
                        + " userColor=" + t.getUserColor() + " fileColor=#" + Integer.toHexString(baseColor)
                        + " → resolved=#" + Integer.toHexString(color));
                trackOrder.add(new int[]{ti, color});
            }
            // Building in descending index order adds track[0] last, the same order used for
            // routes below, where the lowest index ends on top.
            for (int ti = trackOrder.size() - 1; ti >= 0; ti--) {
                int trackIdx = trackOrder.get(ti)[0];
                int trackColor = trackOrder.get(ti)[1];
                GpxTrack track = gpxFile.getTracks().get(trackIdx);

                    List<List<GpxPoint>> trackSegments = track.getSegments();
                    for (int si = 0; si < trackSegments.size(); si++) {
                        List<GpxPoint> segPts = trackSegments.get(si);
                        // A skipped segment keeps its index si, so the line ids of later segments
                        // stay in step with prepareFileGeometryOffMain, which skips the same
                        // segments.
                        if (segPts.size() < 2)
                            continue; // Skip segments that can't draw a line

                        // Use pre-computed geometry from the worker thread cache if available.
                        // lineId encodes reversed state so a reverse-toggle creates a fresh key (no stale hit).
                        String lineId = gpxFile.getId() + ":t:" + trackIdx + ":" + si + ":"
                                + (track.isReversed() ? 1 : 0);
                        String stableKey = SurfaceCacheStore.trackKey(
                                gpxFile.getId(), trackIdx, si, segPts);
                        // Prime the surface cache from baked pre-rendered surface data when the
                        // track has a single segment that the pre-rendered data fits.
                        var preRendered = track.getPreRendered();
                        // Priming happens only for single-segment tracks and never overwrites an
                        // existing cache entry.
                        if (surfaceCacheStore != null
                                && trackSegments.size() == 1
                                && preRendered != null
                                && preRendered.getSurface() != null
                                && !preRendered.getSurface().isEmpty()
                                && surfaceCacheStore.get(stableKey) == null
                                && preRendered.fitsTrackPoints(segPts)) {
                            surfaceCacheStore.put(gpxFile.getId(), stableKey,
                                    SurfaceRules.fromBaked(preRendered.getSurface()));
                            Log.d("GpxMapLayers", "Surface cache PRE-POPULATED from pre-rendered data: " + stableKey);
                        }
                        PreparedSeg prep = preparedSegments.get(lineId);
                        // Prepared geometry is already reversed for reversed tracks, so only the
                        // freshly converted list is reversed below.
                        List<GeoPoint> geoPoints = (prep != null) ? prep.geoPoints : pointsToGeoPoints(segPts);
                        int[] perSegPairColors = null;
                        if (track.getPairColors() != null && si < track.getPairColors().size())
                            perSegPairColors = track.getPairColors().get(si);
                        if (track.isReversed()) {
                            // Prepared geometry is already reversed; fresh geometry is copied and reversed
                            if (prep == null) {
                                // Reversing is done on a copy, so the list the points came from
                                // keeps its order.
                                geoPoints = new ArrayList<>(geoPoints);
                                Collections.reverse(geoPoints);
                            }
                            // Reverse points for ghost arrows direction
                            List<GpxPoint> reversedPts = new ArrayList<>(segPts);
                            Collections.reverse(reversedPts);
                            // Reverse per-pair colors so they keep their original associations
                            int[] reversedPairColors = null;
                            if (perSegPairColors != null) {
                                // Pair colours are mirrored to follow the reversed points. For
                                // example, [a, b, c] becomes [c, b, a].
                                reversedPairColors = new int[perSegPairColors.length];
                                for (int rk = 0; rk < perSegPairColors.length; rk++)
                                    reversedPairColors[rk] = perSegPairColors[perSegPairColors.length - 1 - rk];
                            }
                            // 0xFF000000 is the black casing colour used for tracks.
                            addTrackRouteLayers(buildList, geoPoints, reversedPts,
                                    trackColor, lineThickness, lineId, stableKey, true, 0xFF000000, reversedPairColors, track.isOwnColorOnly());
                        } else {
                            addTrackRouteLayers(buildList, geoPoints, segPts,
                                    trackColor, lineThickness, lineId, stableKey, false, 0xFF000000, perSegPairColors, track.isOwnColorOnly());
                        }
                    }

            }

            // ── Routes (two-pass: resolve colours ascending, build descending) ──
            List<Object[]> routeOrder = new ArrayList<>();
            for (int ri = 0; ri < gpxFile.getRoutes().size(); ri++) {
                GpxRoute r = gpxFile.getRoutes().get(ri);
                if (!r.isVisible()) {
                    Log.d("GpxMapLayers", "Route[" + ri + "] '" + r.getName() + "' hidden — skipping");
                    continue;
                }
                List<GpxPoint> routePoints;
                // A calculated path is preferred. A navigation route without one is not drawn at
                // all.
                if (r.hasCalculatedRoute()) {
                    routePoints = r.getCalculatedPoints();
                } else {
                    // Navigation route without calculated path — skip rendering
                    if (gpxFile.isNavigation()) {
                        Log.d("GpxMapLayers", "Navigation route '" + r.getName() + "' has no calculated path — skipping render");
                        continue;
                    }
                    routePoints = r.getPoints();
                }
                if (routePoints.size() < 2)
                    continue;
                int color;
                int routeStroke = 0xFF000000;
                if (gpxFile.isNavigation()) {
                    // Navigation routes: light blue with a dark blue casing unless the user picked a colour
                    color = (r.getUserColor() != null && !r.getUserColor().isEmpty())
                            ? GpxColorUtils.getColorInt(r.getUserColor(), 0xFF64B5F6)
                            : 0xFF64B5F6;
                    // The dark blue casing goes only with the default colour. A user-chosen colour
                    // keeps the black casing.
                    if (r.getUserColor() == null || r.getUserColor().isEmpty())
                        routeStroke = 0xFF1565C0;
                } else if ("per_track".equals(effectiveColorMode)) {
                    color = TRACK_COLORS[colorIndex % TRACK_COLORS.length];
                    colorIndex++;
                } else if ("per_file".equals(effectiveColorMode)) {
                    color = baseColor;
                } else {
                    // Orange is both the default and the fallback passed to the colour parser.
                    color = 0xFFFF9800; // default fallback
                    if (r.getUserColor() != null && !r.getUserColor().isEmpty()) {
                        color = GpxColorUtils.getColorInt(r.getUserColor(), 0xFFFF9800);
                    } else if (r.getColor() != null && !r.getColor().isEmpty()) {
                        color = GpxColorUtils.getColorInt(r.getColor(), 0xFFFF9800);
                    }
                }
                Log.d("GpxMapLayers", "  route[" + ri + "] '" + r.getName() + "' mode=" + effectiveColorMode + " gpxColor=" + r.getColor()
                        + " userColor=" + r.getUserColor() + " isNav=" + gpxFile.isNavigation()
                        + " → resolved=#" + Integer.toHexString(color));
                // The entry layout is {index, points, colour, stroke}; the casts below depend on
                // this order.
                routeOrder.add(new Object[] { ri, routePoints, color, routeStroke });
            }
            // Build routes in DESCENDING order (highest index first → lowest index last)
            // so route[0] renders on top of route[N] when overlapping
            for (int oi = routeOrder.size() - 1; oi >= 0; oi--) {
                Object[] entry = routeOrder.get(oi);
                int ri = (int) entry[0];
                List<GpxPoint> routePoints = (List<GpxPoint>) entry[1];
                int color = (int) entry[2];
                int routeStroke = (int) entry[3];
                GpxRoute r = gpxFile.getRoutes().get(ri);
                // This must match the route key in prepareFileGeometryOffMain, e.g. "f1:r:3".
                String lineId = gpxFile.getId() + ":r:" + ri;
                // Only calculated routes get a surface cache key.
                String stableKey = r.hasCalculatedRoute()
                        ? SurfaceCacheStore.routeKey(
                                gpxFile.getId(), ri, routePoints)
                        : null;
                // Prime the surface cache from baked pre-rendered surface data that fits the route line.
                var routePreRendered = r.getPreRendered();
                if (surfaceCacheStore != null && stableKey != null
                        && routePreRendered != null
                        && routePreRendered.surfaceFitsLine(routePoints)
                        && surfaceCacheStore.get(stableKey) == null) {
                    surfaceCacheStore.put(gpxFile.getId(), stableKey,
                            SurfaceRules.fromBaked(routePreRendered.getSurface()));
                    Log.d("GpxMapLayers", "Surface cache PRE-POPULATED from pre-rendered data: " + stableKey);
                }
                PreparedSeg prep = preparedSegments.get(lineId);
                List<GeoPoint> routeGeoPoints = (prep != null) ? prep.geoPoints
                        : pointsToGeoPoints(routePoints);
                addTrackRouteLayers(buildList, routeGeoPoints, routePoints,
                        color, lineThickness, lineId, stableKey, false, routeStroke);
            }
            // ── Route point markers (skipped for oversized routes) ──
            for (int ri = 0; ri < gpxFile.getRoutes().size(); ri++) {
                GpxRoute rt = gpxFile.getRoutes().get(ri);
                // Markers use the raw route points, even when a calculated path is drawn.
                if (!rt.isVisible() || rt.getPoints().isEmpty()) continue;
                if (isOversizedRoute(rt)) continue;
                addRoutePointMarkers(rt, buildList);
            }

            // ── Distance pins ──
            if (distancePinsEnabled) {
                addDistancePinMarkers(gpxFile, buildList);
            }

            // ── Waypoints ──
            if (!gpxFile.getWaypoints().isEmpty()) {
                addWaypointLayers(gpxFile, buildList);
            }

            // Flush the shared layers once all lines have been added.
            if (sharedCasingLayer != null) sharedCasingLayer.update();
            if (sharedColorLayer != null) sharedColorLayer.update();
            if (sharedSlopeLayer != null) sharedSlopeLayer.update();
            if (sharedArrowLayer != null) sharedArrowLayer.update();
            if (drawnLineCount(gpxFile) > 48) {
                Log.i("GpxMapLayers", "Many-segment file '" + gpxFile.getName() + "': " + drawnLineCount(gpxFile)
                        + " lines in " + buildList.size() + " layers"
                        + (buildHasManySegments ? " (shared slope/arrow/dash)" : " (per-segment arrows)"));
            }
            // The references are dropped so that later calls do not append to this file's layers.
            sharedCasingLayer = null;
            sharedColorLayer = null;
            sharedSlopeLayer = null;
            sharedArrowLayer = null;
            sharedArrowStyle = null;

            // The file is recorded as mounted only after all its layers are built.
            fileLayers.put(gpxFile.getId(), buildList);
            mountedFilesById.put(gpxFile.getId(), gpxFile);

            scheduleLastPositionReapply();

            // Request the last position for hub files that have not requested it yet.
            if (lastPositionRequestStale != null
                    && gpxFile.getHubGpxId() != null && !gpxFile.getHubGpxId().isEmpty()
                    && !isLastPositionRequested(gpxFile.getId())) {
                lastPositionRequestStale.run();
            }

            // Drop the temporary prepared geometry once the mount is committed.
            clearPreparedGeometry(gpxFile.getId());

            // navigationFileId is only set here, never cleared.
            if (gpxFile.isNavigation())
                navigationFileId = gpxFile.getId();
            requestLayerReorder();
            // suppressMapUpdate lets callers mounting several files redraw once at the end.
            if (!suppressMapUpdate)
                vtmMap.updateMap(true);
            Log.d("GpxMapLayers", "Added " + buildList.size() + " layers for file: " + gpxFile.getName());
        }

    }

    /** Number of polylines drawn for a file: segments of visible tracks plus visible routes. */
    private static int drawnLineCount(GpxFile gpxFile) {
        List<GpxTrack> tracks = gpxFile.getTracks();
        int count = 0;
        if (tracks != null) {
            for (GpxTrack track : gpxFile.getTracks()) {
                if (track != null && track.isVisible() && track.getSegments() != null) {
                    count += track.getSegments().size();
                }
            }
        }
        if (gpxFile.getRoutes() != null) {
            for (GpxRoute route : gpxFile.getRoutes()) {
                if (route != null && route.isVisible()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Lazily created single daemon thread for GPX layer builds. */
    private ExecutorService gpxBuildExecutor() {
        if (gpxBuildExecutor == null) {
            // A single thread runs builds one after another; as a daemon it does not keep the
            // process alive.
            gpxBuildExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "GpxLayerBuild");
                t.setDaemon(true);
                return t;
            });
        }
        return gpxBuildExecutor;
    }

    /**
     * Pre-compute polyline geometry (GeoPoint lists + render-decimated copies) for all visible
     * segments in gpxFile, meant to run off the main thread.
     *
     * addFileToMap then reuses this geometry instead of converting the points again.
     */
    public void prepareFileGeometryOffMain(GpxFile gpxFile) {
        if (gpxFile == null || !gpxFile.isVisible()) return;

        try {
            String fileId = gpxFile.getId();

            // Tracks
            List<GpxTrack> tracks = gpxFile.getTracks();
            for (int ti = 0; tracks != null && ti < tracks.size(); ti++) {
                GpxTrack t = tracks.get(ti);
                if (!t.isVisible()) continue;
                List<List<GpxPoint>> segs = t.getSegments();
                for (int si = 0; segs != null && si < segs.size(); si++) {
                    List<GpxPoint> pts = segs.get(si);
                    if (pts == null || pts.size() < 2) continue;
                    String lineId = fileId + ":t:" + ti + ":" + si + ":" + (t.isReversed() ? 1 : 0);
                    List<GeoPoint> geo = pointsToGeoPoints(pts);
                    if (t.isReversed()) {
                        ArrayList<GeoPoint> rev = new ArrayList<>(geo);
                        Collections.reverse(rev);
                        geo = rev;
                    }
                    preparedSegments.put(lineId, new PreparedSeg(geo, renderDecimateCached(lineId, geo)));
                }
            }

            // Routes
            List<GpxRoute> routes = gpxFile.getRoutes();
            for (int ri = 0; routes != null && ri < routes.size(); ri++) {
                GpxRoute r = routes.get(ri);
                if (!r.isVisible()) continue;
                List<GpxPoint> pts = r.hasCalculatedRoute() ? r.getCalculatedPoints()
                                   : (gpxFile.isNavigation() ? null : r.getPoints());
                if (pts == null || pts.size() < 2) continue;
                String lineId = fileId + ":r:" + ri;
                List<GeoPoint> geo = pointsToGeoPoints(pts);
                preparedSegments.put(lineId, new PreparedSeg(geo, renderDecimateCached(lineId, geo)));
            }
        } catch (Exception e) {
            Log.w("GpxMapLayers", "prepareFileGeometryOffMain failed (on-thread fallback): " + e.getMessage());
        }
    }

    /** Remove all prepared segments (decimated arrays included) for a file after mounting completes. */
    private void clearPreparedGeometry(String fileId) {
        // The prefix includes the colon so that clearing "f1" never removes entries of "f10",
        // whose keys start "f10:".
        if (fileId == null || preparedSegments.isEmpty()) return;
        String prefix = fileId + ":";
        preparedSegments.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private void clearDecimationCache(String fileId) {
        if (fileId == null) return;
        String prefix = fileId + ":";
        synchronized (renderDecimationCache) {
            renderDecimationCache.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    /** Returns a DP-decimated copy of geoPoints for render; same ref if already small. Cached per lineId and geometry signature. */
    private List<GeoPoint> renderDecimateCached(String lineId, List<GeoPoint> geoPoints) {
        // Lists of up to 2000 points are returned as the same reference and are not cached.
        if (geoPoints.size() <= 2000) return geoPoints;
        // The signature lets a line id whose geometry changed get a new decimation instead of a
        // stale one.
        long sig = geometrySignature(geoPoints);
        if (lineId != null) {
            DecimatedLine cached = renderDecimationCache.get(lineId);
            if (cached != null && cached.sig == sig) return cached.line;
        }
        List<GeoPoint> decimated = GpxDecimator.dpDecimateGeo(geoPoints, 2.0);
        // A log line is written only when decimation actually removed points.
        if (decimated.size() != geoPoints.size()) {
            Log.d("GpxMapLayers", "Render-decimated polyline " + geoPoints.size() + " → " + decimated.size()
                    + " pts (" + lineId + ")");
        }
        if (lineId != null) renderDecimationCache.put(lineId, new DecimatedLine(sig, decimated));
        return decimated;
    }

}
