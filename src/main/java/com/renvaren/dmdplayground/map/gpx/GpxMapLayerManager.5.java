package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.SystemClock;
import com.renvaren.dmdplayground.map.directline.StraightLineStyles;
import com.renvaren.dmdplayground.map.views.CurveIconGenerator;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

public class GpxMapLayerManager {
    // Distance-pin interval choices, indexed by distancePinsIntervalIdx. Metric reads
    // kilometres and imperial reads miles via UnitUtils.
    public static final int[] DISTANCE_PIN_INTERVALS = {25, 50, 100, 250, 500};

    // One past the last hide distance: the "never hide" choice.
    public static final int AUTO_POI_HIDE_NEVER_IDX = GpxMapLayerManager.AUTO_POI_HIDE_DISTANCES_KM.length;

    private final Context context;
    private final org.oscim.map.Map vtmMap;

    // Small access-order LRU of labeled marker symbols, capped at 200 entries.
    private final Map<String, MarkerSymbol> labeledSymbolCache = Collections
            .synchronizedMap(new LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    return size() > 200;
                }
            });

    private int hubLocationLabelSizePercent = 0;

    private int autoPoiHideIdx;

    private static int clampAutoPoiHideIdx(int idx) {
        if (idx < 0) return 0;
        // AUTO_POI_HIDE_NEVER_IDX, one past the last distance, is a valid value here. Code that
        // indexes AUTO_POI_HIDE_DISTANCES_KM must first check isAutoPoiZoomHideActive.
        if (idx > AUTO_POI_HIDE_NEVER_IDX) return AUTO_POI_HIDE_NEVER_IDX;
        return idx;
    }

    private boolean isAutoPoiZoomHideActive() {
        return autoPoiHideIdx != AUTO_POI_HIDE_NEVER_IDX;
    }

    private int waypointLabelSizePercent;

    /** Waypoint label size in percent. */
    public int getWaypointLabelSizePercent() {
        return waypointLabelSizePercent;
    }

    public void setWaypointLabelSizePercent(int percent) {
        // Sizes clamp to 100..200 percent before being stored, saved and used to rebake labels.
        waypointLabelSizePercent = clampLabelSize(percent);
        labeledSymbolCache.clear(); // cached labeled markers are baked at the old size
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_waypoint_label_size_percent"), waypointLabelSizePercent).apply();
        // hub places without a size of their own follow the waypoint size; rebake them too
        if (hubLocationLabelSizePercent == 0) relabelHubPlaces();
        // group drawing labels are baked at the old size as well
        relabelGroupDrawings();
    }

    private static int clampLabelSize(int p) {
        if (p < 100) return 100;
        if (p > 200) return 200;
        return p;
    }

    private boolean distancePinsEnabled;
    private int distancePinsIntervalIdx;
    private final HashMap<String, MarkerSymbol> distancePinSymbols;
    private boolean showTrackRouteEta;
    private boolean compactProgress;
    private boolean showNextWaypointEta;
    private boolean showNextThreeWaypoints;
    private int trackNavigationMode;
    private boolean trackNavCurveAlertFlash;
    private boolean trackNavCurveAlertVoice;
    private boolean trackNavRouteLine;
    private int trackNavRouteLineMode;
    private float trackNavRouteLineWidth;
    private int trackNavRouteLineColor;

    public boolean isDistancePinsEnabled() {
        return distancePinsEnabled;
    }

    public void setDistancePinsEnabled(boolean enabled) {
        this.distancePinsEnabled = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_distance_pins_enabled"), enabled).apply();
    }

    public int getDistancePinsIntervalIdx() {
        return distancePinsIntervalIdx;
    }

    public void setDistancePinsIntervalIdx(int idx) {
        this.distancePinsIntervalIdx = clampIntervalIdx(idx);
        distancePinSymbols.clear(); // interval change = every pin label changes
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_distance_pins_interval_idx"), distancePinsIntervalIdx).apply();
    }

    public boolean isShowTrackRouteEta() {
        return showTrackRouteEta;
    }

    public void setShowTrackRouteEta(boolean enabled) {
        this.showTrackRouteEta = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_track_route_eta"), enabled).apply();

    }

    public boolean isCompactProgress() {
        return compactProgress;
    }

    public void setCompactProgress(boolean enabled) {
        this.compactProgress = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_compact_progress"), enabled).apply();

    }

    public boolean isShowNextWaypointEta() {
        return showNextWaypointEta;
    }

    public void setShowNextWaypointEta(boolean enabled) {
        this.showNextWaypointEta = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_next_waypoint_eta"), enabled).apply();

    }

    public boolean isShowNextThreeWaypoints() {
        return showNextThreeWaypoints;
    }

    public void setShowNextThreeWaypoints(boolean enabled) {
        this.showNextThreeWaypoints = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_show_next_three_waypoints"), enabled).apply();

    }

    public int getTrackNavigationMode() {
        return trackNavigationMode;
    }

    public void setTrackNavigationMode(int mode) {
        this.trackNavigationMode = clampTrackNavMode(mode);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_track_navigation_mode"), trackNavigationMode).apply();

    }

    public boolean isTrackNavCurveAlertFlash() {
        return trackNavCurveAlertFlash;
    }
    public void setTrackNavCurveAlertFlash(boolean enabled) {
        this.trackNavCurveAlertFlash = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_curve_alert_flash"), enabled).apply();
    }
    public boolean isTrackNavCurveAlertVoice() {
        return trackNavCurveAlertVoice;
    }
    public void setTrackNavCurveAlertVoice(boolean enabled) {
        this.trackNavCurveAlertVoice = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_curve_alert_voice"), enabled).apply();
    }

    /**
     * Defaults when nothing is saved: route line on, mode 0, width 3.5, which is also the fallback
     * for a NaN width.
     */
    private void readTrackNavRouteLinePrefs(SharedPreferences sp) {
        this.trackNavRouteLine =
                readBoolP(sp, "gpx_track_nav_route_line", true);
        this.trackNavRouteLineMode = clampTrackNavRouteLineMode(
                readIntP(sp, "gpx_track_nav_route_line_mode", 0));
        this.trackNavRouteLineWidth = clampTrackNavRouteLineWidth(
                readFloatP(sp, "gpx_track_nav_route_line_width", 3.5f));
        this.trackNavRouteLineColor = GpxImportColorOverride.toColorInt(
                readStringP(sp, "gpx_track_nav_route_line_color", ""), 0xFF40C4FF);
    }

    public boolean isTrackNavRouteLine() {
        return trackNavRouteLine;
    }

    public void setTrackNavRouteLine(boolean enabled) {
        this.trackNavRouteLine = enabled;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putBoolean(pk("gpx_track_nav_route_line"), enabled).apply();
        redrawTrackNavRoute();
    }

    public int getTrackNavRouteLineMode() {
        return trackNavRouteLineMode;
    }

    public void setTrackNavRouteLineMode(int mode) {
        this.trackNavRouteLineMode = clampTrackNavRouteLineMode(mode);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putInt(pk("gpx_track_nav_route_line_mode"), trackNavRouteLineMode).apply();
        redrawTrackNavRoute();
    }

    public float getTrackNavRouteLineWidth() {
        return trackNavRouteLineWidth;
    }

    public void setTrackNavRouteLineWidth(float width) {
        this.trackNavRouteLineWidth = clampTrackNavRouteLineWidth(width);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putFloat(pk("gpx_track_nav_route_line_width"), trackNavRouteLineWidth).apply();
        redrawTrackNavRoute();
    }

    public int getTrackNavRouteLineColor() {
        return trackNavRouteLineColor;
    }

    public void setTrackNavRouteLineColor(int color) {
        // OR-ing in 0xFF000000 forces full opacity, so any alpha in the argument is dropped before
        // the color is stored, saved and drawn.
        this.trackNavRouteLineColor = color | 0xFF000000;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit().putString(pk("gpx_track_nav_route_line_color"),
                        GpxColorPalette.toHex(trackNavRouteLineColor)).apply();
        redrawTrackNavRoute();
    }

    private static float clampTrackNavRouteLineWidth(float w) {
        // Every comparison with NaN is false, so without this check NaN would pass both bounds and
        // be stored as the width.
        if (Float.isNaN(w)) return 3.5f;
        if (w < 1f) return 1f;
        if (w > 10f) return 10f;
        return w;
    }

    private static int clampIntervalIdx(int i) {
        if (i < 0) return 0;
        // Out-of-range indices clamp to the nearest end, so
        // DISTANCE_PIN_INTERVALS[distancePinsIntervalIdx] stays in bounds.
        if (i >= DISTANCE_PIN_INTERVALS.length) return DISTANCE_PIN_INTERVALS.length - 1;
        return i;
    }

    private double distancePinIntervalMeters() {
        int n = DISTANCE_PIN_INTERVALS[distancePinsIntervalIdx];
        // Miles are used only when UnitUtils is initialized and not metric. Otherwise the value is
        // read as kilometres. Example: 25 miles = 40233.6 m, 25 km = 25000 m.
        return UnitUtils.isInitialized() && !UnitUtils.getInstance().isMetric()
                ? n * 1609.344
                : n * 1000.0;
    }

    // ===== Away-from-track navigation line + distance =====
    private boolean showAwayFromTrack = true;

    private PathLayer awayFromTrackBg;
    private PathLayer awayFromTrackMain;
    private PathLayer awayFromTrackText;

    // Line from the user position to the closest point on the track, labeled with the
    // distance. Updates are throttled to one per 750 ms and skipped when nothing moved
    // noticeably and the label is unchanged.
    private double awayLastUserLat, awayLastUserLon;
    private double awayLastSnapLat, awayLastSnapLon;
    private String awayLastDistText;
    private boolean awayLastInvert;
    private long awayLastUpdateMs;

    public void updateAwayFromTrackLine(
            double userLat, double userLon,
            double snapLat, double snapLon,
            double distanceMeters
    ) {
        // Below 15 m, or when disabled, the overlay is removed. The next call above that distance
        // creates the layers again from scratch.
        if (!showAwayFromTrack || distanceMeters < 15.0) {
            removeAwayFromTrackOverlay();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The 750 ms throttle applies only while the layers exist, so the first draw after a
        // removal is never delayed.
        if (awayFromTrackMain != null && now - awayLastUpdateMs < 750L) return;
        String distText = UnitUtils.distanceSmart(distanceMeters / 1000.0);
        boolean invert = computeAwayInvert(userLat, userLon, snapLat, snapLon);
        String prevText = this.awayLastDistText;
        boolean prevInvert = this.awayLastInvert;
        // The movement test needs a recorded previous position (latitude not NaN) and existing
        // layers. Otherwise the line is always redrawn.
        if (!Double.isNaN(this.awayLastUserLat) && awayFromTrackMain != null) {
            float[] results = new float[1];
            Location.distanceBetween(this.awayLastUserLat, this.awayLastUserLon, userLat, userLon, results);
            float userMoved = results[0];
            Location.distanceBetween(this.awayLastSnapLat, this.awayLastSnapLon, snapLat, snapLon, results);
            float snapMoved = results[0];
            // Skip only when both ends moved less than 2 m and neither the label nor its
            // orientation changed.
            if (userMoved < 2.0 && snapMoved < 2.0 && distText.equals(prevText) && invert == prevInvert) return;
        }
        this.awayLastUserLat = userLat;
        this.awayLastUserLon = userLon;
        this.awayLastSnapLat = snapLat;
        this.awayLastSnapLon = snapLon;
        this.awayLastDistText = distText;
        this.awayLastInvert = invert;
        this.awayLastUpdateMs = now;
        List<GeoPoint> pts = new ArrayList<>(2);
        pts.add(new GeoPoint(userLat, userLon));
        pts.add(new GeoPoint(snapLat, snapLon));
        if (awayFromTrackMain == null) {
            // The layers are added bottom to top: black background, red line, then text.
            // requestLayerReorder then places them among the other overlays.
            awayFromTrackBg = new PathLayer(vtmMap, buildAwayCurveStyle(7.7000003f, 0xFF000000, 0, false));
            awayFromTrackMain = new PathLayer(vtmMap, buildAwayCurveStyle(5.6f, 0xFFFF0000, 0xFFC00000, true));
            awayFromTrackText = new PathLayer(vtmMap, buildAwayTextStyle(distText, invert));
            vtmMap.layers().add(awayFromTrackBg);
            vtmMap.layers().add(awayFromTrackMain);
            vtmMap.layers().add(awayFromTrackText);
            requestLayerReorder();
        } else if (!distText.equals(prevText) || invert != prevInvert) {
            awayFromTrackText.setStyle(buildAwayTextStyle(distText, invert));
        }
        awayFromTrackBg.setPoints(pts);
        awayFromTrackMain.setPoints(pts);
        awayFromTrackText.setPoints(pts);
        vtmMap.updateMap(true);
    }

    private final float dpiScaled;

    private boolean computeAwayInvert(double userLat, double userLon, double snapLat, double snapLon) {
        // distanceBetween writes the initial bearing into results[1] only when the array has at
        // least two elements.
        float[] results = new float[2];
        Location.distanceBetween(userLat, userLon, snapLat, snapLon, results);
        return StraightLineStyles.readsUpright(results[1]);
    }

    private LineStyle buildAwayCurveStyle(float widthDp, int color, int maskColor, boolean randomOffset) {
        return StraightLineStyles.curve(widthDp, color, maskColor, randomOffset, dpiScaled);
    }

    private LineStyle buildAwayTextStyle(String text, boolean invert) {
        return StraightLineStyles.text(context, text, invert, dpiScaled, 0xFFFF0000);
    }

    // ===== Roadbook tracks =====
    // Drawn as a dark casing under a thinner violet fill, kept in their own layer list.
    private final List<PathLayer> roadbookTrackLayers;

    public void showRoadbookTrack(List<double[]> latLon, List<Integer> editEnds) {
        // The old track is cleared first, so a null or one-point input leaves no track on the map.
        clearRoadbookTrack();
        if (vtmMap == null || latLon == null || latLon.size() < 2) return;
        // Break the line at excerpt boundaries instead of drawing a straight chord
        // across the excluded section.
        // editEnds = exclusive end indices of the kept runs (null = keep whole).
        List<int[]> runs = new ArrayList<>();
        // editEnds must ascend. An entry is used only if it lies past the current start and not
        // beyond the list size. Null, zero, duplicate and out-of-range ends are skipped. Example:
        // size 10 and editEnds [4, 4, 12, 7] give runs [0,4), [4,7) and [7,10).
        int start = 0;
        if (editEnds != null) {
            for (Integer e : editEnds) {
                int end = e == null ? 0 : e;
                if (end > start && end <= latLon.size()) {
                    runs.add(new int[]{start, end});
                    start = end;
                }
            }
        }
        runs.add(new int[]{start, latLon.size()});
        LineStyle casing = buildRoadbookTrackStyle(6.8999996f, 0xFF101010);   // dark casing
        LineStyle fill = buildRoadbookTrackStyle(4.5f, 0xFF7C4DFF);          // violet fill
        for (int[] run : runs) {
            // A run shorter than two indices cannot form a line. This includes the empty final run
            // when the last edit end equals the size.
            if (run[1] - run[0] < 2) continue;
            List<GeoPoint> pts = new ArrayList<>(run[1] - run[0]);
            for (int i = run[0]; i < run[1]; i++) {
                double[] ll = latLon.get(i);
                if (ll == null || ll.length < 2) continue;
                pts.add(new GeoPoint(ll[0], ll[1]));
            }
            // Null or short entries are dropped above, so a run of two or more indices can still
            // end up with fewer than two points.
            if (pts.size() < 2) continue;
            PathLayer casingLayer = new PathLayer(vtmMap, casing);
            casingLayer.setPoints(pts);
            PathLayer fillLayer = new PathLayer(vtmMap, fill);
            fillLayer.setPoints(pts);
            vtmMap.layers().add(casingLayer);
            roadbookTrackLayers.add(casingLayer);
            vtmMap.layers().add(fillLayer);
            roadbookTrackLayers.add(fillLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void clearRoadbookTrack() {
        // With nothing drawn, this returns early and skips the map refresh.
        if (roadbookTrackLayers.isEmpty()) return;
        for (PathLayer l : roadbookTrackLayers) {
            // Each removal is guarded on its own, so one failure does not keep the remaining
            // layers on the map. The list is always emptied afterwards.
            try { if (vtmMap != null) vtmMap.layers().remove(l); } catch (Exception ignored) {}
        }
        roadbookTrackLayers.clear();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    private LineStyle buildRoadbookTrackStyle(float width, int color) {
        return LineStyle.builder()
                .strokeWidth(width * dpiScaled)
                .color(color)
                .fixed(true)
                // plain centred stroke, no random offset
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    // ===== Track navigation route overlay =====
    private List<double[]> trackNavRoutePts;
    private double[] trackNavRouteDevM;
    private final List<PathLayer> trackNavRouteLayers;

    /** Replaces the drawn track navigation route with the given points. */
    public void showTrackNavRoute(List<double[]> latLon, double[] devM) {
        // The old layers go first, so a draw that produces nothing (line off, empty detour runs)
        // never leaves the previous route visible.
        removeTrackNavRouteLayers();
        this.trackNavRoutePts = latLon;
        this.trackNavRouteDevM = devM;
        drawTrackNavRoute();
    }
    public void clearTrackNavRoute() {
        this.trackNavRoutePts = null;
        this.trackNavRouteDevM = null;
        removeTrackNavRouteLayers();
    }
    /** Repaints the route with the current line settings. */
    private void redrawTrackNavRoute() {
        // With no stored route there is nothing to repaint. A settings change then only takes
        // effect on the next showTrackNavRoute.
        if (this.trackNavRoutePts == null) return;
        removeTrackNavRouteLayers();
        drawTrackNavRoute();
    }

    private void drawTrackNavRoute() {
        List<double[]> pts = this.trackNavRoutePts;
        if (vtmMap == null || pts == null || pts.size() < 2) return;
        // When the line is off, the points stay stored, so turning it back on
        // (setTrackNavRouteLine -> redrawTrackNavRoute) can draw them again without new data.
        if (!this.trackNavRouteLine) return;
        // Mode 1 draws only the detour runs; otherwise the whole route as one run.
        List<int[]> runs;
        if (this.trackNavRouteLineMode == 1) {
            runs = TrackNavRouteLine.detourRuns(pts, this.trackNavRouteDevM);
        } else {
            runs = new ArrayList<>(1);
            // The runs here use inclusive end indices, so the whole route is {0, size - 1} and the
            // loop below uses <=. showRoadbookTrack uses exclusive ends instead.
            runs.add(new int[]{0, pts.size() - 1});
        }
        if (runs.isEmpty()) return;

        float w = this.trackNavRouteLineWidth;
        int mainColor = this.trackNavRouteLineColor;
        // The casing is 1.6 wider than the fill, which leaves a 0.8 rim on each side before dpi
        // scaling. Example: width 3.5 gives a casing of 5.1.
        LineStyle casing = buildRoadbookTrackStyle(w + 1.6f, trackNavRouteCasingColor(mainColor));
        LineStyle fill = buildRoadbookTrackStyle(w, mainColor);
        for (int[] run : runs) {
            List<GeoPoint> runPts = new ArrayList<>(run[1] - run[0] + 1);
            for (int i = run[0]; i <= run[1]; i++) {
                double[] ll = pts.get(i);
                if (ll == null || ll.length < 2) continue;
                runPts.add(new GeoPoint(ll[0], ll[1]));
            }
            if (runPts.size() < 2) continue;
            PathLayer casingLayer = new PathLayer(vtmMap, casing);
            casingLayer.setPoints(runPts);
            PathLayer fillLayer = new PathLayer(vtmMap, fill);
            fillLayer.setPoints(runPts);
            vtmMap.layers().add(casingLayer);
            trackNavRouteLayers.add(casingLayer);
            vtmMap.layers().add(fillLayer);
            trackNavRouteLayers.add(fillLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private void removeTrackNavRouteLayers() {
        if (trackNavRouteLayers.isEmpty()) return;
        for (PathLayer l : trackNavRouteLayers) {
            try { if (vtmMap != null) vtmMap.layers().remove(l); } catch (Exception ignored) {}
        }
        trackNavRouteLayers.clear();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    // ===== Track navigation curve marker =====
    // One icon at the upcoming curve; rebuilt only when the curve id changes.
    private int instructionMarkerSize;
    private ItemizedLayer trackNavCurveMarkerLayer;
    private long trackNavCurveMarkerId;

    public void updateTrackNavCurveMarker(long curveId, double lat, double lon, float[] curveShape, int curveStyle) {
        // && binds tighter than ||. The method returns when there is no map, or when a marker is
        // already shown for this same curve id. A new id, or no current marker, always rebuilds.
        if (vtmMap == null || trackNavCurveMarkerLayer != null && curveId == this.trackNavCurveMarkerId) return;
        Bitmap icon = CurveIconGenerator.getIconBitmapPx(curveId, curveShape, curveStyle, instructionMarkerSize);
        // With no icon, any marker from the previous curve is removed, so a stale icon never stays
        // at an old position.
        if (icon == null) {
            clearTrackNavCurveMarker();
            return;
        }
        // The old marker is removed before the new layer is built, so at most one curve marker is
        // on the map at a time.
        clearTrackNavCurveMarker();
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(icon), MarkerSymbol.HotspotPlace.CENTER, true);
        trackNavCurveMarkerLayer = new ItemizedLayer(vtmMap, symbol);
        MarkerItem item = new MarkerItem("track_nav_curve", "", new GeoPoint(lat, lon));
        item.setMarker(symbol);
        trackNavCurveMarkerLayer.addItems(Collections.singletonList(item));
        trackNavCurveMarkerLayer.update();
        vtmMap.layers().add(trackNavCurveMarkerLayer);
        this.trackNavCurveMarkerId = curveId;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void clearTrackNavCurveMarker() {
        if (trackNavCurveMarkerLayer == null) return;
        try { if (vtmMap != null) vtmMap.layers().remove(trackNavCurveMarkerLayer); } catch (Exception ignored) {}
        trackNavCurveMarkerLayer = null;
        // Long.MIN_VALUE marks "no marker". The guard above also needs a non-null layer, so an id
        // that happens to match after a clear still rebuilds.
        trackNavCurveMarkerId = Long.MIN_VALUE;
        if (vtmMap != null) vtmMap.updateMap(true);
    }

}
