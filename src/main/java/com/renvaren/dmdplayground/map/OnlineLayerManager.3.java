package com.renvaren.dmdplayground.map;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.renvaren.dmdplayground.map.fire.CatalunyaBoundaries;
import com.renvaren.dmdplayground.map.fire.ConcelhoBoundaries;
import com.renvaren.dmdplayground.map.fire.IpmaFireDangerService;
import com.renvaren.dmdplayground.map.fire.PlaAlfaService;
import java.util.ArrayList;
import org.oscim.core.GeoPoint;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Style;

/**
 * Adds and removes online tile layers and vector washes on the map. Each show method replaces its
 * previous layer, and each vector layer field is non-null only while that layer is on the map.
 */
public class OnlineLayerManager {

    public enum OnlineLayerId {
        ESRI_SATELLITE,
        US_TOPO,
        SWEDEN_LANTMATERIET,
        AUSTRALIA_GEOSCIENCE,
        NORWAY_KARTVERKET,
        CZECH_ZM50,
        FRANCE_IGN,
        HILLSHADING,
        GPS_TRACES,
        COMMUNITY_WAYS,
        WEATHER_PRECIPITATION,
        WEATHER_WIND,
        WEATHER_TEMPERATURE,
        ACTIVE_FIRES,
        FIRE_DANGER,
        APPS_PT,
        APPS_NORIDE_PT
    }

    /** A polygon ring of interleaved lon/lat values with its fill colour. */
    private static final class Fill {
        final double[] ring;
        final int color;

        Fill(double[] ring, int color) {
            this.ring = ring;
            this.color = color;
        }
    }

    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;

    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;
    private BitmapTileLayer activeFiresLayer;
    private BitmapTileLayer fireDangerLayer;
    private BitmapTileLayer appsPtLayer;

    /**
     * These flags record the requested state and can be true while the matching layer field is
     * null, when createTileLayer returned null.
     */
    private boolean activeFiresEnabled = false;
    private boolean fireDangerEnabled = false;
    private boolean appsPtEnabled = false;

    private BitmapTileLayer appsNoRideLayer;
    private String appsNoRideCql = "";
    private float appsNoRideAlpha = 0.5f;

