package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.locationtech.jts.geom.Geometry;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Draws GPX routes on the map as vector layers: a casing line, one centre overlay (plain colour, slope gradient or
 * pair colours), surface dash overlays and direction arrows.
 */
public class GpxMapLayerManager {

        // ------------------------------------------------------------------
        // Slope gradient colour stops
        // ------------------------------------------------------------------
        private static final double[]      SLOPE_GRADIENT_STOPS_PCT = {-30, -15, -5, 0, 5, 15, 25, 30};
        /**
         * Paired by index with the stop percentages and of the same length. The percentages must
         * ascend for the lookup in slopeToGradientColor.
         */
        private static final int[]         SLOPE_GRADIENT_STOPS_COLOR = {
                0xFF001070, 0xFF2563EB, 0xFF06B6D4, 0xFF22C55E,
                0xFFFFD600, 0xFFFF9800, 0xFFEF4444, 0xFF7F1D1D,
        };

        /**
         * Keyed by file. Index 0 is the outline layer and may stay null; index 1 is the dash
         * layer.
         */
        private final Map<String, DmdVectorLayer[]> sharedDashLayersByFile;

        private Style sharedArrowStyle;

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        /** File layer storage: fileId -> list of layers for that file */
        private final Map<String, List<Layer>> fileLayers = new HashMap<>();
        /**
         * Thinned points keyed by geometry key. A miss thins the points on demand.
         */
        private final Map<String, PreparedSeg> preparedSegments;
        /**
         * Build token. Each new render wave increments it and work for older waves bails out quietly. Read from
         * background workers, so volatile.
         */
        private volatile int renderGeneration = 0;
        /** Layers that draw direction arrows. */
        private final List<Layer> directionArrowLayers = new ArrayList<>();
        /** Shared casing and colour layers. */
        private DmdVectorLayer sharedCasingLayer;
        private DmdVectorLayer sharedColorLayer;
        private DmdVectorLayer sharedArrowLayer;
        /**
         * Chooses shared vector arrows over a separate path layer per track.
         */
        private boolean buildHasManySegments;
        /** Shared layer for slope and pair-colour lines. */
        private DmdVectorLayer sharedSlopeLayer;
        private boolean showPavedUnpaved = false;
        private boolean useSlopeColoring = false;
        /**
         * Fetch surface data even when the paved/unpaved dashes are hidden.
         */
        private boolean showUnpavedWarnings = false;
        private final org.oscim.map.Map vtmMap;
        private TileSourceProvider tileSourceProvider;
        private String currentRenderingFileId;
        private SurfaceCacheStore surfaceCacheStore;
        /**
         * Holds the full points and the thinned drawing points for one segment.
         */
        private static final class PreparedSeg {
                final List<GeoPoint> geoPoints;    // all points of the segment
                final List<GeoPoint> renderGeoPoints;  // thinned copy used for drawing

                PreparedSeg(List<GeoPoint> geoPoints, List<GeoPoint> renderGeoPoints) {
                        this.geoPoints = geoPoints;
                        this.renderGeoPoints = renderGeoPoints;
                }
        }

        /**
         * Output of a background dash build, which is added to the map on the UI thread.
         */
        private static final class DashBuild {
                final List<Layer> layers = new ArrayList<>();
                final List<LineDrawable> outlines = new ArrayList<>();
                final List<LineDrawable> dashes = new ArrayList<>();
        }

    /**
     * A cheap signature built from the point count and the first, middle and last points. For
     * example, 7 points sample indices 0, 3 and 6. Tracks that agree on these values collide, and
     * the list must not be empty.
     */
    private static long geometrySignature(List<GeoPoint> pts) {
        int size = pts.size();
        GeoPoint first = pts.get(0);
        GeoPoint middle = pts.get(size >> 1);
        GeoPoint last = pts.get(size - 1);
        long result = size * 1000003L + ((long) first.latitudeE6 * 31L + first.longitudeE6);
        result = result * 1000003L + ((long) middle.latitudeE6 * 31L + middle.longitudeE6);
        result = result * 1000003L + ((long) last.latitudeE6 * 31L + last.longitudeE6);
        return result;
    }

