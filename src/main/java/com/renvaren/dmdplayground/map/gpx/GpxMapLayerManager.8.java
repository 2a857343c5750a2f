package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.utils.FontCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

/**
 * Manages the VTM overlay layers for loaded GPX files.
 */
public class GpxMapLayerManager {

    // ── State ────────────────────────────────────────────────────────────────

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;


    /**
     * All currently loaded files, keyed by GpxFile.id.
     */
    private final Map<String, GpxFile> mountedFilesById = new HashMap<>();

    private ItemizedLayer lastPositionMarkerLayer;
    private AtlasItemizedLayer riderReportLayer;

    // Measure control pins layer
    private ItemizedLayer measurePinsLayer;
    // Line rendered between measure pins (casing + orange line)
    private PathLayer measureSpanCasing;
    private PathLayer measureSpanLine;

    /**
     * This holds the result of one polyline scan: the nearest segment's end indices, the clamped
     * fraction t along it, and the squared pixel distance. The distance is Double.MAX_VALUE when
     * no segment was measured.
     */
    private static final class SegProj {
        int aIdx, bIdx;
        double t;
        double distSq;
    }

    private boolean tapHitsLastPositionPin(float tapX, float tapY) {
        org.oscim.map.Map map = vtmMap;
        ItemizedLayer layer = lastPositionMarkerLayer;
        if (map == null || layer == null || !layer.isEnabled()) {
            return false;
        }
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        // Viewport screen points are relative to the map center, so the tap is shifted the same
        // way. isInside then takes the tap offset from the marker's own point.
        float xTap = tapX - cx;
        float yTap = tapY - cy;
        Point p = new Point();
        boolean[] hit = { false };
        // The layer's monitor is held while iterating, so item-list edits made under the same lock
        // cannot interleave with the scan.
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                map.viewport().toScreenPoint(item.getPoint(), p);
                float mx = (float) (xTap - p.x);
                float my = (float) (yTap - p.y);
                if (sym.isInside(mx, my)) {
                    hit[0] = true;
                    break;
                }
            }
        }
        return hit[0];
    }

    private boolean tapHitsRiderReport(float tapX, float tapY) {
        org.oscim.map.Map map = vtmMap;
        AtlasItemizedLayer layer = riderReportLayer;
        if (map == null || layer == null || !layer.isEnabled()) {
            return false;
        }
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        float xTap = tapX - cx;
        float yTap = tapY - cy;
        Point p = new Point();
        boolean[] hit = { false };
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                map.viewport().toScreenPoint(item.getPoint(), p);
                float mx = (float) (xTap - p.x);
                float my = (float) (yTap - p.y);
                if (sym.isInside(mx, my)) {
                    hit[0] = true;
                    break;
                }
            }
        }
        return hit[0];
    }

    // ── Measure line tap mode ─────────────────────────────────────────────────

    /** Listener notified when the user taps on the currently-selected measure line. */
    public interface MeasureLineTapListener {
        void onMeasureLineTap(TappedLinePoint tapped);
    }

    /**
     * Listener used while capturing taps on map lines.
     */
    public interface LineTapCapture {
        boolean onCapturedLineTap(TappedLinePoint tapped);
    }

    private String measureTapFileId;
    private boolean measureTapIsTrack;
    private int measureTapIndex;
    private MeasureLineTapListener measureTapListener;
    private LineTapCapture lineTapCapture;
    private boolean measureTapSwallowsMisses;

    /**
     * Arms a tap listener on the GPX line identified by (fileId, isTrack, index).
     * Call again to re-arm (the previous arming is replaced).
     */
    public void armMeasureLineTap(String fileId, boolean isTrack, int index,
                                  MeasureLineTapListener listener) {
        this.measureTapFileId = fileId;
        this.measureTapIsTrack = isTrack;
        this.measureTapIndex = index;
        this.measureTapListener = listener;
        // Only one listener is active at a time. Arming measure mode clears any line-tap capture.
        this.lineTapCapture = null;
        // In measure mode, taps that miss the line are swallowed. armLineTapCapture turns this
        // off, and disarm restores it as the default.
        this.measureTapSwallowsMisses = true;
    }

    /**
     * Arms line tap capture, replacing any measure-line listener. Misses are not swallowed.
     *
     * @param currentFileId     file the caller considers "currently selected" (may be null).
     * @param currentIsTrack    whether the caller's current selection is a track.
     * @param currentIndex      index of the caller's current selection.
     * @param listener          invoked for captured taps.
     */
    public void armLineTapCapture(String currentFileId, boolean currentIsTrack,
                                  int currentIndex, LineTapCapture listener) {
        this.measureTapFileId = currentFileId;
        this.measureTapIsTrack = currentIsTrack;
        this.measureTapIndex = currentIndex;
        // Clearing the measure listener here keeps the two tap modes exclusive.
        this.measureTapListener = null;
        this.lineTapCapture = listener;
        this.measureTapSwallowsMisses = false;
    }

    /** Disarms the measure line tap listeners. */
    public void disarmMeasureLineTap() {
        this.measureTapFileId = null;
        this.measureTapListener = null;
        this.lineTapCapture = null;
        this.measureTapSwallowsMisses = true;
    }

    /**
     * Only the single armed track or route is tested, with tracks searched across all their
     * segments. This returns null when nothing is armed, the index is out of range, or no segment
     * lies within tolerance.
     */
    private TappedLinePoint findTappedPointOnMeasureLine(float tapScreenX, float tapScreenY, float tolerancePx) {
        org.oscim.map.Map map = vtmMap;
        if (map == null || measureTapFileId == null) return null;
        GpxFile file = mountedFilesById.get(measureTapFileId);
        if (file == null) return null;

        int w = map.getWidth();
        int h = map.getHeight();
        if (w <= 0 || h <= 0) return null;

        Point screen = new Point();
        SegProj sp = new SegProj();
        List<GpxPoint> bestPoints = null;
        int bestA = -1, bestB = -1;
        double bestT = 0;

        double[] bbox = tapGeoToleranceBox(tapScreenX, tapScreenY, tolerancePx);
        double tolPx = tolerancePx;
        double earlySq = tolPx * tolPx;
        // Seeding the best distance with the tolerance squared means a line counts only when it is
        // strictly closer than the tolerance. For example, 12 px gives 144.
        double bestDistSq = earlySq;

        if (measureTapIsTrack) {
            List<GpxTrack> tracks = file.getTracks();
            if (tracks == null || measureTapIndex < 0 || measureTapIndex >= tracks.size()) return null;
            GpxTrack track = tracks.get(measureTapIndex);
            if (track == null) return null;
            List<List<GpxPoint>> segments = track.getSegments();
            if (segments == null) return null;
            int bestSegIdx = -1;
            for (int s = 0; s < segments.size(); s++) {
                List<GpxPoint> segPts = segments.get(s);
                minScreenDistSqToPolyline(segPts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                if (sp.distSq < bestDistSq) {
                    bestDistSq = sp.distSq;
                    bestPoints = segPts;
                    bestSegIdx = s;
                    bestA = sp.aIdx;
                    bestB = sp.bIdx;
                    bestT = sp.t;
                }
            }
            if (bestPoints == null) return null;
            return buildTappedLinePoint(file, true, measureTapIndex, bestPoints, track, bestSegIdx,
                    bestA, bestB, bestT);
        } else {
            List<GpxRoute> routes = file.getRoutes();
            if (routes == null || measureTapIndex < 0 || measureTapIndex >= routes.size()) return null;
            GpxRoute route = routes.get(measureTapIndex);
            if (route == null) return null;
            // A route is measured along its calculated geometry when one exists, otherwise along
            // its raw points. findTappedLinePoint makes the same choice.
            bestPoints = route.hasCalculatedRoute() ? route.getCalculatedPoints() : route.getPoints();
            minScreenDistSqToPolyline(bestPoints, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
            // The route branch tests the tolerance directly, because it evaluates one polyline
            // instead of keeping a running best.
            if (sp.distSq >= earlySq) return null;
            bestA = sp.aIdx;
            bestB = sp.bIdx;
            bestT = sp.t;
            return buildTappedLinePoint(file, false, measureTapIndex, bestPoints, null, -1,
                    bestA, bestB, bestT);
        }
    }

    /**
     * Draws numbered vector pins.
     *
     * @param geoPoints null/empty = remove; each entry is {@code {latitude, longitude}} in degrees.
     */
    public void showMeasurePins(List<double[]> geoPoints) {
        // The old pin layer is always removed first, so each call replaces the full set of pins
        // rather than adding to it.
        if (measurePinsLayer != null) {
            vtmMap.layers().remove(measurePinsLayer);
            measurePinsLayer = null;
        }
        if (geoPoints == null || geoPoints.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }
        // Create the layer with a placeholder symbol (required by the constructor).
        measurePinsLayer = new ItemizedLayer(vtmMap, createMeasurePinSymbol(1));
        for (int i = 0; i < geoPoints.size(); i++) {
            double[] ll = geoPoints.get(i);
            if (ll == null || ll.length < 2) continue;
            // ll[0] is latitude and ll[1] is longitude. Numbers follow the list position, so a
            // skipped malformed entry leaves a gap in the numbering.
            MarkerItem mi = new MarkerItem("", "", new GeoPoint(ll[0], ll[1]));
            mi.setMarker(createMeasurePinSymbol(i + 1));
            measurePinsLayer.addItem(mi);
        }
        vtmMap.layers().add(measurePinsLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /** Removes all measure pin markers. */
    public void removeMeasurePins() {
        showMeasurePins(null);
    }

    private MarkerSymbol createMeasurePinSymbol(int indexOneBased) {
        // The pin is 30 dp square. For example, dpiScaled 2 gives 60 px with a 24 px radius and 30
        // px text.
        int sz = (int) (dpiScaled * 30f);
        Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float cy = sz / 2f;
        float r = sz * 0.40f;

        // Soft shadow halo
        p.setColor(0x55000000);
        p.setStyle(android.graphics.Paint.Style.FILL);
        c.drawCircle(cx, cy + 1.2f * dpiScaled, r, p);

        // Orange bubble
        p.setColor(0xFFFF9800);
        c.drawCircle(cx, cy, r, p);

        // White outline
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f * dpiScaled);
        c.drawCircle(cx, cy, r, p);

        // Number
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTextSize(sz * 0.50f);
        p.setTypeface(FontCache.getBold(context));
        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down until the digits are centered vertically on cy.
        float ty = cy - ((p.descent() + p.ascent()) / 2f);
        c.drawText(String.valueOf(indexOneBased), cx, ty, p);

        Bitmap argb = bmp;
        org.oscim.backend.canvas.Bitmap vtmBmp = new AndroidBitmap(argb);
        return new MarkerSymbol(vtmBmp, MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Draws a black casing + solid orange line.
     *
     * @param geoPoints null or empty = remove; needs at least 2 points otherwise.
     */
    public void showMeasureSpan(List<GeoPoint> geoPoints) {
        if (geoPoints == null || geoPoints.size() < 2) {
            removeMeasureSpan();
            return;
        }
        if (vtmMap == null) return;

        // Both path layers are created together on first use and then reused. Later calls only
        // replace their points.
        if (measureSpanLine == null) {
            LineStyle casingStyle = LineStyle.builder()
                    .strokeWidth(dpiScaled * 7f)
                    .color(0xFF000000)
                    .fixed(true)
                    .randomOffset(false)
                    .cap(Paint.Cap.ROUND)
                    .build();
            LineStyle lineStyle = LineStyle.builder()
                    .strokeWidth(dpiScaled * 4.5f)
                    .color(0xFFFF9800)
                    .fixed(true)
                    .randomOffset(false)
                    .cap(Paint.Cap.ROUND)
                    .build();
            measureSpanCasing = new PathLayer(vtmMap, casingStyle);
            measureSpanLine = new PathLayer(vtmMap, lineStyle);
            // The casing is added before the line so the orange line draws on top. The 7 dp
            // against 4.5 dp widths leave a 1.25 dp black border on each side.
            vtmMap.layers().add(measureSpanCasing);
            vtmMap.layers().add(measureSpanLine);
            requestLayerReorder();
        }
        measureSpanCasing.setPoints(geoPoints);
        measureSpanLine.setPoints(geoPoints);
        vtmMap.updateMap(true);
    }

    /** Removes the two-pin connecting line (casing + orange line). */
    public void removeMeasureSpan() {
        if (measureSpanCasing != null) {
            vtmMap.layers().remove(measureSpanCasing);
            measureSpanCasing = null;
        }
        if (measureSpanLine != null) {
            vtmMap.layers().remove(measureSpanLine);
            measureSpanLine = null;
        }
        requestLayerReorder();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    /** Returns the measure-span layers, or empty. */
    public List<Layer> getMeasureOverlayLayers() {
        // An empty list is returned unless both layers exist. When they do, the casing always
        // comes before the line.
        if (measureSpanCasing == null || measureSpanLine == null) return Collections.emptyList();
        List<Layer> out = new ArrayList<>(2);
        out.add(measureSpanCasing);
        out.add(measureSpanLine);
        return out;
    }

    private TappedLinePoint findTappedLinePoint(float tapScreenX, float tapScreenY, float tolerancePx) {
        org.oscim.map.Map map = vtmMap;
        if (map == null) return null;
        int w = map.getWidth();
        int h = map.getHeight();
        if (w <= 0 || h <= 0) return null;

        Point screen = new Point();
        SegProj sp = new SegProj();

        GpxFile bestFile = null;
        List<GpxPoint> bestPoints = null;
        int bestIndex = -1;
        boolean bestIsTrack = false;
        GpxTrack bestTrack = null;
        int bestSegIdx = -1;
        int bestA = -1, bestB = -1;
        double bestT = 0;

        double[] bbox = tapGeoToleranceBox(tapScreenX, tapScreenY, tolerancePx);
        double tolPx = tolerancePx;
        double earlySq = tolPx * tolPx;
        // Only strict improvements replace the best match. On a tie the first candidate wins:
        // tracks before routes within a file. The order of files follows HashMap iteration.
        double bestDistSq = earlySq;

        for (GpxFile file : mountedFilesById.values()) {
            // Hidden files and navigation files are never tappable. Hidden tracks and routes are
            // skipped below.
            if (file == null || !file.isVisible() || file.isNavigation()) continue;
            List<GpxTrack> trks = file.getTracks();
            for (int i = 0; trks != null && i < trks.size(); i++) {
                GpxTrack trk = trks.get(i);
                if (trk == null || !trk.isVisible()) continue;
                List<List<GpxPoint>> segments = trk.getSegments();
                if (segments == null) continue;
                for (int s = 0; s < segments.size(); s++) {
                    List<GpxPoint> segPts = segments.get(s);
                    minScreenDistSqToPolyline(segPts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                    if (sp.distSq < bestDistSq) {
                        bestDistSq = sp.distSq;
                        bestFile = file; bestPoints = segPts;
                        bestIndex = i; bestIsTrack = true;
                        bestTrack = trk; bestSegIdx = s;
                        bestA = sp.aIdx; bestB = sp.bIdx; bestT = sp.t;
                    }
                }
            }
            List<GpxRoute> routes = file.getRoutes();
            for (int i = 0; routes != null && i < routes.size(); i++) {
                GpxRoute rte = routes.get(i);
                if (rte == null || !rte.isVisible()) continue;
                List<GpxPoint> routePts = rte.hasCalculatedRoute() ? rte.getCalculatedPoints() : rte.getPoints();
                minScreenDistSqToPolyline(routePts, tapScreenX, tapScreenY, w, h, screen, sp, bbox);
                if (sp.distSq < bestDistSq) {
                    bestDistSq = sp.distSq;
                    bestFile = file; bestPoints = routePts;
                    bestIndex = i; bestIsTrack = false;
                    bestTrack = null; bestSegIdx = -1;
                    bestA = sp.aIdx; bestB = sp.bIdx; bestT = sp.t;
                }
            }
        }
        if (bestFile == null || bestPoints == null) return null;
        return buildTappedLinePoint(bestFile, bestIsTrack, bestIndex, bestPoints, bestTrack, bestSegIdx,
                bestA, bestB, bestT);
    }

    private TappedLinePoint buildTappedLinePoint(GpxFile file, boolean isTrack, int index,
                                                 List<GpxPoint> points, GpxTrack track,
                                                 int bestSegIdx, int bestA, int bestB, double bestT) {
        if (points == null || bestA < 0 || bestB < 0
                || bestA >= points.size() || bestB >= points.size()) return null;

        GpxPoint ptA = points.get(bestA), ptB = points.get(bestB);
        if (ptA == null || ptB == null) return null;
        // The tapped position is interpolated linearly in degrees using the fraction t from screen
        // space. For example, A at lon 20, B at lon 21 and t = 0.25 give lon 20.25.
        double lat = ptA.getLat() + bestT * (ptB.getLat() - ptA.getLat());
        double lon = ptA.getLon() + bestT * (ptB.getLon() - ptA.getLon());

        double toCursorM = partialLengthM(points, bestA, bestB, bestT);
        double travelled;
        double remaining;

        // For a track, the full length of earlier segments is added to the partialLengthM result,
        // and reversal swaps the two sides. For example, segments of 1000 m and 500 m with a tap
        // 200 m into the second give 1200 m travelled and 300 m remaining. Reversed, they give 300
        // m and 1200 m. Gaps between segments add no distance.
        if (isTrack && track != null) {
            List<List<GpxPoint>> segs = track.getSegments();
            double totalAll = 0.0;
            double segsBefore = 0.0;
            for (int s = 0; s < segs.size(); s++) {
                double segLen = polylineLengthM(segs.get(s));
                if (s < bestSegIdx) segsBefore += segLen;
                totalAll += segLen;
            }
            double travelledBase = segsBefore + toCursorM;
            travelled = track.isReversed() ? (totalAll - travelledBase) : travelledBase;
            remaining = totalAll - travelled;
        } else {
            double totalMeters = polylineLengthM(points);
            remaining = Math.max(0.0, totalMeters - toCursorM);
            travelled = Math.max(0.0, toCursorM);
        }
        // These clamps keep both values at zero or above when rounding makes the track arithmetic
        // come out slightly negative.
        if (travelled < 0.0) travelled = 0.0;
        if (remaining < 0.0) remaining = 0.0;
        return new TappedLinePoint(file.getId(), isTrack, index, lat, lon, travelled, remaining);
    }

    /**
     * Minimum squared screen distance from (tapXPx, tapYPx) to any segment of {@code geom}.
     * Viewport screen points are relative to the map center and are shifted by half the map size.
     *
     * <p>Pass the result of {@link #tapGeoToleranceBox} as {@code geoBox} to skip
     * coordinate-projection for segments whose bounding box is clearly outside the tap
     * tolerance.
     */
    private void minScreenDistSqToPolyline(List<GpxPoint> geom,
                                          float tapXPx, float tapYPx,
                                          int mapW, int mapH,
                                          Point screen, SegProj out,
                                          double[] geoBox) {
        // The result is reset on every call, so a null or one-point polyline reports
        // Double.MAX_VALUE and indices of -1. Callers compare against tolerance squared and never
        // accept that.
        out.distSq = Double.MAX_VALUE;
        out.aIdx = -1;
        out.bIdx = -1;
        out.t = 0;
        if (geom == null || geom.size() < 2) return;

        // geoBox = {minLat, maxLat, minLon, maxLon} degrees.
        // Segments entirely outside this box cannot contain a tap within tolerance.
        double minLat = geoBox[0], maxLat = geoBox[1];
        double minLon = geoBox[2], maxLon = geoBox[3];

        double cx = mapW / 2.0;
        double cy = mapH / 2.0;
        float prevX = 0, prevY = 0;
        double prevLat = 0, prevLon = 0;
        boolean havePrev = false, prevScreenOk = false;

        for (int i = 0; i < geom.size(); i++) {
            GpxPoint gp = geom.get(i);
            // A null vertex breaks the polyline: the next real point starts a new run, so no
            // segment is ever measured across the gap. Because of this, the previous point is
            // always index i - 1 when a segment is measured.
            if (gp == null) { havePrev = false; prevScreenOk = false; continue; }

            double lat = gp.getLat(), lon = gp.getLon();

            if (!havePrev) {
                havePrev = true;
                prevScreenOk = false;
                prevLat = lat;
                prevLon = lon;
                continue;
            }

            // Skip the full projection if the segment's bounding box is entirely
            // outside the tap tolerance window — no need to project its corners.
            if ((prevLat < minLat && lat < minLat) ||
                (prevLat > maxLat && lat > maxLat) ||
                (prevLon < minLon && lon < minLon) ||
                (prevLon > maxLon && lon > maxLon)) {
                havePrev = true;
                prevScreenOk = false;
                prevLat = lat;
                prevLon = lon;
                continue;
            }

            try {
                float sx0, sy0, sx1, sy1;
                // This reuses the end point projected in the last iteration, so a run of visible
                // segments projects each vertex once rather than twice.
                if (prevScreenOk) {
                    sx0 = prevX; sy0 = prevY;
                } else {
                    double px0 = MercatorProjection.longitudeToX(prevLon);
                    double py0 = MercatorProjection.latitudeToY(prevLat);
                    vtmMap.viewport().toScreenPoint(px0, py0, screen);
                    // Viewport screen points are relative to the map center, so half the map size
                    // is added to get the same top-left pixel space as the tap.
                    sx0 = (float) (cx + screen.x);
                    sy0 = (float) (cy + screen.y);
                }
                double px1 = MercatorProjection.longitudeToX(lon);
                double py1 = MercatorProjection.latitudeToY(lat);
                vtmMap.viewport().toScreenPoint(px1, py1, screen);
                sx1 = (float) (cx + screen.x);
                sy1 = (float) (cy + screen.y);

                double ddx = sx1 - sx0, ddy = sy1 - sy0;
                double segLenSq = ddx * ddx + ddy * ddy;
                // t is the tap's projection onto the segment as a fraction from A to B. Clamping
                // it to [0, 1] gives the nearest point on the segment, not on the infinite line.
                // For example, a tap at (100, 50) and a segment from (0, 0) to (200, 0) give t =
                // 0.5, a projection of (100, 0) and distSq = 2500. A zero-length segment uses t =
                // 0.
                double t = segLenSq <= 0 ? 0 : ((tapXPx - sx0) * ddx + (tapYPx - sy0) * ddy) / segLenSq;
                if (t < 0) t = 0; else if (t > 1) t = 1;
                double projX = sx0 + t * ddx, projY = sy0 + t * ddy;
                double distSq = (projX - tapXPx) * (projX - tapXPx) + (projY - tapYPx) * (projY - tapYPx);
                if (distSq < out.distSq) {
                    out.distSq = distSq;
                    out.aIdx = i - 1; out.bIdx = i; out.t = t;
                }
                prevX = sx1; prevY = sy1; prevScreenOk = true;
            } catch (Throwable ignored) {
                prevScreenOk = false;
            }
            prevLat = lat; prevLon = lon;
        }
    }

}