    private float weatherAlpha = 1.0f;
    /**
     * Both handlers post to the main looper, so refresh runnables run on the main thread.
     */
    private final Handler fireRefreshHandler = new Handler(Looper.getMainLooper());
    private boolean foregrounded = false;
    private String fireBuildDayStamp = null;
    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());
    private long lastWeatherRefreshMs = 0L;

    private VectorLayer ptDangerLayer;
    private float ptDangerAlpha = 0.22f;

    private VectorLayer nswPerimeterLayer;

    private VectorLayer frZfeLayer;

    private VectorLayer catClosuresLayer;

    private VectorLayer frDangerLayer;

    private VectorLayer vicDangerLayer;

    private VectorLayer catDangerLayer;
    private float catDangerAlpha = 0.22f;

    public void setWeatherAlpha(float alpha) {
        // Clamped to 0..1, then each existing weather layer receives its own derived value rather
        // than this one directly.
        weatherAlpha = Math.max(0f, Math.min(1f, alpha));
        if (weatherPrecipLayer != null) weatherPrecipLayer.setBitmapAlpha(effectiveWeatherAlpha(OnlineLayerId.WEATHER_PRECIPITATION), true);
        if (weatherWindLayer != null) weatherWindLayer.setBitmapAlpha(effectiveWeatherAlpha(OnlineLayerId.WEATHER_WIND), true);
        if (weatherTempLayer != null) weatherTempLayer.setBitmapAlpha(effectiveWeatherAlpha(OnlineLayerId.WEATHER_TEMPERATURE), true);
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    private float effectiveWeatherAlpha(OnlineLayerId id) {
        return effectiveWeatherAlpha(id, weatherAlpha);
    }

    // Wind and temperature tiles are drawn at 70% of the weather opacity.
    static float effectiveWeatherAlpha(OnlineLayerId id, float globalAlpha) {
        // Example: a global 0.8 gives wind and temperature 0.56 and precipitation 0.8. Any other
        // id gets the global value unchanged.
        switch (id) {
            case WEATHER_WIND:
                return 0.7f * globalAlpha;
            case WEATHER_TEMPERATURE:
                return globalAlpha * 0.7f;
            case WEATHER_PRECIPITATION:
            default:
                return globalAlpha;
        }
    }

    public void setActiveFiresEnabled(boolean enabled) {
        // Repeating the current state returns early, so a second enable never inserts a second
        // tile layer.
        if (activeFiresEnabled == enabled) return;
        // The licence is checked only when enabling; disabling always goes through.
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setActiveFiresEnabled blocked — not licensed");
            return;
        }
        activeFiresEnabled = enabled;
        if (enabled) {
            activeFiresLayer = createTileLayer(OnlineLayerId.ACTIVE_FIRES, 1.0f);
            if (activeFiresLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(9), activeFiresLayer);
            }
        } else if (activeFiresLayer != null) {
            detachAndRemove(activeFiresLayer);
            activeFiresLayer = null;
        }
        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            forceLayerRefresh(activeFiresLayer);
        }
        vtmMap.updateMap(true);
        // Stamped with today's UTC date only on enable; disabling leaves the previous stamp in
        // place.
        if (enabled) fireBuildDayStamp = utcDateToday();
        // Called in both directions: it cancels any pending refresh and re-posts only while
        // foregrounded with a fire layer on, so turning both off stops the timer.
        armFireRefreshTimer();
    }

    public void setFireDangerEnabled(boolean enabled) {
        if (fireDangerEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setFireDangerEnabled blocked — not licensed");
            return;
        }
        fireDangerEnabled = enabled;
        if (enabled) {
            fireDangerLayer = createTileLayer(OnlineLayerId.FIRE_DANGER, 0.5f);
            if (fireDangerLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(8), fireDangerLayer);
            }
        } else if (fireDangerLayer != null) {
            detachAndRemove(fireDangerLayer);
            fireDangerLayer = null;
        }
        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            forceLayerRefresh(fireDangerLayer);
        }
        vtmMap.updateMap(true);
        if (enabled) fireBuildDayStamp = utcDateToday();
        armFireRefreshTimer();
    }
    public void setAppsPtEnabled(boolean enabled) {
        if (appsPtEnabled == enabled) return;
        appsPtEnabled = enabled;
        if (enabled) {
            appsPtLayer = createTileLayer(OnlineLayerId.APPS_PT, 0.45f);
            if (appsPtLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(7), appsPtLayer);
            }
        } else if (appsPtLayer != null) {
            detachAndRemove(appsPtLayer);
            appsPtLayer = null;
        }
        mapLayerManager.bringOverlaysToFront();
        saveState();
        if (enabled) {
            forceLayerRefresh(appsPtLayer);
        }
        vtmMap.updateMap(true);
    }

    public void showNoRideLayer(String cql) {
        // A null or empty filter is replaced by a fixed expression, so the layer is never built
        // with an empty filter. The value is stored before createTileLayer runs.
        appsNoRideCql = (cql == null || cql.isEmpty()) ? "dico IN ('__none__')" : cql;
        // Any existing layer is removed first, so repeated calls keep exactly one no-ride layer.
        // Unlike the toggles, this does not call saveState.
        if (appsNoRideLayer != null) detachAndRemove(appsNoRideLayer);
        appsNoRideLayer = createTileLayer(OnlineLayerId.APPS_NORIDE_PT, appsNoRideAlpha);
        if (appsNoRideLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), appsNoRideLayer);
        }
        mapLayerManager.bringOverlaysToFront();
        if (appsNoRideLayer != null) forceLayerRefresh(appsNoRideLayer);
        vtmMap.updateMap(true);
    }

    public void hideNoRideLayer() {
        if (appsNoRideLayer != null) {
            detachAndRemove(appsNoRideLayer);
            appsNoRideLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isNoRideShowing() {
        return appsNoRideLayer != null;
    }

    private static int ptDangerColor(int level) {
        return IpmaFireDangerService.levelColor(level);
    }

    public void showPtDangerLayer(java.util.List<ConcelhoBoundaries.Concelho> polygons,
                                  java.util.Map<String, Integer> today) {
        if (polygons == null || today == null) return;
        if (ptDangerLayer != null) {
            vtmMap.layers().remove(ptDangerLayer);
            ptDangerLayer = null;
        }
        // The layer is filled completely before it is added to the map.
        VectorLayer layer = new VectorLayer(vtmMap);
        java.util.Map<Integer, Style> styleByLevel = new java.util.HashMap<>();
        int rendered = 0;
        for (ConcelhoBoundaries.Concelho c : polygons) {
            Integer level = today.get(c.dico);
            // Only levels 3 and up are washed; concelhos absent from today's map are skipped.
            if (level == null || level < 3) continue;
            // One Style per level is shared by every ring of that level instead of one built per
            // ring.
            Style style = styleByLevel.get(level);
            if (style == null) {
                int color = ptDangerColor(level);
                style = Style.builder()
                        .fillColor(color)
                        .fillAlpha(ptDangerAlpha)
                        .strokeColor(color)
                        .strokeWidth(1.2f)
                        .generalization(0)
                        .build();
                styleByLevel.put(level, style);
            }
            for (double[] ring : c.rings) {
                java.util.List<GeoPoint> points = new ArrayList<>(ring.length / 2);
                for (int idx = 0; idx < ring.length; idx += 2) {
                    // Rings store longitude at even indices and latitude at odd ones, while
                    // GeoPoint takes latitude first, hence ring[idx + 1] before ring[idx]. A ring
                    // must hold an even number of values, or the last idx + 1 runs past the end.
                    points.add(new GeoPoint(ring[idx + 1], ring[idx]));
                }
                if (points.size() < 4) continue;
                layer.add(new org.oscim.layers.vector.geometries.PolygonDrawable(points, style));
                rendered++;
            }
        }
        // The previous wash was already removed above, so a day with no concelho at level 3 or
        // more clears the map and leaves ptDangerLayer null; updateMap still runs so the removal
        // is drawn.
        if (rendered == 0) {
            Log.d("OnlineLayerManager", "PT danger wash: nothing at level >= 3 today");
            vtmMap.updateMap(true);
            return;
        }
        ptDangerLayer = layer;
        vtmMap.layers().add(
                computeTileLayerInsertIndex(6),
                ptDangerLayer);
        mapLayerManager.bringOverlaysToFront();
        vtmMap.updateMap(true);
        Log.d("OnlineLayerManager", "PT danger wash: " + rendered + " rings");
    }

    public void hidePtDangerLayer() {
        if (ptDangerLayer != null) {
            vtmMap.layers().remove(ptDangerLayer);
            ptDangerLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isPtDangerShowing() {
        return ptDangerLayer != null;
    }

    private VectorLayer buildFillLayer(java.util.List<Fill> fills,
                                       float alpha, float strokeWidth) {
        VectorLayer layer = new VectorLayer(vtmMap);
        // One Style per colour is shared by all rings of that colour.
        java.util.Map<Integer, Style> styleByColor = new java.util.HashMap<>();
        int rendered = 0;
        for (Fill f : fills) {
            // Fewer than 8 values means fewer than 4 points, for example three lon/lat pairs; such
            // rings are dropped, as are entries with colour 0.
            if (f.color == 0 || f.ring == null || f.ring.length < 8) continue;
            Style style = styleByColor.get(f.color);
            if (style == null) {
                style = Style.builder()
                        .fillColor(f.color)
                        .fillAlpha(alpha)
                        .strokeColor(f.color)
                        .strokeWidth(strokeWidth)
                        .generalization(0)
                        .build();
                styleByColor.put(f.color, style);
            }
            java.util.List<GeoPoint> points = new ArrayList<>(f.ring.length / 2);
            for (int idx = 0; idx < f.ring.length; idx += 2) {
                // Same lon/lat swap as the Portuguese wash: odd index is latitude, even is
                // longitude.
                points.add(new GeoPoint(f.ring[idx + 1], f.ring[idx]));
            }
            if (points.size() < 4) continue;
            layer.add(new org.oscim.layers.vector.geometries.PolygonDrawable(points, style));
            rendered++;
        }
        // Returns null when nothing was drawable, so callers keep their field null and the
        // matching isShowing check reports false.
        return rendered == 0 ? null : layer;
    }

    public void showCatDangerLayer(java.util.List<CatalunyaBoundaries.Municipi> muns,
                                   java.util.Map<String, Integer> today) {
        if (muns == null || today == null) return;
        if (catDangerLayer != null) {
            vtmMap.layers().remove(catDangerLayer);
            catDangerLayer = null;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>();
        for (CatalunyaBoundaries.Municipi m : muns) {
            Integer level = today.get(m.codi);
            // The Catalan wash starts at level 2, one lower than the Portuguese one.
            if (level == null || level < 2) continue;
            int color = PlaAlfaService.levelColor(level);
            for (double[] ring : m.rings) fills.add(new Fill(ring, color));
        }
        catDangerLayer = buildFillLayer(fills, catDangerAlpha, 1.2f);
        if (catDangerLayer != null) {
            vtmMap.layers().add(
                    computeTileLayerInsertIndex(6),
                    catDangerLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        // The count is of rings collected, before buildFillLayer drops short or colour-0 rings, so
        // it can exceed what is drawn.
        Log.d("OnlineLayerManager", "CAT danger wash: " + fills.size() + " rings");
    }

    public void hideCatDangerLayer() {
        if (catDangerLayer != null) {
            vtmMap.layers().remove(catDangerLayer);
            catDangerLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isCatDangerShowing() {
        return catDangerLayer != null;
    }

    public void showNswPerimeters(java.util.List<double[]> polygonRings,
                                  java.util.List<Integer> colors) {
        if (vtmMap == null) return;
        if (nswPerimeterLayer != null) {
            vtmMap.layers().remove(nswPerimeterLayer);
            nswPerimeterLayer = null;
        }
        // An empty or null list still removes the previous layer and redraws, which is how callers
        // clear it.
        if (polygonRings == null || polygonRings.isEmpty()) {
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            // Colours pair with rings by index; a null list, a shorter list or a null entry falls
            // back to the fixed default colour for that ring.
            int color = (colors != null && i < colors.size()
                    && colors.get(i) != null)
                    ? colors.get(i) : 0xFFD2352A;
            fills.add(new Fill(polygonRings.get(i), color));
        }
        nswPerimeterLayer = buildFillLayer(fills, 0.30f, 2.0f);
        if (nswPerimeterLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), nswPerimeterLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "NSW perimeters: " + fills.size() + " rings");
    }

    public void hideNswPerimeters() {
        if (nswPerimeterLayer != null) {
            vtmMap.layers().remove(nswPerimeterLayer);
            nswPerimeterLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public void showVicDangerLayer(java.util.List<double[]> polygonRings,
                                   java.util.List<Integer> colors) {
        if (vtmMap == null) return;
        if (vicDangerLayer != null) {
            vtmMap.layers().remove(vicDangerLayer);
            vicDangerLayer = null;
        }
        if (polygonRings == null || polygonRings.isEmpty()) {
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            int color = (colors != null && i < colors.size()
                    && colors.get(i) != null)
                    ? colors.get(i) : 0xFFF2711C;
            fills.add(new Fill(polygonRings.get(i), color));
        }
        vicDangerLayer = buildFillLayer(fills, 0.26f, 1.2f);
        if (vicDangerLayer != null) {
            vtmMap.layers().add(
                    computeTileLayerInsertIndex(6),
                    vicDangerLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "VIC danger wash: " + fills.size() + " rings");
    }

    public void hideVicDangerLayer() {
        if (vicDangerLayer != null) {
            vtmMap.layers().remove(vicDangerLayer);
            vicDangerLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public void showFrDangerLayer(java.util.List<double[]> polygonRings,
                                  java.util.List<Integer> colors) {
        if (vtmMap == null) return;
        if (frDangerLayer != null) {
            vtmMap.layers().remove(frDangerLayer);
            frDangerLayer = null;
        }
        if (polygonRings == null || polygonRings.isEmpty()) {
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            int color = (colors != null && i < colors.size()
                    && colors.get(i) != null)
                    ? colors.get(i) : 0xFFF2711C;
            fills.add(new Fill(polygonRings.get(i), color));
        }
        frDangerLayer = buildFillLayer(fills, 0.24f, 1.2f);
        if (frDangerLayer != null) {
            vtmMap.layers().add(
                    computeTileLayerInsertIndex(6),
                    frDangerLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "FR danger wash: " + fills.size() + " rings");
    }

    public void hideFrDangerLayer() {
        if (frDangerLayer != null) {
            vtmMap.layers().remove(frDangerLayer);
            frDangerLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isFrDangerShowing() {
        return frDangerLayer != null;
    }

    public void showFrZfeLayer(java.util.List<double[]> polygonRings) {
        if (vtmMap == null) return;
        if (frZfeLayer != null) {
            vtmMap.layers().remove(frZfeLayer);
            frZfeLayer = null;
        }
        if (polygonRings == null || polygonRings.isEmpty()) {
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (double[] ring : polygonRings) {
            fills.add(new Fill(ring, 0xFF4C6EF5));
        }
        frZfeLayer = buildFillLayer(fills, 0.16f, 2.5f);
        if (frZfeLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), frZfeLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "FR ZFE perimeters: " + fills.size() + " rings");
    }

    public void hideFrZfeLayer() {
        if (frZfeLayer != null) {
            vtmMap.layers().remove(frZfeLayer);
            frZfeLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isFrZfeShowing() {
        return frZfeLayer != null;
    }

    public void showCatClosuresLayer(java.util.List<PlaAlfaService.Closure> closures) {
        // A null list returns before the existing layer is touched, unlike an empty list, which
        // removes it and builds nothing.
        if (closures == null) return;
        if (catClosuresLayer != null) {
            vtmMap.layers().remove(catClosuresLayer);
            catClosuresLayer = null;
        }
        final int closeColor = 0xFF7A0000;
        java.util.List<Fill> fills = new java.util.ArrayList<>();
        for (PlaAlfaService.Closure cl : closures) {
            for (double[] ring : cl.rings) fills.add(new Fill(ring, closeColor));
        }
        catClosuresLayer = buildFillLayer(fills, 0.50f, 2.0f);
        if (catClosuresLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9),
                    catClosuresLayer);
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "CAT closures: " + fills.size() + " rings from " + closures.size() + " spaces");
    }

    public void hideCatClosuresLayer() {
        if (catClosuresLayer != null) {
            vtmMap.layers().remove(catClosuresLayer);
            catClosuresLayer = null;
            mapLayerManager.bringOverlaysToFront();
            vtmMap.updateMap(true);
        }
    }

    public boolean isCatClosuresShowing() {
        return catClosuresLayer != null;
    }

    public float getNoRideAlpha() {
        return appsNoRideAlpha;
    }

    public void setNoRideAlpha(float alpha) {
        // Clamped to 0.1..1.0, so the layer never goes fully transparent; the value is kept even
        // with no layer and used by the next showNoRideLayer.
        appsNoRideAlpha = Math.max(0.1f, Math.min(1.0f, alpha));
        if (appsNoRideLayer != null) {
            appsNoRideLayer.setBitmapAlpha(appsNoRideAlpha, false);
            vtmMap.updateMap(true);
        }
        saveState();
    }

    public void onResume() {
        foregrounded = true;
        if (activeFiresEnabled || fireDangerEnabled) {
            // Fire layers are refreshed at once on resume, then the 30-minute timer restarts from
            // now.
            maybeRefreshFireLayers(true);
            armFireRefreshTimer();
        }
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the age test is
        // unaffected by the user changing the clock.
        if (anyWeatherLayerEnabled()) {
            // Weather tiles are refreshed when the last refresh is at least 10 minutes old.
            if (SystemClock.elapsedRealtime() - lastWeatherRefreshMs >= 600000L) {
                refreshWeatherLayers();
            }
            armWeatherRefreshTimer();
        }
    }

    public void onPause() {
        foregrounded = false;
        // Both timers are cancelled; with foregrounded false, armFireRefreshTimer will not post
        // again until onResume.
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
    }

    private void armFireRefreshTimer() {
        // Removing first keeps at most one pending refresh however often this is called.
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        if (!foregrounded || !(activeFiresEnabled || fireDangerEnabled)) return;
        // Fire layers are refreshed every 30 minutes while in the foreground.
        fireRefreshHandler.postDelayed(fireRefreshRunnable, 1800000L);
    }
}
