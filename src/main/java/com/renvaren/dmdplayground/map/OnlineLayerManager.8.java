package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.community.CommunityWaysLayer;
import com.renvaren.dmdplayground.map.community.CommunityWaysOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.map.Layers;

public class OnlineLayerManager {

    /**
     * All three handlers post to the main looper, so refreshes and restyles run on the UI thread
     * alongside the map calls here.
     */
    private final Handler fireRefreshHandler = new Handler(Looper.getMainLooper());
    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());
    private final Handler communityWaysHandler = new Handler(Looper.getMainLooper());
    /**
     * Held in one field because removeCallbacks matches by instance. A fresh
     * this::restyleCommunityWays at each use would be a new object, and pending restyles would
     * never be cancelled.
     */
    private final Runnable communityWaysRestyle = this::restyleCommunityWays;

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;

    private OnlineLayerListener listener;

    private BitmapTileLayer rasterLayer;
    private BitmapTileLayer hillshadingLayer;
    private BitmapTileLayer gpsTracesLayer;
    private CommunityWaysLayer communityWaysLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;
    private BitmapTileLayer activeFiresLayer;
    private BitmapTileLayer fireDangerLayer;
    private BitmapTileLayer appsPtLayer;
    private BitmapTileLayer appsNoRideLayer;
    private VectorLayer ptDangerLayer;
    private VectorLayer catDangerLayer;
    private VectorLayer catClosuresLayer;
    private VectorLayer frDangerLayer;
    private VectorLayer frZfeLayer;

    /**
     * Null means no online raster is selected. Otherwise it holds one of the raster ids handled by
     * setRasterLayer.
     */
    private OnlineLayerId activeRasterLayer = null;
    private boolean hillshadingEnabled = false;
    private boolean gpsTracesEnabled = false;
    private boolean communityWaysEnabled = false;
    // Weather is three independent toggles — any subset can run at once.
    private boolean weatherPrecipEnabled = false;
    private boolean weatherWindEnabled = false;
    private boolean weatherTempEnabled = false;

    private boolean activeFiresEnabled = false;
    private boolean fireDangerEnabled = false;
    private boolean appsPtEnabled = false;

    private float appsNoRideAlpha = 0.5f;

    /** True while {@link #applyRestoredState} runs. */
    private boolean restoring = false;

    private float rasterAlpha = 1.0f;
    private float hillshadingAlpha = 0.1f;
    private float gpsTracesAlpha = 1.0f;
    private float weatherAlpha = 1.0f;

    private float communityWaysAlpha = 1.0f;
    private CommunityWaysOptions communityWaysOptions = CommunityWaysOptions.DEFAULTS;

    private final List<CustomRasterEntry> customRasters = new ArrayList<>();
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers = new LinkedHashMap<>();
    private final LinkedHashMap<String, BitmapTileLayer> offlineContentLayers = new LinkedHashMap<>();

    public interface OnlineLayerListener {
        void onLayerStateChanged();
    }

    // =====================================================================
    // Enums
    // =====================================================================

    public enum OnlineLayerId {
        ESRI_SATELLITE, US_TOPO,
        SWEDEN_LANTMATERIET, AUSTRALIA_GEOSCIENCE,
        NORWAY_KARTVERKET, CZECH_ZM50, FRANCE_IGN,
        HILLSHADING, GPS_TRACES, COMMUNITY_WAYS, WEATHER_PRECIPITATION,
        WEATHER_WIND, WEATHER_TEMPERATURE, ACTIVE_FIRES, FIRE_DANGER,
        APPS_PT, APPS_NORIDE_PT
    }

    /**
     * Remove every license-gated layer from the map and clear its enabled state.
     */
    public void tearDownLicensedLayers() {
        // Pending refreshes are cancelled before their layers are dropped, so no queued refresh
        // runs after teardown.
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        removeAllOfflineContentLayers();
        if (rasterLayer != null) {
            removeCurrentRasterLayer();
        }
        autoDismissBuildings(false);
        // Cleared after the raster layer itself is removed, so removeCurrentRasterLayer still sees
        // the old selection.
        activeRasterLayer = null;
        for (BitmapTileLayer layer : customRasterLayers.values()) {
            if (layer != null) detachAndRemove(layer);
        }
        // Cleared only after every entry is detached. Clearing first would leave those layers on
        // the map with no reference to remove them.
        customRasterLayers.clear();
        if (hillshadingLayer != null) { detachAndRemove(hillshadingLayer); hillshadingLayer = null; }
        hillshadingEnabled = false;
        if (gpsTracesLayer != null) { detachAndRemove(gpsTracesLayer); gpsTracesLayer = null; }
        gpsTracesEnabled = false;
        // Cancel any queued restyle before the layer reference is nulled.
        communityWaysHandler.removeCallbacks(communityWaysRestyle);
        // The community-ways layer is released through its own detach(), not detachAndRemove.
        if (communityWaysLayer != null) { communityWaysLayer.detach(); communityWaysLayer = null; }
        communityWaysEnabled = false;
        if (weatherPrecipLayer != null) { detachAndRemove(weatherPrecipLayer); weatherPrecipLayer = null; }
        weatherPrecipEnabled = false;
        if (weatherWindLayer != null) { detachAndRemove(weatherWindLayer); weatherWindLayer = null; }
        weatherWindEnabled = false;
        if (weatherTempLayer != null) { detachAndRemove(weatherTempLayer); weatherTempLayer = null; }
        weatherTempEnabled = false;
        if (activeFiresLayer != null) { detachAndRemove(activeFiresLayer); activeFiresLayer = null; }
        activeFiresEnabled = false;
        if (fireDangerLayer != null) { detachAndRemove(fireDangerLayer); fireDangerLayer = null; }
        fireDangerEnabled = false;
        if (mapLayerManager != null) {
            // Overlays are raised again after all removals, so they stay above whatever base
            // layers remain.
            mapLayerManager.bringOverlaysToFront();
        }
        // One forced redraw after all removals, not one per layer.
        vtmMap.updateMap(true);
        Log.d("OnlineLayerManager", "All license-gated layers torn down");
        // The listener is called last, so it reads the fully cleared state.
        notifyLayerStateChanged();
    }

    /**
     * Remove the country-module layers from the map.
     */
    public void tearDownCountryModuleLayers() {
        // The no-ride layer below has no enabled flag; only its alpha is kept. The vector layers
        // are taken straight off the layer list.
        if (appsPtLayer != null) {
            detachAndRemove(appsPtLayer);
            appsPtLayer = null;
        }
        appsPtEnabled = false;
        if (appsNoRideLayer != null) {
            detachAndRemove(appsNoRideLayer);
            appsNoRideLayer = null;
        }
        if (ptDangerLayer != null)    { vtmMap.layers().remove(ptDangerLayer);    ptDangerLayer = null; }
        if (catDangerLayer != null)   { vtmMap.layers().remove(catDangerLayer);   catDangerLayer = null; }
        if (catClosuresLayer != null) { vtmMap.layers().remove(catClosuresLayer); catClosuresLayer = null; }
        if (frDangerLayer != null)    { vtmMap.layers().remove(frDangerLayer);    frDangerLayer = null; }
        if (frZfeLayer != null)       { vtmMap.layers().remove(frZfeLayer);       frZfeLayer = null; }
        if (mapLayerManager != null) {
            mapLayerManager.bringOverlaysToFront();
        }
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /**
     * Re-apply the saved layers: everything when licensed, only the country-module
     * layers otherwise.
     */
    public void restoreState() {
        // Read once, so the whole restore and the log line below agree on the license state.
        boolean pro = licenseAllowed();
        // The finally block resets the flag even if applyRestoredState throws.
        restoring = true;
        try {
            applyRestoredState(pro);
        } finally {
            restoring = false;
        }
        // One commit with the settled state.
        saveState();
        Log.d("OnlineLayerManager", "State restored (licensed=" + pro + ") — raster=" + activeRasterLayer
                + " hillshading=" + hillshadingEnabled
                + " gps=" + gpsTracesEnabled
                + " weather=" + weatherPrecipEnabled + "/" + weatherWindEnabled + "/" + weatherTempEnabled);
    }

    private void applyRestoredState(boolean pro) {
        // These defaults match the field initialisers, so a profile with no saved value behaves
        // like a fresh install.
        rasterAlpha = readFloat("raster_alpha", 1.0f);
        hillshadingAlpha = readFloat("hillshading_alpha", 0.1f);
        gpsTracesAlpha = readFloat("gps_traces_alpha", 1.0f);
        weatherAlpha = readFloat("weather_alpha", 1.0f);
        appsNoRideAlpha = readFloat("apps_noride_alpha", 0.5f);
        // Clamp the community-ways alpha to a visible floor.
        communityWaysAlpha = Math.max(0.1f, readFloat("community_ways_alpha", 1.0f));
        communityWaysOptions = CommunityWaysOptions.fromJson(readString("community_ways_options", ""));

        // This runs before the license check, so the country-module layer comes back on the free
        // tier too.
        if (readBool("apps_pt_enabled", false)) setAppsPtEnabled(true);

        if (!pro) {
            Log.d("OnlineLayerManager", "applyRestoredState — free tier: country-module layers only");
            return;
        }

        // Cleared before re-reading, so repeated restores do not append duplicate entries. On the
        // free tier the list is left untouched.
        customRasters.clear();
        String customJson = readString("custom_rasters", "");
        if (!customJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(customJson);
                // If an entry fails to parse, the entries added before it stay in the list.
                for (int i = 0; i < arr.length(); i++) {
                    customRasters.add(CustomRasterEntry.fromJson(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("OnlineLayerManager", "Failed to restore custom rasters: " + e.getMessage());
            }
        }

        // Enabling runs after the entry list is rebuilt above. A non-empty enabled list wins; the
        // single legacy id is used only when that list is empty.
        String enabledCustomJson = readString("enabled_custom_rasters", "");
        String legacyCustomId = readString("active_custom_raster", "");
        if (!enabledCustomJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(enabledCustomJson);
                for (int i = 0; i < arr.length(); i++) {
                    setCustomRasterEnabled(arr.getString(i), true);
                }
            } catch (JSONException e) {
                Log.e("OnlineLayerManager", "Failed to restore enabled custom rasters: " + e.getMessage());
            }
        } else if (!legacyCustomId.isEmpty()) {
            setCustomRasterEnabled(legacyCustomId, true);
        }

        String activeName = readString("active_raster", "");
        if (!activeName.isEmpty()) {
            try {
                // valueOf throws for a name no longer in the enum, which is caught below.
                // isRasterLayerId then drops overlay ids such as HILLSHADING stored under this
                // key.
                OnlineLayerId id = OnlineLayerId.valueOf(activeName);
                if (isRasterLayerId(id)) setRasterLayer(id);
            } catch (IllegalArgumentException e) {
                Log.w("OnlineLayerManager", "Unknown raster layer: " + activeName);
            }
        }

        // Each toggle restores independently; a layer the profile didn't enable simply stays off.
        if (readBool("hillshading_enabled", false)) setHillshadingEnabled(true);
        if (readBool("gps_traces_enabled", false)) setGpsTracesEnabled(true);
        if (readBool("community_ways_enabled", false)) setCommunityWaysEnabled(true);
        if (readBool("weather_precip_enabled", false)) setWeatherLayerEnabled(OnlineLayerId.WEATHER_PRECIPITATION, true);
        if (readBool("weather_wind_enabled", false)) setWeatherLayerEnabled(OnlineLayerId.WEATHER_WIND, true);
        if (readBool("weather_temp_enabled", false)) setWeatherLayerEnabled(OnlineLayerId.WEATHER_TEMPERATURE, true);
        if (readBool("active_fires_enabled", false)) setActiveFiresEnabled(true);
        if (readBool("fire_danger_enabled", false)) setFireDangerEnabled(true);
    }

    /** Re-apply saved layers after the rider switches profiles. */
    public void reloadForActiveProfile() {
        // Both teardowns run before the restore, so layers from the previous profile never mix
        // with the new one.
        tearDownLicensedLayers();
        tearDownCountryModuleLayers();
        restoreState();
    }

    // =====================================================================
    // Active-layers strip registry
    //
    // Each online layer maps to its own enabled field + setter in badgeForLayerId.
    // appendUnregisteredLayerBadges is the catch-all: it walks the map's layer list for
    // BitmapTileLayers nothing above claimed and adds a generic entry plus an error log.
    // =====================================================================

    /** Pinned head of the badge strip, in fixed order. */
    private static final OnlineLayerId[] PINNED_LAYER_IDS = {
            OnlineLayerId.ESRI_SATELLITE,
            OnlineLayerId.HILLSHADING,
            OnlineLayerId.WEATHER_PRECIPITATION
    };

    /** Pinned layers always get a badge; everything else only when currently drawn. */
    static boolean isPinnedLayerId(OnlineLayerId id) {
        for (OnlineLayerId pinned : PINNED_LAYER_IDS) {
            if (pinned == id) return true;
        }
        return false;
    }

    /** Pinned entries first (fixed order), then the rest. */
    static List<OnlineLayerId> badgeOrder() {
        // Example result: ESRI_SATELLITE, HILLSHADING, WEATHER_PRECIPITATION, then US_TOPO,
        // SWEDEN_LANTMATERIET and the rest in enum declaration order, with no id twice.
        List<OnlineLayerId> order = new ArrayList<>();
        Collections.addAll(order, PINNED_LAYER_IDS);
        for (OnlineLayerId id : OnlineLayerId.values()) {
            if (!isPinnedLayerId(id)) order.add(id);
        }
        return order;
    }

    /**
     * Build the active-layer badge list. Licensed or entGates editions get every badge;
     * otherwise only country-module and pinned layers are listed. Custom rasters are listed
     * when licensed and enabled, or on entGates editions (greyed when unlicensed).
     */
    public void collectLayerBadges(List<ActiveLayerBadge> out, boolean entGates) {
        // Read once, so every badge in this pass uses the same license state.
        boolean pro = licenseAllowed();
        for (OnlineLayerId id : badgeOrder()) {
            ActiveLayerBadge badge = badgeForLayerId(id, pro, entGates);
            // A null badge means the layer is off and not listed while off. Unlicensed editions
            // without entGates show only country-module and pinned ids.
            if (badge != null && (pro || entGates || isCountryModuleLayerId(id) || isPinnedLayerId(id))) {
                out.add(badge);
            }
        }
        if (pro || entGates) {
            for (CustomRasterEntry cr : customRasters) {
                // A custom raster counts as selected only when licensed. On an unlicensed entGates
                // edition it is listed unselected and greyed.
                boolean selected = pro && isCustomRasterEnabled(cr.id);
                if (!selected && !entGates) continue;
                // Copied to a final local for capture by the toggle lambda.
                final String crId = cr.id;
                out.add(new ActiveLayerBadge("custom:" + crId, cr.name, null, 14,
                        show -> setCustomRasterEnabled(crId, show),
                        selected, !pro, 3));
            }
        }
        // Runs last, so generic entries always sit at the end of the strip.
        appendUnregisteredLayerBadges(out);
    }

    /**
     * Badge for a downloaded-content layer; toggling it shows or removes the offline layer.
     */
    public ActiveLayerBadge badgeForOfflineCopy(final String token) {
        // The badge starts selected. Its key is prefixed "offline_content:" to keep it apart from
        // "online:" and "custom:" keys.
        return new ActiveLayerBadge("offline_content:" + token, offlineLayerLabel(token), null, 15,
                show -> {
                    if (show) {
                        showOfflineContentLayer(token);
                    } else {
                        removeOfflineContentLayer(token);
                    }
                },
                true, false, 5);
    }

    /** Map-layer label for a downloaded content token. */
    public String downloadedLayerLabel(String token) {
        return offlineLayerLabel(token);
    }

    /**
     * Whether a downloaded packet's tile layer is currently drawn, either as an offline
     * overlay or as the live online layer.
     */
    public boolean isDownloadedContentDrawn(String token) {
        // True if the token is drawn in either form. It can be both at once.
        return hasOfflineContentLayer(token) || isLayerEnabledOnline(token);
    }

    /**
     * Whether the token names a known online layer or a custom raster.
     */
    public boolean canShowDownloadedContent(String token) {
        // A null token is rejected before the lookups.
        if (token == null) return false;
        return stringToLayerId(token) != null || findCustomRasterById(token) != null;
    }

    /** Badge per layer. An OnlineLayerId without a branch here logs a diagnostic. */
    private ActiveLayerBadge badgeForLayerId(final OnlineLayerId id, boolean pro, boolean entGates) {
        // Layers that get a badge even while switched off.
        final boolean listWhenOff = entGates || isPinnedLayerId(id);
        // For example, "online:HILLSHADING". The prefix keeps online ids apart from custom and
        // offline keys.
        final String key = "online:" + id.name();
        switch (id) {
            case ESRI_SATELLITE:
            case US_TOPO:
            case SWEDEN_LANTMATERIET:
            case AUSTRALIA_GEOSCIENCE:
            case NORWAY_KARTVERKET:
            case CZECH_ZM50:
            case FRANCE_IGN:
                boolean rasterOn = activeRasterLayer == id;
                if (!rasterOn && !listWhenOff) return null;
                // The satellite gets icon 0 and last argument 0. Every other raster shares icon 1
                // and last argument 2.
                return new ActiveLayerBadge(key, labelForLayerId(id), null, id == OnlineLayerId.ESRI_SATELLITE ? 0 : 1,
                        show -> {
                            if (show) {
                                setRasterLayer(id);
                            } else if (activeRasterLayer == id) {
                                setRasterLayer(null);
                            }
                        },
                        rasterOn, !pro, id == OnlineLayerId.ESRI_SATELLITE ? 0 : 2);
            case HILLSHADING:
                if (!hillshadingEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id), null, 2,
                        this::setHillshadingEnabled, hillshadingEnabled, !pro, 0);
            case GPS_TRACES:
                if (!gpsTracesEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id), null, 3,
                        this::setGpsTracesEnabled, gpsTracesEnabled, !pro, 0);
            case COMMUNITY_WAYS:
                if (!communityWaysEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id), null, 17,
                        this::setCommunityWaysEnabled, communityWaysEnabled, !pro, 0);
            case WEATHER_PRECIPITATION:
            case WEATHER_WIND:
            case WEATHER_TEMPERATURE:
                boolean weatherOn = isWeatherLayerEnabled(id);
                if (!weatherOn && !listWhenOff) return null;
                // Icons: precipitation 4, wind 5, temperature 6.
                int weatherIcon = id == OnlineLayerId.WEATHER_PRECIPITATION ? 4
                        : (id == OnlineLayerId.WEATHER_WIND ? 5 : 6);
                return new ActiveLayerBadge(key, labelForLayerId(id), null, weatherIcon,
                        show -> setWeatherLayerEnabled(id, show),
                        weatherOn, !pro, 1);
            case ACTIVE_FIRES:
                if (!activeFiresEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id), null, 7,
                        this::setActiveFiresEnabled, activeFiresEnabled, !pro, 0);
            case FIRE_DANGER:
                if (!fireDangerEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id), null, 8,
                        this::setFireDangerEnabled, fireDangerEnabled, !pro, 0);
            case APPS_PT:
                if (!appsPtEnabled && !listWhenOff) return null;
                return new ActiveLayerBadge(key, labelForLayerId(id),
                        context.getString(R.string.portugal_avisos_title), 9,
                        this::setAppsPtEnabled, appsPtEnabled, false, 4);
            case APPS_NORIDE_PT:
                // The no-ride layer is claimed in appendUnregisteredLayerBadges, so it does not
                // show up as a generic entry either.
                return null; // no badge of its own
        }
        // An OnlineLayerId with no case above would vanish from the strip; log it.
        Log.e("OnlineLayerManager", "badgeForLayerId: OnlineLayerId." + id + " has no badge mapping"
                + " — add one so the active-layers indicator can label/toggle it"
                + " (a live unclaimed tile layer still surfaces via appendUnregisteredLayerBadges,"
                + " but unlabeled)");
        return null;
    }

    private String labelForLayerId(OnlineLayerId id) {
        switch (id) {
            case ESRI_SATELLITE: return context.getString(R.string.online_layers_esri_satellite);
            case US_TOPO: return context.getString(R.string.online_layers_us_topo);
            case SWEDEN_LANTMATERIET: return context.getString(R.string.online_layers_sweden);
            case AUSTRALIA_GEOSCIENCE: return context.getString(R.string.online_layers_australia);
            case NORWAY_KARTVERKET: return context.getString(R.string.online_layers_norway);
            case CZECH_ZM50: return context.getString(R.string.online_layers_czech);
            case FRANCE_IGN: return context.getString(R.string.online_layers_france_ign);
            case HILLSHADING: return context.getString(R.string.online_layers_hillshading);
            case GPS_TRACES: return context.getString(R.string.online_layers_gps_traces);
            case COMMUNITY_WAYS: return context.getString(R.string.online_layers_community_ways);
            case WEATHER_PRECIPITATION: return context.getString(R.string.online_layers_precipitation);
            case WEATHER_WIND: return context.getString(R.string.online_layers_wind);
            case WEATHER_TEMPERATURE: return context.getString(R.string.online_layers_temperature);
            case ACTIVE_FIRES: return context.getString(R.string.online_layers_active_fires_toggle);
            case FIRE_DANGER: return context.getString(R.string.online_layers_fire_danger_toggle);
            case APPS_PT: return context.getString(R.string.portugal_avisos_overlay);
            case APPS_NORIDE_PT: return context.getString(R.string.portugal_avisos_noride);
        }
        // Fallback for a layer without its own string: a readable label instead of the raw
        // enum constant name.
        String words = id.name().toLowerCase(Locale.US).replace('_', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * Registry catch-all: any BitmapTileLayer on the map that no field above claims gets a
     * generic entry plus an error log. The MapLayerManager base satellite is claimed too.
     */
    private void appendUnregisteredLayerBadges(List<ActiveLayerBadge> out) {
        // An identity set compares layers by reference, so two distinct layers that compare equal
        // are still told apart.
        Set<Layer> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        claimLayer(claimed, rasterLayer);
        claimLayer(claimed, hillshadingLayer);
        claimLayer(claimed, gpsTracesLayer);
        claimLayer(claimed, weatherPrecipLayer);
        claimLayer(claimed, weatherWindLayer);
        claimLayer(claimed, weatherTempLayer);
        claimLayer(claimed, activeFiresLayer);
        claimLayer(claimed, fireDangerLayer);
        claimLayer(claimed, appsPtLayer);
        claimLayer(claimed, appsNoRideLayer);
        for (BitmapTileLayer l : offlineContentLayers.values()) claimLayer(claimed, l);
        for (BitmapTileLayer l : customRasterLayers.values()) claimLayer(claimed, l);
        if (mapLayerManager != null) {
            // The base satellite belongs to MapLayerManager but is not a loose layer, so it is
            // claimed here too.
            claimLayer(claimed, mapLayerManager.getSatelliteLayer());
        }
        Layers layers = vtmMap.layers();
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.get(i);
            // Only BitmapTileLayers are checked. Vector and other layer types never produce a
            // generic entry.
            if (!(l instanceof BitmapTileLayer) || claimed.contains(l)) continue;
            Log.e("OnlineLayerManager", "Active-layers registry: unregistered BitmapTileLayer on the map ("
                    + l.getClass().getName() + ") — give it a badge mapping in"
                    + " collectLayerBadges/badgeForLayerId (or claim it here if it is"
                    + " base-map content) so riders see a labeled, toggleable entry"
                    + " instead of this generic one");
            // The generic entry has no toggle action and is always shown as selected.
            out.add(new ActiveLayerBadge("unregistered:" + System.identityHashCode(l),
                    context.getString(R.string.active_layers_unregistered),
                    l.getClass().getSimpleName(), 16, null, true, false,
                    0));
        }
    }

    private static void claimLayer(Set<Layer> claimed, Layer layer) {
        // Null fields, meaning layers that are off, are skipped.
        if (layer != null) claimed.add(layer);
    }

    public void setListener(OnlineLayerListener listener) {
        // Only one listener is kept. Setting a new one replaces the previous one.
        this.listener = listener;
    }
}
