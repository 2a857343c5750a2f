package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.profile.ProfileManager;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Manages map layer overlays for AutoPoi markers, GPX formatting preferences,
 * track coloring, and auto-POI hide-distance controls.
 */
public class GpxMapLayerManager {

    // Hide-distance options (kilometers).
    public static final int[] WAYPOINT_LABEL_HIDE_DISTANCES_KM =
            {1, 2, 3, 5, 8, 10, 15, 20, 30, 50, 100};
    /**
     * Auto-POI markers default to the AUTO_POI_HIDE_NEVER_IDX setting.
     */
    public static final int DEFAULT_AUTO_POI_HIDE_IDX = GpxMapLayerManager.AUTO_POI_HIDE_NEVER_IDX;

    private final Context context;
    private final float dpiScaled;
    private final org.oscim.map.Map vtmMap;

    // --- Symbol caches ---
    private final Map<Integer, MarkerSymbol> symbolCache = new ConcurrentHashMap<>();
    /**
     * Access-ordered LinkedHashMap, so every get moves an entry to the tail and evicts from the
     * least recently used end. The synchronized wrapper is needed because reads also reorder the
     * map.
     */
    private final Map<String, MarkerSymbol> labeledSymbolCache =
            Collections.synchronizedMap(new LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    // Checked after each insert. The 201st entry pushes out the least recently
                    // used one, capping the cache at 200 labeled symbols.
                    return size() > 200;
                }
            });
    private final Map<Integer, Bitmap> scaledPinCache = new ConcurrentHashMap<>();

    /**
     * -1 means no speed-limit marker has been built yet.
     */
    private int lastSpeedLimitKmh = -1;

    // AutoPOI marker state
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as an empty list rather than null.
     */
    private List<AutoPoiManager.AutoPoiResult> currentAutoPoiResults = java.util.Collections.emptyList();
    private long autoPoiMarkerSignature = 0;
    private boolean hubLocationUsePhoto = true;
    private boolean hubLocationShowLabels = false;
    private int hubLocationPinSizeDp = 32;
    private int hubLocationLabelSizePercent = 0;
    private final Map<Integer, MarkerSymbol> clusterSymbols;

    // AutoPOI dedicated marker layer
    private ItemizedLayer autoPoiMarkerLayer;
    private final java.util.Map<Integer, MarkerSymbol> autoPoiSymbolCache;
    private volatile int autoPoiSymbolGen;

    // Instruction marker symbols cached per bitmap
    private final Map<Bitmap, MarkerSymbol> instructionSymbols;
    private int instructionMarkerSize;
    private int speedLimitMarkerSize;

    // Deferred auto-POI persist and prewarm tasks
    private final Runnable autoPoiScalePersistRunnable;
    private final Runnable autoPoiPrewarmRunnable;

    // Settings from SharedPreferences
    public boolean isShowPavedUnpaved() { return showPavedUnpaved; }
    public boolean isUseSlopeColoring() { return useSlopeColoring; }
    private boolean showPavedUnpaved = false;
    private boolean useSlopeColoring = false;
    private boolean showSlopeWarnings = false;
    private boolean showUnpavedWarnings = false;
    private boolean showSpeedLimitPins = true;
    private boolean showOverlapArrows = false;
    private boolean showAwayFromTrack = true;
    private String gpxColorMode = "original";
    private float lineThickness = 5f;
    private int lineOpacity = 100;
    private int waypointSizeDp = 44;
    private int waypointIconSize;
    private int arrowSizePercent = 100;
    private boolean showRoutePoints = true;
    private boolean showWaypointLabels = false;
    private int waypointLabelHideIdx = 3;
    private int autoPoiHideIdx;
    private int autoPoiScalePercent;
    private int waypointLabelSizePercent;
    private boolean distancePinsEnabled;
    private int distancePinsIntervalIdx;
    private boolean showTrackRouteEta;
    private boolean compactProgress;
    private boolean showNextWaypointEta;
    private boolean showNextThreeWaypoints;
    private int trackNavigationMode;
    private boolean trackNavCurveAlertFlash;
    private boolean trackNavCurveAlertVoice;
    private boolean groupOverlayDisplayStale;

    /**
     * Reloads every setting for the active profile and invalidates only the caches whose inputs
     * changed.
     */
    public void reloadForActiveProfile() {
        // Marks group overlays stale so they redraw with the reloaded settings.
        groupOverlayDisplayStale = true;
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        showPavedUnpaved = readBoolP(p, "gpx_show_paved_unpaved", false);
        useSlopeColoring = readBoolP(p, "gpx_use_slope_coloring", false);
        showSlopeWarnings = readBoolP(p, "gpx_show_slope_warnings", false);
        showUnpavedWarnings = readBoolP(p, "gpx_show_unpaved_warnings", false);
        showSpeedLimitPins = readBoolP(p, "gpx_show_speed_limit_pins", true);
        showOverlapArrows = readBoolP(p, "gpx_show_overlap_arrows", false);
        showAwayFromTrack = readBoolP(p, "pref_show_away_from_track", true);
        gpxColorMode = readStringP(p, "gpx_color_mode", "original");
        lineThickness = readFloatP(p, "gpx_line_thickness", 5f);
        lineOpacity = clampLineOpacity(readIntP(p, "gpx_line_opacity", 100));
        int newDp = readIntP(p, "gpx_waypoint_size", 44);
        // Compared before overwriting, so the symbol caches are cleared only on a real size
        // change.
        boolean waypointSizeChanged = newDp != waypointSizeDp;
        waypointSizeDp = newDp;
        waypointIconSize = Math.round(newDp * dpiScaled);
        arrowSizePercent = clampArrowSize(readIntP(p, "gpx_arrow_size_percent", 100));
        showRoutePoints = readBoolP(p, "gpx_show_route_points", true);
        showWaypointLabels = readBoolP(p, "gpx_show_waypoint_labels", false);
        hubLocationUsePhoto = readBoolP(p, "hub_loc_use_photo", true);
        hubLocationShowLabels = readBoolP(p, "hub_loc_show_labels", false);
        hubLocationPinSizeDp = clampHubLocPinSize(readIntP(p, "hub_loc_pin_size", 32));
        hubLocationLabelSizePercent = readHubLocLabelSize(p);
        waypointLabelHideIdx = clampHideIdx(readIntP(p, "gpx_waypoint_label_hide_idx", 3));
        autoPoiHideIdx = clampAutoPoiHideIdx(readIntP(p, "auto_poi_marker_hide_idx", DEFAULT_AUTO_POI_HIDE_IDX));
        int newPct = clampAutoPoiScale(readIntP(p, "auto_poi_marker_scale", 100));
        boolean autoPoiScaleChanged = (newPct != autoPoiScalePercent);
        autoPoiScalePercent = newPct;
        // Re-evaluate auto-POI visibility for the current map position
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateAutoPoiZoom(mp);
            applyAutoPoiZoomVisibility();
        }
        int newLabelPct = clampLabelSize(readIntP(p, "gpx_waypoint_label_size_percent", 100));
        boolean labelSizeChanged = (newLabelPct != waypointLabelSizePercent);
        waypointLabelSizePercent = newLabelPct;

        distancePinsEnabled = readBoolP(p, "gpx_distance_pins_enabled", false);
        showTrackRouteEta = readBoolP(p, "gpx_show_track_route_eta", true);
        compactProgress = readBoolP(p, "gpx_compact_progress", false);
        showNextWaypointEta = readBoolP(p, "gpx_show_next_waypoint_eta", true);
        showNextThreeWaypoints = readBoolP(p, "gpx_show_next_three_waypoints", false);
        distancePinsIntervalIdx = clampIntervalIdx(readIntP(p, "gpx_distance_pins_interval_idx", 2));
        trackNavigationMode = clampTrackNavMode(readIntP(p, "gpx_track_navigation_mode", 0));
        trackNavCurveAlertFlash = readBoolP(p, "gpx_track_nav_curve_alert_flash", false);
        trackNavCurveAlertVoice = readBoolP(p, "gpx_track_nav_curve_alert_voice", false);
        readTrackNavRouteLinePrefs(p);

        if (waypointSizeChanged) {
            recomputeNavMarkerSizes();
            symbolCache.clear();
            labeledSymbolCache.clear();
            scaledPinCache.clear();
        }
        // Auto-POI symbols depend on both their own scale and the waypoint size.
        if (autoPoiScaleChanged || waypointSizeChanged) {
            invalidateAutoPoiSymbols();
        }
        // A size change has already cleared labeledSymbolCache, so this covers only a label-size
        // change.
        if (labelSizeChanged && !waypointSizeChanged) {
            labeledSymbolCache.clear();
        }
        // Only removes the overlay. Enabling the setting does not re-add it here.
        if (!showAwayFromTrack) {
            removeAwayFromTrackOverlay();
        }
    }

    // --- Per-track color resolution ---

    private static final int[] TRACK_COLORS = {
            0xFF00B4FF, 0xFFFF5722, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0, 0xFFE91E63, 0xFF00BCD4, 0xFFFFEB3B,
    };

    /** Returns a deterministic palette color for a GPX file based on its hub ID or file ID. */
    public static int filePaletteColor(GpxFile file) {
        // A null file gets the first palette color.
        if (file == null) return TRACK_COLORS[0];
        // The hub ID takes precedence, so files sharing a hub ID share a color. When both IDs are
        // null, the hash is 0 and the first color is used.
        String key = file.getHubGpxId() != null ? file.getHubGpxId() : file.getId();
        int hash = key != null ? key.hashCode() : 0;
        // For a hash of Integer.MIN_VALUE, Math.abs stays negative, yet the index is still 0. That
        // holds only because the palette length 8 divides 2^31, so keep the length a power of two.
        return TRACK_COLORS[Math.abs(hash) % TRACK_COLORS.length];
    }

    public int resolveTrackEffectiveColor(GpxFile file, int trackIndex, int fallbackColor) {
        // A missing track list or an out-of-range index returns the caller's fallback unchanged.
        if (file == null || file.getTracks() == null || trackIndex < 0 || trackIndex >= file.getTracks().size()) return fallbackColor;
        GpxTrack t = file.getTracks().get(trackIndex);
        // Previews always use the file's own colors, regardless of the chosen mode.
        String gcm = file.isPreview() ? "original" : gpxColorMode;
        // Cycles the palette by index: track 9 gets color 1.
        if ("per_track".equals(gcm)) return TRACK_COLORS[trackIndex % TRACK_COLORS.length];
        if ("per_file".equals(gcm)) return filePaletteColor(file);
        // original mode
        int fileColor = filePaletteColor(file);
        // A user-set color beats the GPX color. The file palette color is passed as getColorInt's
        // fallback.
        if (t.getUserColor() != null && !t.getUserColor().isEmpty()) return GpxColorUtils.getColorInt(t.getUserColor(), fileColor);
        if (t.getColor() != null && !t.getColor().isEmpty()) return GpxColorUtils.getColorInt(t.getColor(), fileColor);
        return fileColor;
    }

    public int resolveTrackRenderColor(GpxFile file, int trackIndex) {
        // For an invalid index, the file palette color is the result.
        return resolveTrackEffectiveColor(file, trackIndex, filePaletteColor(file));
    }

    public int resolveRouteEffectiveColor(GpxFile file, int routeIndex, int fallbackColor) {
        if (file == null || file.getRoutes() == null || routeIndex < 0 || routeIndex >= file.getRoutes().size()) return fallbackColor;
        GpxRoute r = file.getRoutes().get(routeIndex);
        // Navigation overlays use blue for their route line unless a custom color is set.
        if (file.isNavigation()) {
            if (r.getUserColor() != null && !r.getUserColor().isEmpty()) return GpxColorUtils.getColorInt(r.getUserColor(), 0xFF64B5F6);
            return 0xFF64B5F6;
        }
        String gcm = file.isPreview() ? "original" : gpxColorMode;
        // Uses the route index, so route 0 and track 0 of a file share a color.
        if ("per_track".equals(gcm)) return TRACK_COLORS[routeIndex % TRACK_COLORS.length];
        if ("per_file".equals(gcm)) return filePaletteColor(file);
        // In original mode, routes fall back to orange rather than the file palette color used for
        // tracks.
        if (r.getUserColor() != null && !r.getUserColor().isEmpty()) return GpxColorUtils.getColorInt(r.getUserColor(), 0xFFFF9800);
        if (r.getColor() != null && !r.getColor().isEmpty()) return GpxColorUtils.getColorInt(r.getColor(), 0xFFFF9800);
        return 0xFFFF9800;
    }

    public int resolveRouteRenderColor(GpxFile file, int routeIndex) {
        // Orange is returned for an invalid route index.
        return resolveRouteEffectiveColor(file, routeIndex, 0xFFFF9800);
    }

    // --- Preference accessors ---

    private String pk(String key) {
        return ProfileManager
                .getInstance(context).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager
                .getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * The profile-scoped key wins. The unscoped key is consulted only for slot 0, so other
     * profiles start from defaults instead of inheriting slot 0's values.
     */
    private boolean readBoolP(SharedPreferences p, String key, boolean def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getBoolean(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getBoolean(key, def);
        return def;
    }
    private String readStringP(SharedPreferences p, String key, String def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getString(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getString(key, def);
        return def;
    }
    private float readFloatP(SharedPreferences p, String key, float def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getFloat(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getFloat(key, def);
        return def;
    }
    private int readIntP(SharedPreferences p, String key, int def) {
        String pk = pk(key);
        if (p.contains(pk)) return p.getInt(pk, def);
        if (isSlotZero() && p.contains(key)) return p.getInt(key, def);
        return def;
    }

    public void setShowPavedUnpaved(boolean show) {
        showPavedUnpaved = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_paved_unpaved"), show).apply();
    }
    public void setUseSlopeColoring(boolean use) {
        useSlopeColoring = use;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_use_slope_coloring"), use).apply();
    }
    public boolean isShowSlopeWarnings() { return showSlopeWarnings; }
    public boolean isShowUnpavedWarnings() { return showUnpavedWarnings; }
    public void setShowSlopeWarnings(boolean show) {
        showSlopeWarnings = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_slope_warnings"), show).apply();
    }
    public void setShowUnpavedWarnings(boolean show) {
        showUnpavedWarnings = show;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_unpaved_warnings"), show).apply();
    }
    public boolean isShowSpeedLimitPins() { return showSpeedLimitPins; }
    public void setShowSpeedLimitPins(boolean show) {
        showSpeedLimitPins = show;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_speed_limit_pins"), show).apply();
    }
    public boolean isShowOverlapArrows() { return showOverlapArrows; }
    public void setShowOverlapArrows(boolean show) {
        showOverlapArrows = show;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_overlap_arrows"), show).apply();
    }

    public boolean isShowAwayFromTrack() { return showAwayFromTrack; }
    public String getGpxColorMode() { return gpxColorMode; }
    public void setGpxColorMode(String mode) {
        // Null is stored as "original". Any unrecognised mode string also falls through to
        // original behaviour in the resolvers.
        if (mode == null) mode = "original";
        gpxColorMode = mode;
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putString(pk("gpx_color_mode"), mode).apply();
    }
    public float getLineThickness() { return lineThickness; }
    public void setLineThickness(float thickness) {
        // Clamped to 1..10, and the clamped value is what gets persisted.
        lineThickness = Math.max(1f, Math.min(10f, thickness));
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putFloat(pk("gpx_line_thickness"), lineThickness).apply();
    }

    public int getLineOpacity() { return lineOpacity; }
    /**
     * Keeps opacity within 10..100.
     */
    private static int clampLineOpacity(int v) { return Math.max(10, Math.min(100, v)); }
    public void setLineOpacity(int opacity) {
        lineOpacity = clampLineOpacity(opacity);
        groupOverlayDisplayStale = true;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_line_opacity"), lineOpacity).apply();
    }

    public int getWaypointSizeDp() { return waypointSizeDp; }
    public void setWaypointSizeDp(int sizeDp) {
        // Clamped to 24..64 dp before the pixel size is derived. For example, 44 dp at dpiScaled
        // 2.0 gives 88 px.
        waypointSizeDp = Math.max(24, Math.min(64, sizeDp));
        waypointIconSize = Math.round(waypointSizeDp * dpiScaled);
        recomputeNavMarkerSizes();
        symbolCache.clear();
        labeledSymbolCache.clear();
        scaledPinCache.clear();
        clusterSymbols.clear();
        autoPoiSymbolGen++;
        autoPoiSymbolCache.clear();
        scheduleLastPositionReapply();
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_waypoint_size"), waypointSizeDp).apply();
        prewarmAutoPoiSymbols();
    }

    private void recomputeNavMarkerSizes() {
        // Scaled relative to the 44 dp default. At 64 dp and dpiScaled 2.0: 2 × 40 × 64/44 ≈ 116
        // px.
        float scale = waypointSizeDp / 44f;
        instructionMarkerSize = Math.round(dpiScaled * 40f * scale);
        speedLimitMarkerSize = Math.round(dpiScaled * 40f * scale);
        // -1 matches no cached limit, so the next speed-limit marker is rebuilt at the new size.
        lastSpeedLimitKmh = -1;
        if (instructionSymbols != null) instructionSymbols.clear();
    }

    public int getArrowSizePercent() { return arrowSizePercent; }
    public void setArrowSizePercent(int percent) {
        arrowSizePercent = clampArrowSize(percent);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("gpx_arrow_size_percent"), arrowSizePercent).apply();
    }
    /**
     * Arrow size stays within 50..200 percent.
     */
    private static int clampArrowSize(int v) { return Math.max(50, Math.min(200, v)); }

    public boolean isShowRoutePoints() { return showRoutePoints; }
    public void setShowRoutePoints(boolean v) {
        showRoutePoints = v;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_route_points"), v).apply();
    }
    public boolean isShowWaypointLabels() { return showWaypointLabels; }
    public void setShowWaypointLabels(boolean v) {
        showWaypointLabels = v;
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putBoolean(pk("gpx_show_waypoint_labels"), v).apply();
    }
    public int getWaypointLabelHideIdx() { return waypointLabelHideIdx; }
    public void setWaypointLabelHideIdx(int idx) {
        waypointLabelHideIdx = clampHideIdx(idx);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putInt(pk("gpx_waypoint_label_hide_idx"), waypointLabelHideIdx).apply();
        // Re-evaluates label visibility at once for the current map position, without waiting for
        // a map move.
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateWaypointLabelZoom(mp);
        }
    }
    /**
     * Clamps to a valid index into WAYPOINT_LABEL_HIDE_DISTANCES_KM, 0..10. The default index 3
     * means 5 km.
     */
    private static int clampHideIdx(int idx) {
        if (idx < 0) return 0;
        if (idx >= WAYPOINT_LABEL_HIDE_DISTANCES_KM.length) return WAYPOINT_LABEL_HIDE_DISTANCES_KM.length - 1;
        return idx;
    }

    public int getAutoPoiHideIdx() { return autoPoiHideIdx; }
    public void setAutoPoiHideIdx(int idx) {
        autoPoiHideIdx = clampAutoPoiHideIdx(idx);
        context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit().putInt(pk("auto_poi_marker_hide_idx"), autoPoiHideIdx).apply();
        // Applies the new hide distance to the current position right away.
        if (vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateAutoPoiZoom(mp);
            applyAutoPoiZoomVisibility();
        }
    }

    public int getAutoPoiScalePercent() { return autoPoiScalePercent; }
    public void setAutoPoiScalePercent(int percent) {
        // Update percent immediately
        int clamped = clampAutoPoiScale(percent);
        // Unchanged values return early, so repeated slider events neither restart the debounce
        // nor rebuild symbols.
        if (clamped == autoPoiScalePercent) return;
        autoPoiScalePercent = clamped;
        // Debounced persist.
        mainHandler.removeCallbacks(autoPoiScalePersistRunnable);
        mainHandler.postDelayed(autoPoiScalePersistRunnable, 300);
        // Invalidate symbol cache so icons regenerate with the new percent
        invalidateAutoPoiSymbols();
    }
    private void persistAutoPoiScale() {
        // The key and value are captured on the calling thread. A profile switch while the thread
        // starts does not redirect the write.
        final String key = pk("auto_poi_marker_scale");
        final int pct = autoPoiScalePercent;
        final Context ctx = context;
        // commit() blocks until written, so it runs on its own thread rather than the main looper.
        new Thread(() -> {
            ctx.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                    .edit().putInt(key, pct).commit();
        }, "AutoPoiScalePersist").start();
    }
    private static int clampAutoPoiScale(int v) { return Math.max(50, Math.min(200, v)); }

    /**
     * The generation is bumped and the cache emptied together. The signature is zeroed so current
     * markers are rebuilt with the new symbols.
     */
    private void invalidateAutoPoiSymbols() {
        autoPoiSymbolGen++;
        autoPoiSymbolCache.clear();
        autoPoiMarkerSignature = 0;
        // Rebuilds immediately only when a layer exists and there are results to show.
        if (vtmMap != null && autoPoiMarkerLayer != null && currentAutoPoiResults != null && !currentAutoPoiResults.isEmpty()) {
            updateAutoPoiMarkers(currentAutoPoiResults);
        }
        // Prewarm is debounced like the persist, 400 ms after the last invalidation.
        mainHandler.removeCallbacks(autoPoiPrewarmRunnable);
        mainHandler.postDelayed(autoPoiPrewarmRunnable, 400);
    }

}