    /** Convenience overload with a black casing. */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints) {
        addTrackRouteLayers(layers, geoPoints, gpxPoints, routeColor, strokeWidth,
                geometryKey, fileId, reversePoints, 0xFF000000);
    }

    /** Overload with a casing colour and no pair colours. */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints,
            int casingColor) {
        addTrackRouteLayers(layers, geoPoints, gpxPoints, routeColor, strokeWidth,
                geometryKey, fileId, reversePoints, casingColor, null, false);
    }

    /**
     * Adds vector layers for one GPX track. Draws a casing line first, then one centre overlay:
     * <ol>
     * <li><b>Paired colours</b>: per-pair colours from {@code pairColors}, used when there is one colour per point
     *     pair.</li>
     * <li><b>Slope gradient</b>: used when slope colouring is on, {@code coloredCasing} is false and there are no
     *     paired colours.</li>
     * <li><b>Coloured fill</b>: a single fill in {@code routeColor} otherwise.</li>
     * </ol>
     * <p>
     * Surface dash overlays are fetched in the background when paved/unpaved display or unpaved warnings are on.
     * Direction arrows go into a shared vector layer when the build has many segments, otherwise into a path layer
     * per track.
     */
    private void addTrackRouteLayers(List<Layer> layers,
            List<GeoPoint> geoPoints,
            List<GpxPoint> gpxPoints,
            int routeColor,
            float strokeWidth,
            String geometryKey,
            String fileId,
            boolean reversePoints,
            int casingColor,
            int[] pairColors,
            boolean coloredCasing) {

        // Use pre-computed thinned points when prepared; otherwise thin on demand.
        List<GeoPoint> renderPts;
        PreparedSeg prepared = preparedSegments.get(geometryKey);
        if (prepared != null) {
            renderPts = prepared.renderGeoPoints;
        } else {
            renderPts = renderDecimateCached(geometryKey, geoPoints);
        }

        // Casing line under everything else.
        if (sharedCasingLayer == null) {
            // The shared layer is created on first use and goes into the list of the track that
            // created it. Later tracks only add drawables to it.
            sharedCasingLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedCasingLayer);
            layers.add(sharedCasingLayer);
        }
        LineDrawable casing = new LineDrawable(renderPts, buildCasingStyle(strokeWidth, casingColor));
        sharedCasingLayer.add(casing);

        // Reuse the casing's geometry for the overlays.
        Geometry renderGeom = casing.getGeometry();

        // Pair colours need exactly one colour per consecutive point pair, for example 5 points
        // and 4 colours. Any other length falls back to slope or plain colour.
        boolean usePairedColors = pairColors != null && gpxPoints != null && gpxPoints.size() >= 2
                && pairColors.length == gpxPoints.size() - 1;
        // Slope colouring yields to pair colours and to a coloured casing.
        boolean doSlopeRender = useSlopeColoring && !coloredCasing && !usePairedColors
                && gpxPoints != null && gpxPoints.size() >= 2;

        // Fill colour when slope and paired colours are off.
        boolean usePlainColor = !doSlopeRender && !usePairedColors;
        if (usePlainColor) {
                if (sharedColorLayer == null) {
                        sharedColorLayer = new DmdVectorLayer(vtmMap);
                        vtmMap.layers().add(sharedColorLayer);
                        layers.add(sharedColorLayer);
                }
                LineDrawable color = new LineDrawable(renderGeom, buildColorStyle(routeColor, strokeWidth));
                sharedColorLayer.add(color);
        }

        // Surface data is fetched only when paved/unpaved display or unpaved warnings are on.
        if (geoPoints.size() >= 2 && tileSourceProvider != null && fileId != null && (showPavedUnpaved || showUnpavedWarnings)) {

            // The fetch belongs to the file being built when it was queued, and that id keys the
            // build checks and the dash layers. fileId is the surface cache key.
            String trackFileId = currentRenderingFileId; // file being built when the fetch was queued
            List<GeoPoint> routePointsCopy = new ArrayList<>(geoPoints); // Copy to prevent modification
            // These are snapshots of the current settings, so later toggles do not change what
            // this queued fetch does.
            boolean showPavedUnpaved = this.showPavedUnpaved;
            boolean hadSlopeOverlay = doSlopeRender || usePairedColors;
            boolean wasMultiFile = buildHasManySegments;
            int snapshotGen = renderGeneration;

            // The counter lives in an array so the lambdas can change it. It starts at 1 and a
            // retry is queued only while it is below 10, so a track gets at most 10 fetch runs (9
            // waits of 3 s, about 27 s) before giving up.
            final int[] fetchRetryCount = {1};
            // Holds the fetch runnable itself so the delayed retry can run it again, because a
            // lambda cannot refer to itself by name.
            final Runnable[] fetchRef = new Runnable[1];

            fetchRef[0] = () -> {
                // Move all work off the UI thread.
                SurfaceDataExtractor.execute(() -> {
                    try {
                        // Bail out if a newer render has started or this build was replaced.
                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                            return;
                        }

                        SurfaceCacheStore cacheStore = surfaceCacheStore;
                        List<SurfaceSegment> segments = null;
                        if (cacheStore != null && fileId != null) {
                            segments = cacheStore.get(fileId);
                            if (segments != null) {
                                Log.d("GpxMapLayers", "Surface cache HIT: " + fileId);
                            }
                        }

                        if (segments == null) {
                            // Cache miss: extract surface data from the offline map sources. If none are loaded yet,
                            // retry every 3 s until the attempt counter reaches 10.
                            List<MapFileTileSource> sources = tileSourceProvider.getMapFileTileSources();
                            if (sources == null || sources.isEmpty()) {
                                int attempt = fetchRetryCount[0];
                                if (attempt < 10) {
                                    Log.d("GpxMapLayers",
                                            "No offline map sources yet (attempt " + attempt + "/10) — retrying in 3000ms");
                                    fetchRetryCount[0]++;
                                    // The retry comes from the main thread after 3 s. The check
                                    // runs again there, so a superseded build stops retrying.
                                    mainHandler.postDelayed(() -> {
                                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                                            return;
                                        }
                                        fetchRef[0].run();
                                    }, 3000);
                                } else {
                                    Log.w("GpxMapLayers",
                                            "No offline map sources after 10 attempts — no surface overlays for this render");
                                }
                                return;
                            }

                            // Prepare reversed points if needed.
                            List<GeoPoint> pointsToExtract = reversePoints ? new ArrayList<>(routePointsCopy) : routePointsCopy;
                            // Only a separate copy is reversed. routePointsCopy keeps its original
                            // order for the segment reversal and the dash builder below.
                            if (reversePoints) {
                                Collections.reverse(pointsToExtract);
                            }

                            // Filter to relevant sources only.
                            List<MapFileTileSource> filteredSources = SurfaceDataExtractor.filterRelevantSources(
                                    sources, pointsToExtract);
                            if (filteredSources.isEmpty()) {
                                Log.d("GpxMapLayers", "No relevant map sources for surface extraction");
                                return;
                            }

                            // Extract surface segments
                            segments = SurfaceDataExtractor.extractSurfaceSegments(pointsToExtract, filteredSources);
                            if (segments == null || segments.isEmpty()) {
                                return; // Nothing to render
                            }

                            // Store in cache for the next render.
                            SurfaceCacheStore storeForPut = surfaceCacheStore;
                            if (storeForPut != null && fileId != null) {
                                // Segments are cached in extraction order, which is reversed when
                                // reversePoints is set. The reversal below therefore lines up
                                // cache hits and fresh results with routePointsCopy in the same
                                // way.
                                storeForPut.put(trackFileId, fileId, segments);
                                Log.d("GpxMapLayers", "Surface cache MISS — stored: " + fileId);
                            }
                        }

                        // Reverse segments to match the geometry if needed.
                        List<SurfaceSegment> renderSegments = reversePoints
                                ? SurfaceRules.reversed(segments, routePointsCopy.size())
                                : segments;

                        // Count known unpaved segments; without any, no overlays are drawn.
                        int unpavedCount = 0;
                        for (SurfaceSegment seg : renderSegments) {
                            if (seg.isUnpavedKnown()) {
                                unpavedCount++;
                            }
                        }
                        if (unpavedCount == 0) {
                            Log.d("GpxMapLayers", "All segments paved — no unpaved overlays needed");
                            return;
                        }
                        Log.d("GpxMapLayers", "Surface extraction: " + segments.size() + " segments, " + unpavedCount
                                + " unpaved");

                        // Build the dash overlay layers on the background thread.
                        DashBuild work = showPavedUnpaved
                                ? buildDashOverlayLayers(routePointsCopy, renderSegments, strokeWidth, routeColor,
                                        hadSlopeOverlay, wasMultiFile)
                                : new DashBuild();
                        // With dashes hidden, no dash layers are built. The fetch above still
                        // fills the surface cache used by the unpaved warnings.
                        List<Layer> dashLayers = work.layers;
                        // Building takes time, so this checks again that the build is still
                        // current before queuing UI work.
                        if (snapshotGen != renderGeneration || !isCurrentBuild(trackFileId, layers)) {
                            return; // superseded while we were building
                        }

                        // Hop onto the UI thread to touch the map.
                        mainHandler.post(() -> {
                            // The generation may have moved on while this post waited in the
                            // queue.
                            if (snapshotGen != renderGeneration)
                                return;
                            // Only add to the file's layer list if it is still the one this build started with.
                            List<Layer> liveLayers = fileLayers.get(trackFileId);
                            // This compares identity, not contents. A rebuild or removal of the
                            // file replaces or drops its list, so dashes queued for an older build
                            // of the same file are thrown away.
                            if (liveLayers == null || liveLayers != layers) {
                                Log.d("GpxMapLayers", "Surface dashes dropped — " + trackFileId
                                        + " was rebuilt or removed since they were queued");
                                return;
                            }

                            for (Layer l : dashLayers) {
                                vtmMap.layers().add(l);
                                liveLayers.add(l);
                                if (l instanceof VectorLayer) {
                                    ((VectorLayer) l).update();
                                }
                            }

                            if (!work.dashes.isEmpty()) {
                                // Outlines and dashes go into one shared pair of layers per file.
                                DmdVectorLayer[] overlay = sharedDashLayersByFile.get(trackFileId);
                                // The first dash batch for a file creates its layer pair. Index 0
                                // holds outlines and is added first, so it draws under index 1,
                                // which holds dashes. Outlines are added only when that first
                                // batch created index 0.
                                if (overlay == null) {
                                    overlay = new DmdVectorLayer[2];
                                    if (!work.outlines.isEmpty()) {
                                        overlay[0] = new DmdVectorLayer(vtmMap);
                                        vtmMap.layers().add(overlay[0]);
                                        liveLayers.add(overlay[0]);
                                    }
                                    overlay[1] = new DmdVectorLayer(vtmMap);
                                    vtmMap.layers().add(overlay[1]);
                                    liveLayers.add(overlay[1]);
                                    sharedDashLayersByFile.put(trackFileId, overlay);
                                }
                                if (overlay[0] != null) {
                                    for (LineDrawable outline : work.outlines) {
                                        overlay[0].add(outline);
                                    }
                                    overlay[0].update();
                                }
                                for (LineDrawable dash : work.dashes) {
                                    overlay[1].add(dash);
                                }
                                overlay[1].update();
                            }

                            // Restore the layer order now that new layers were added.
                            requestLayerReorder();

                            // Redraw right away.
                            vtmMap.updateMap(true);
                        });
                    } catch (Exception e) {
                        // Don't crash app if surface extraction fails
                        Log.w("GpxMapLayers", "Surface extraction error: " + e.getMessage());
                    }
                });
            };

            // The first run happens here on the calling thread, and it only hands the work to the
            // extractor.
            fetchRef[0].run();
        }

        // Slope or pair-colour layers are added after the casing and plain colour, so they sit
        // above them. Dash layers arrive later and are reordered.
        if (doSlopeRender) {
            addSlopeOverlayLayers(layers, gpxPoints, strokeWidth);
        } else if (usePairedColors) {
            addPairColorLayers(layers, gpxPoints, pairColors, strokeWidth);
        }

        // With many segments, all arrows share one vector layer; otherwise each track gets its own
        // path layer.
        if (buildHasManySegments) {
            if (sharedArrowLayer == null) {
                sharedArrowLayer = new DmdVectorLayer(vtmMap);
                sharedArrowStyle = buildArrowVectorStyle();
                vtmMap.layers().add(sharedArrowLayer);
                layers.add(sharedArrowLayer);
                directionArrowLayers.add(sharedArrowLayer);
            }
            // Arrows need at least two points, so a shorter thinned line adds no arrow.
            if (renderPts != null && renderPts.size() >= 2) {
                sharedArrowLayer.add(new LineDrawable(renderGeom, sharedArrowStyle));
            }
        } else {
            PathLayer arrow = createArrowLayer();
            arrow.setPoints(renderPts);
            vtmMap.layers().add(arrow);
            layers.add(arrow);
            directionArrowLayers.add(arrow);
        }
    }

    /**
     * Draws the route coloured by its smoothed elevation grade.
     */
    private void addSlopeOverlayLayers(List<Layer> layers, List<GpxPoint> gpxPoints, float strokeWidth) {
        // Fewer than two points give no pair to colour.
        if (gpxPoints.size() < 2)
            return;

        // Per-pair grade in percent, clamped to +/-50; pairs shorter than 5 m keep a grade of 0.
        int n = gpxPoints.size();
        int segments = n - 1;
        double[] pairGrades = new double[segments];
        double[] pairLen = new double[segments];
        for (int i = 0; i < segments; i++) {
            GpxPoint a = gpxPoints.get(i), b = gpxPoints.get(i + 1);
            double len = haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            pairLen[i] = len;
            // Pairs under 5 m keep a grade of 0, so GPS jitter on short steps cannot produce huge
            // grades. They still count in the moving average.
            if (len < 5.0)
                continue;
            // Grade is rise over run in percent, clamped to ±50. For example, 3 m up over 20 m
            // gives 15.
            pairGrades[i] = Math.max(-50.0, Math.min(50.0, 100.0 * ((b.getEle() - a.getEle()) / len)));
        }
        // Centred moving average over up to five pairs.
        double[] smoothedGrade = new double[segments];
        int smoothWindow = 2;

        for (int i = 0; i < segments; i++) {
            double sum = 0;
            int count = 0;
            // The window shrinks at the ends, so pair 0 averages pairs 0 to 2. It always includes
            // pair i, so count is never zero.
            for (int j = Math.max(0, i - smoothWindow); j <= Math.min(segments - 1, i + smoothWindow); j++) {
                sum += pairGrades[j];
                count++;
            }
            smoothedGrade[i] = sum / count;
        }

        // Debug share mode 2 gives each file its own slope layer instead of the shared one.
        boolean useDebugLayer = debugShareMode() == 2;
        // A debug layer is filled first and added to the map only after update(). The shared layer
        // is not updated here.
        if (!useDebugLayer && sharedSlopeLayer == null) {
            sharedSlopeLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedSlopeLayer);
            layers.add(sharedSlopeLayer);
        }
        VectorLayer targetLayer = useDebugLayer ? new DmdVectorLayer(vtmMap) : sharedSlopeLayer;

        List<GeoPoint> reusablePts = new ArrayList<>(2);

        // With a chunk length set, one colour per chunk of that many metres.
        double chunkMeters = slopeChunkMeters();
        if (chunkMeters > 0.0) {
            int piecesDrawn = addSlopeChunks(targetLayer, gpxPoints, smoothedGrade, pairLen, chunkMeters, strokeWidth);
            if (useDebugLayer) {
                targetLayer.update();
                vtmMap.layers().add(targetLayer);
                layers.add(targetLayer);
            }
            Log.d("GpxMapLayers", "Slope gradient: " + segments + " point pairs drawn as " + piecesDrawn
                    + " lines (one colour per " + (int) chunkMeters + " m)");
            return;
        }

        // Otherwise one line per point pair.
        int drawn = 0;
        for (int i = 0; i < segments; i++) {
            GpxPoint a = gpxPoints.get(i), b = gpxPoints.get(i + 1);
            int col = slopeToGradientColor(smoothedGrade[i]);
            Style st = buildSlopeSegmentStyle(col, strokeWidth);
            reusablePts.clear();
            reusablePts.add(new GeoPoint(a.getLat(), a.getLon()));
            reusablePts.add(new GeoPoint(b.getLat(), b.getLon()));
            targetLayer.add(new LineDrawable(reusablePts, st));
            drawn++;
        }

        if (useDebugLayer) {
            targetLayer.update();
            vtmMap.layers().add(targetLayer);
            layers.add(targetLayer);
        }

        Log.d("GpxMapLayers", "Slope gradient: " + drawn
                + " pieces added to the file's slope layer");
    }

    /**
     * Draws one coloured line per stretch of the route that shares a colour, using the per-pair colours from
     * {@code pairColors}. Each stretch is its own {@link LineDrawable} with a full {@link Style}.
     */
    private void addPairColorLayers(List<Layer> layers, List<GpxPoint> gpxPoints, int[] pairColors, float strokeWidth) {
        // Debug share mode 2 gives each file its own layer instead of the shared slope layer.
        boolean useDebugLayer = debugShareMode() == 2;
        if (!useDebugLayer && sharedSlopeLayer == null) {
            sharedSlopeLayer = new DmdVectorLayer(vtmMap);
            vtmMap.layers().add(sharedSlopeLayer);
            layers.add(sharedSlopeLayer);
        }
        VectorLayer targetLayer = useDebugLayer ? new DmdVectorLayer(vtmMap) : sharedSlopeLayer;

        List<GeoPoint> pieceBuffer = new ArrayList<>();
        // The caller guarantees at least two points and exactly one colour per pair.
        GpxPoint first = gpxPoints.get(0);
        pieceBuffer.add(new GeoPoint(first.getLat(), first.getLon()));
        int currentColor = pairColors[0];
        int piecesDrawn = 0;

        for (int i = 0; i < pairColors.length; i++) {
            // A colour change closes the current line. For example, colours A, A, B draw points
            // 0–2 in A and 2–3 in B.
            if (pairColors[i] != currentColor) {
                // Colour changed — flush the current piece.
                targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(currentColor, strokeWidth)));
                piecesDrawn++;
                // Start a new piece seeded with the shared endpoint so there is no gap.
                GeoPoint sharedPt = pieceBuffer.get(pieceBuffer.size() - 1);
                pieceBuffer = new ArrayList<>();
                pieceBuffer.add(sharedPt);
                currentColor = pairColors[i];
            }
            GpxPoint next = gpxPoints.get(i + 1);
            pieceBuffer.add(new GeoPoint(next.getLat(), next.getLon()));
        }
        // Flush the last piece.
        if (pieceBuffer.size() >= 2) {
            // The buffer always holds at least two points here, since every pair appends a point
            // after any flush.
            targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(currentColor, strokeWidth)));
            piecesDrawn++;
        }

        if (useDebugLayer) {
            targetLayer.update();
            vtmMap.layers().add(targetLayer);
            layers.add(targetLayer);
        }

        Log.d("GpxMapLayers", "Pair colours: " + pairColors.length + " point pairs drawn as " + piecesDrawn
                + " lines");
    }

    /**
     * Pools the smoothed grade over chunks of at least {@code chunkMeters} and draws one line per run of chunks
     * with the same rounded grade. Returns the number of lines drawn.
     */
    private int addSlopeChunks(VectorLayer targetLayer,
            List<GpxPoint> gpxPoints,
            double[] smoothedGrade,
            double[] pairLen,
            double chunkMeters,
            float strokeWidth) {
        List<GeoPoint> pieceBuffer = new ArrayList<>();
        int chunkPairStart = 0;
        // Holds the last grade bucket, not a colour. MIN_VALUE never matches a bucket, but the
        // first chunk finds the buffer empty, so nothing is flushed for it.
        int lastColor = Integer.MIN_VALUE;
        int piecesDrawn = 0;

        while (chunkPairStart < smoothedGrade.length) {
            double gradeDistanceSum = 0;
            double distance = 0;
            int chunkPairEnd = chunkPairStart;
            // A chunk closes on the first pair that brings it to chunkMeters, so it can run past
            // that length. The last chunk may be shorter.
            while (chunkPairEnd < smoothedGrade.length && distance < chunkMeters) {
                // The 0.01 m floor keeps distance above zero, so the division below never divides
                // by zero. It also lets runs of duplicate points still move the chunk forward.
                double len = Math.max(pairLen[chunkPairEnd], 0.01);
                gradeDistanceSum += smoothedGrade[chunkPairEnd] * len;
                distance += len;
                chunkPairEnd++;
            }

            double pooledGrade = gradeDistanceSum / distance;
            // Grades are bucketed to whole percent within ±30, and a new line starts only when the
            // bucket changes. For example, pooled grades of 7.4 and 6.6 both round to 7 and share
            // one line.
            int displayGradeBucket = (int) Math.round(Math.max(-30.0, Math.min(30.0, pooledGrade)));

            if (displayGradeBucket != lastColor && !pieceBuffer.isEmpty()) {
                targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(slopeToGradientColor(lastColor), strokeWidth)));
                piecesDrawn++;
                // The next line is seeded with the last point so that adjacent colours meet
                // without a gap.
                GeoPoint sharedPt = pieceBuffer.get(pieceBuffer.size() - 1);
                pieceBuffer = new ArrayList<>();
                pieceBuffer.add(sharedPt);
            }

            if (pieceBuffer.isEmpty()) {
                GpxPoint start = gpxPoints.get(chunkPairStart);
                pieceBuffer.add(new GeoPoint(start.getLat(), start.getLon()));
            }
            for (int i = chunkPairStart; i < chunkPairEnd; i++) {
                GpxPoint next = gpxPoints.get(i + 1);
                pieceBuffer.add(new GeoPoint(next.getLat(), next.getLon()));
            }

            lastColor = displayGradeBucket;
            chunkPairStart = chunkPairEnd;
        }

        if (pieceBuffer.size() >= 2) {
            targetLayer.add(new LineDrawable(pieceBuffer, buildSlopeSegmentStyle(slopeToGradientColor(lastColor), strokeWidth)));
            piecesDrawn++;
        }
        return piecesDrawn;
    }

    /**
     * The grade is clamped to the stop range and blended linearly between the two stops around it.
     * For example, 10 % lies halfway between the 5 and 15 stops, so fraction is 0.5.
     */
    private static int slopeToGradientColor(double grade) {
        double g = Math.max(-30.0, Math.min(30.0, grade));

        if (g <= SLOPE_GRADIENT_STOPS_PCT[0]) {
            return SLOPE_GRADIENT_STOPS_COLOR[0];
        }
        if (g >= SLOPE_GRADIENT_STOPS_PCT[SLOPE_GRADIENT_STOPS_PCT.length - 1]) {
            return SLOPE_GRADIENT_STOPS_COLOR[SLOPE_GRADIENT_STOPS_COLOR.length - 1];
        }

        for (int i = 0; i < SLOPE_GRADIENT_STOPS_PCT.length - 1; i++) {
            double start = SLOPE_GRADIENT_STOPS_PCT[i];
            double end = SLOPE_GRADIENT_STOPS_PCT[i + 1];
            if (g >= start && g <= end) {
                float fraction = (float) ((g - start) / (end - start));
                return lerpColor(SLOPE_GRADIENT_STOPS_COLOR[i], SLOPE_GRADIENT_STOPS_COLOR[i + 1], fraction);
            }
        }
        // Reached only for a NaN grade, because NaN fails every comparison above. It gets the
        // colour of the 0 % stop.
        return 0xFF22C55E;
    }

    /**
     * Maps a surface segment to a quality colour, using its tracktype first, then its surface, then its smoothness.
     *
     * @param seg Surface segment with tracktype, surface and smoothness info
     * @return ARGB color int for quality classification
     */
    private static int surfaceQualityColor(SurfaceSegment seg) {
        // The first field holding a listed value decides, in the order tracktype, surface,
        // smoothness. An unlisted value falls through to the next field.
        if (seg.tracktype != null) {
            switch (seg.tracktype) {
                case "grade5":
                    return 0xFFFF2400;
                case "grade4":
                    return 0xFFFF9000;
                case "grade3":
                    return 0xFFFFFC00;
                case "grade2":
                    return 0xFF58EC54;
                case "grade1":
                    return 0xFF00FF24;
            }
        }
        if (seg.surface != null) {
            switch (seg.surface) {
                case "mud":
                case "sand":
                case "rock":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return 0xFFFF2400;
                case "ground":
                case "earth":
                case "dirt":
                    return 0xFF58EC54;
                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return 0xFFFFFC00;
                case "compacted":
                case "fine_gravel":
                case "gravel":
                case "pebblestone":
                case "unpaved":
                case "shells":
                    return 0xFF00FF24;
                case "salt":
                case "ice":
                case "snow":
                case "woodchips":
                    return 0xFFFF9000;
            }
        }

        if (seg.smoothness != null) {
            switch (seg.smoothness) {
                case "excellent":
                case "good":
                    return 0xFF00FF24;
                case "bad":
                    return 0xFFFFFC00;
                case "intermediate":
                    return 0xFF58EC54;
                case "horrible":
                    return 0xFFFF9000;
                case "very_bad":
                    return 0xFFFF9000;
                case "very_horrible":
                    return 0xFFFF2400;
                case "impassable":
                    return 0xFFFF2400;
            }
        }

        // Default: a neutral light tone if we don't know enough about the surface.
        return 0xFFE0D1BA;
    }

    /** Great-circle distance in metres between two coordinates. */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLon = dLon / 2.0;
        double h = sinLat + cosProduct * Math.sin(halfLon) * Math.sin(halfLon);
        // 1.2742E07 m is twice the mean Earth radius of 6371 km, as the haversine distance is
        // 2R·atan2(√h, √(1−h)).
        return 1.2742E07 * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
    }
}
