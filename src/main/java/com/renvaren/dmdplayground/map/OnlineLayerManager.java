package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.community.CommunityWaysLayer;
import com.renvaren.dmdplayground.map.community.CommunityWaysOptions;
import com.renvaren.dmdplayground.map.offline.MapFileManager;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.VectorLayer;

public class OnlineLayerManager {

    private static final String TAG = "OnlineLayerManager";
    private static final String PREFS_NAME = "online_layers";

    private static final float CAT_CLOSURE_ALPHA = 0.5f;
    private static final int CAT_CLOSURE_FILL = -8781824;
    private static final float FR_ZFE_ALPHA = 0.16f;
    private static final int FR_ZFE_FILL = -11768075;
    private static final float FR_ZFE_STROKE = 2.5f;
    private static final int MIN_REAL_TILE_BYTES = 200;
    private static final int PT_DANGER_MIN_LEVEL = 3;
    static final int SUPERSAMPLE_MIN_ZOOM = 8;
    static final int WEATHER_MAX_ZOOM = 8;
    /**
     * 10 minutes, i.e. 600,000 ms.
     */
    private static final long WEATHER_REFRESH_INTERVAL_MS = 10L * 60L * 1000L;
    private static final float WEATHER_TEMP_ALPHA_FACTOR = 0.7f;
    private static final float WEATHER_WIND_ALPHA_FACTOR = 0.7f;

    /* -------------------------------------------------------------
       Layer stacking groups. Lower number = drawn first (below).
       Used by computeTileLayerInsertIndex(). */
    private static final int GROUP_RASTER = 1;
    private static final int GROUP_CUSTOM_RASTER = 2;
    private static final int GROUP_HILLSHADING = 3;
    private static final int GROUP_GPS_TRACES = 4;
    private static final int GROUP_COMMUNITY_WAYS = 5;
    private static final int GROUP_PT_DANGER = 6;
    private static final int GROUP_WEATHER = 7;
    private static final int GROUP_FIRE_DANGER = 8;
    private static final int GROUP_FIRE = 9;

    private static Cache communityWaysHttpCache;
    private static final OverlayTileCache overlayTileCache = new OverlayTileCache();
    private static final int[][] PRECIP_PALETTE = {{0, 140, 195, 255, 0}, {4, 140, 195, 255, 0},
            {12, 115, 175, 255, 80}, {30, 60, 125, 250, 150}, {70, 35, 90, 245, 185}, {110, 95, 40, 235, 205},
            {180, 195, 35, 190, 225}, {255, 255, 50, 130, 240}};
    private static final int[] PRECIP_LUT = buildPrecipLut();
    private static final OnlineLayerId[] PINNED_LAYER_IDS = {OnlineLayerId.ESRI_SATELLITE, OnlineLayerId.HILLSHADING,
            OnlineLayerId.WEATHER_PRECIPITATION};
    /**
     * Evaluates to "online:APPS_PT".
     */
    public static final String BADGE_ID_APPS_PT = "online:" + OnlineLayerId.APPS_PT.name();

    public enum OnlineLayerId {
        // Raster layers (mutually exclusive)
        ESRI_SATELLITE,
        US_TOPO,
        SWEDEN_LANTMATERIET,
        AUSTRALIA_GEOSCIENCE,
        NORWAY_KARTVERKET,
        CZECH_ZM50,
        FRANCE_IGN,

        // Overlay layers (toggleable)
        HILLSHADING,
        GPS_TRACES,
        COMMUNITY_WAYS,
        WEATHER_PRECIPITATION,
        WEATHER_WIND,
        WEATHER_TEMPERATURE,
        ACTIVE_FIRES,
        FIRE_DANGER,

        // Country module entries
        APPS_PT,
        APPS_NORIDE_PT
    }

    /**
     * Host-app hook that gates layers behind a license. Without a gate every layer is allowed.
     */
    public interface LicenseGate { boolean isLicensed(); }
    private LicenseGate licenseGate;
    public void setLicenseGate(LicenseGate gate) { this.licenseGate = gate; }
    /**
     * With no gate set, every layer is allowed.
     */
    private boolean licenseAllowed() { return licenseGate == null || licenseGate.isLicensed(); }
    /** Country-module entries. */
    private static boolean isCountryModuleLayerId(OnlineLayerId id) {
        return id == OnlineLayerId.APPS_PT || id == OnlineLayerId.APPS_NORIDE_PT;
    }

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;
    private final SharedPreferences prefs;

    // OkHttp builders for tile overlays; see initHttpClients().
    private OkHttpClient.Builder defaultHttpBuilder;
    private OkHttpClient.Builder hillshadingHttpBuilder;
    private TileCacheManager tileCacheManager;

    private VectorLayer catDangerLayer;
    private VectorLayer catClosuresLayer;
    private VectorLayer frDangerLayer;
    private VectorLayer frZfeLayer;
    private VectorLayer vicDangerLayer;
    private VectorLayer nswPerimeterLayer;
    private VectorLayer ptDangerLayer;

    private OnlineLayerListener listener;

    private BitmapTileLayer rasterLayer;
    private BitmapTileLayer hillshadingLayer;
    private BitmapTileLayer gpsTracesLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private CommunityWaysLayer communityWaysLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;
    private BitmapTileLayer activeFiresLayer;
    private BitmapTileLayer fireDangerLayer;
    private BitmapTileLayer appsPtLayer;
    private BitmapTileLayer appsNoRideLayer;
    private OnlineLayerId activeRasterLayer = null;
    private boolean hillshadingEnabled = false;
    private boolean gpsTracesEnabled = false;
    private boolean communityWaysEnabled = false;
    private boolean weatherPrecipEnabled = false;
    private boolean weatherWindEnabled = false;
    private boolean weatherTempEnabled = false;
    private boolean activeFiresEnabled = false;
    private boolean fireDangerEnabled = false;
    private boolean appsPtEnabled = false;
    private String appsNoRideCql = "";
    private float appsNoRideAlpha = 0.5f;
    private boolean restoring = false;

    private float rasterAlpha = 1.0f;
    private float hillshadingAlpha = 0.1f;
    private float gpsTracesAlpha = 1.0f;
    private float weatherAlpha = 1.0f;
    private float communityWaysAlpha = 1.0f;
    private CommunityWaysOptions communityWaysOptions = CommunityWaysOptions.DEFAULTS;
    private boolean communityWaysDark = false;
    private static final long COMMUNITY_WAYS_RESTYLE_DELAY_MS = 250L;

    private final List<CustomRasterEntry> customRasters = new ArrayList<>();
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers = new LinkedHashMap<>();

    private final Handler fireRefreshHandler = new Handler(Looper.getMainLooper());
    private boolean foregrounded = false;
    private String fireBuildDayStamp = null;
    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    private static final long FIRE_REFRESH_INTERVAL_MS = 30L * 60L * 1000L;
    private final Runnable fireRefreshRunnable = new Runnable() {
        @Override public void run() {
            maybeRefreshFireLayers(false);
            // Rescheduling stops once the app is backgrounded or both fire layers are off. This
            // runnable then does not repost itself.
            if (foregrounded && (activeFiresEnabled || fireDangerEnabled)) {
                fireRefreshHandler.postDelayed(this, FIRE_REFRESH_INTERVAL_MS);
            }
        }
    };

    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());
    private long lastWeatherRefreshMs = 0L;
    private final Runnable weatherRefreshRunnable = new Runnable() {
        @Override public void run() {
            refreshWeatherLayers();
            // The chain ends when backgrounded or when no weather layer is enabled.
            if (foregrounded && anyWeatherLayerEnabled()) {
                weatherRefreshHandler.postDelayed(this, WEATHER_REFRESH_INTERVAL_MS);
            }
        }
    };

    private final LinkedHashMap<String, BitmapTileLayer> offlineContentLayers = new LinkedHashMap<>();
    private boolean buildingsWereEnabled = true;
    private boolean buildingsAutoDisabled = false;
    private final TileFailureBackoff weatherTileBackoff = new TileFailureBackoff();
    private final Runnable onMapLayersRebuilt = this::onMapLayersRebuilt;
    private final Handler communityWaysHandler = new Handler(Looper.getMainLooper());
    private final Runnable communityWaysRestyle = this::restyleCommunityWays;
    private float ptDangerAlpha = 0.22f;
    private float catDangerAlpha = 0.22f;

    /** Basic-auth header value, or null unless both user and password are given. */
    private static String basicAuthHeader(String user, String password) {
        // Empty strings count as missing, and one half alone yields no header.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            return Credentials.basic(user, password);
        }
        return null;
    }

    /** True if the explicit version, or else the query's VERSION parameter, is WMS 1.3.x. */
    private static boolean isWms130(String version, String query) {
        // An explicit version wins over the query. An empty string counts as absent.
        if (version != null && !version.isEmpty()) return version.startsWith("1.3");
        if (query == null) return false;
        // extractQueryParam finds nothing without a '?', so a bare query gets one prefixed.
        String v = extractQueryParam(query.startsWith("?") ? query : "?" + query, "VERSION");
        return v != null && v.startsWith("1.3");
    }

    /**
     * BBOX string for a tile: EPSG:3857 metres, or degrees when latLon is set. With latFirst
     * the degrees are written lat/lon first (WMS 1.3.0 axis order for EPSG:4326).
     */
    private static String formatBBox(int x, int y, int zoom, boolean latLon, boolean latFirst) {
        // Locale.US keeps '.' as the decimal separator, since a locale comma would corrupt the
        // comma-separated BBOX. Metres use 2 decimals and degrees use 8.
        if (!latLon) {
            double[] bb = tileToEpsg3857BBox(x, y, zoom);
            return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", bb[0], bb[1], bb[2], bb[3]);
        }
        double[] bb = tileToLatLonBBox(x, y, zoom);
        if (latFirst) {
            // {west, south, east, north} is written here as south,west,north,east.
            return String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", bb[1], bb[0], bb[3], bb[2]);
        }
        return String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", bb[0], bb[1], bb[2], bb[3]);
    }

    /** Tile bounds in EPSG:3857 metres: {minX, minY, maxX, maxY}. */
    public static double[] tileToEpsg3857BBox(int x, int y, int zoom) {
        // EPSG:3857 is 40075016.686 m wide with its origin at the centre, so x and y are offset by
        // half of that (20037508.343). Tile rows count down from the north, hence (y + 1) for
        // minY. At zoom 1, tile x=1, y=0 gives {0, 0, 20037508.343, 20037508.343}. 1 << zoom needs
        // zoom below 31.
        double tileSize = 4.0075016686E07 / (1 << zoom);
        return new double[]{x * tileSize - 2.0037508343E07, 2.0037508343E07 - (y + 1) * tileSize,
                (x + 1) * tileSize - 2.0037508343E07, 2.0037508343E07 - y * tileSize};
    }

    /** Tile bounds in degrees: {west, south, east, north}. */
    public static double[] tileToLatLonBBox(int x, int y, int zoom) {
        // Inverse Mercator latitude is atan(sinh(π·(1 − 2y/n))). Row y gives the north edge and
        // row y + 1 the south edge. At zoom 0 the result is {-180, -85.0511, 180, 85.0511}.
        double n = 1 << zoom;
        double north = Math.toDegrees(Math.atan(Math.sinh((1.0 - y * 2.0 / n) * Math.PI)));
        return new double[]{x * 360.0 / n - 180.0,
                Math.toDegrees(Math.atan(Math.sinh((1.0 - (y + 1) * 2.0 / n) * Math.PI))),
                (x + 1) * 360.0 / n - 180.0, north};
    }

    /** WMS URL for a fixed sample tile, used to test a user-entered WMS source. */
    static String buildWmsTestUrl(String baseUrl, String query) {
        // query must not be null. The probe tile x=16, y=11 at zoom 5 spans longitude 0 to 11.25
        // degrees and roughly latitude 41 to 49 degrees. EPSG:4326 is matched both plain and
        // URL-encoded.
        String upper = query.toUpperCase(Locale.US);
        boolean latLon = upper.contains("EPSG:4326") || upper.contains("EPSG%3A4326");
        // Lat-first axis order applies only to EPSG:4326 under WMS 1.3. Metre bounds and 1.1.x
        // stay west,south,east,north.
        return baseUrl + query.replace("{BBOX}", formatBBox(16, 11, 5, latLon, latLon && isWms130(null, query)));
    }

    public OnlineLayerManager(Context context, org.oscim.map.Map vtmMap, MapLayerManager mapLayerManager) {
        this.context = context;
        this.vtmMap = vtmMap;
        this.mapLayerManager = mapLayerManager;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initHttpClients();
        // The listener is registered only when a MapLayerManager is given.
        if (mapLayerManager != null) mapLayerManager.addLayersRebuiltListener(onMapLayersRebuilt);
    }

    public interface OnlineLayerListener { void onLayerStateChanged(); }
    /** Fired when the set of custom raster layers changes. */
    public interface CustomLayersChangedListener { void onCustomLayersChanged(); }
    private CustomLayersChangedListener customLayersChangedListener;

    public void setTileCacheManager(TileCacheManager tileCacheManager) {
        this.tileCacheManager = tileCacheManager;
        // The builders are rebuilt so they pick up the new manager.
        initHttpClients();
    }

    private void initHttpClients() {
        // Both builders pass skipDiskCache true and no cache name, so neither gets the disk-cache
        // interceptor.
        defaultHttpBuilder = buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.ZXY);
        hillshadingHttpBuilder = buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.ZXY);
    }

    private static OkHttpClient.Builder sharedTileHttpBuilder() {
        return HubHttpClient.newBuilder().authenticator(Authenticator.NONE);
    }

    /** Tile client builder; the disk-cache interceptor is added only when not skipped and a cache name and manager exist. */
    private OkHttpClient.Builder buildHttpClientBuilder(String cacheName, boolean skipDiskCache,
                                                       TileCacheManager.TilePathFormat format) {
        // Connect and read each allow 5 s, while the call timeout caps the whole exchange at 20 s.
        // The offline check is added first, so it runs before the User-Agent and cache
        // interceptors.
        OkHttpClient.Builder builder = sharedTileHttpBuilder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .callTimeout(20L, TimeUnit.SECONDS)
                .addInterceptor(offlineShortCircuitInterceptor())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", "DMDPlayGround/1.0").build()));
        // The disk-cache interceptor needs all three: skipping turned off, a manager set and a
        // cache name given.
        if (!skipDiskCache && tileCacheManager != null && cacheName != null) {
            builder.addInterceptor(tileCacheManager.createCachingInterceptor(cacheName, format));
        }
        return builder;
    }

    /** Answers tile requests with a local 504 while offline instead of hitting the network. */
    private Interceptor offlineShortCircuitInterceptor() {
        return chain -> {
            // If the connectivity check throws, the request goes through as if online.
            boolean connected = true;
            try {
                connected = CheckInternetStatus.isConnected(context);
            } catch (Throwable ignored) {
                // assume connected if the check fails
            }
            if (connected) return chain.proceed(chain.request());
            // This response is returned without calling proceed, so interceptors added after this
            // one, such as the disk cache, are not reached while offline. The body is empty.
            return new Response.Builder()
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .code(504)
                    .message("offline \u2014 tile request skipped")
                    .body(ResponseBody.create(null, new byte[0]))
                    .build();
        };
    }

    /* -------------------------------------------------------------
       GROUPED LAYER INSERTION

       Walks the current layer list and returns the index of the first layer
       that belongs above `myGroup` (a higher stacking group, or a label
       layer), or the end of the list. */
    private int computeTileLayerInsertIndex(int myGroup) {
        // The first layer that must stay above myGroup wins, and the new layer goes just under it.
        // A LabelLayer always stops the walk, which keeps every tile group below labels.
        for (int i = 0; i < vtmMap.layers().size(); i++) {
            Layer l = vtmMap.layers().get(i);
            if (groupOfOfflineCopy(l) > myGroup) return i;
            if (myGroup < GROUP_CUSTOM_RASTER && isKnownCustomRaster(l)) return i;
            if (myGroup < GROUP_HILLSHADING           && l == hillshadingLayer) return i;
            if (myGroup < GROUP_GPS_TRACES            && l == gpsTracesLayer)   return i;
            if (myGroup < GROUP_COMMUNITY_WAYS        && communityWaysLayer != null
                    && l == communityWaysLayer.getLayer()) return i;
            // Buildings start the danger group, so groups up to community ways go beneath them.
            if (myGroup < GROUP_PT_DANGER && l instanceof BuildingLayer) return i;
            // This test also covers the APPS_PT, no-ride and fire layers, so every group below
            // weather lands under them.
            if (myGroup < GROUP_WEATHER && (
                    l == weatherPrecipLayer  || l == weatherWindLayer  || l == weatherTempLayer
                    || l == appsPtLayer      || l == appsNoRideLayer
                    || l == fireDangerLayer  || l == activeFiresLayer)) return i;
            if (myGroup < GROUP_FIRE_DANGER && (l == fireDangerLayer || l == activeFiresLayer)) return i;
            if (myGroup < GROUP_FIRE && l == activeFiresLayer) return i;
            if (l instanceof LabelLayer) return i;
        }
        return vtmMap.layers().size();
    }

    private boolean isKnownCustomRaster(Layer layer) {
        return layer instanceof BitmapTileLayer && customRasterLayers.containsValue(layer);
    }

    /* =========================================================================
     * RASTER LAYERS (mutually exclusive — only one active at a time)
     * ========================================================================= */

    /**
     * Switch to a different raster tile layer.
     * Removes the previous raster layer if one was active.
     */
    public void setRasterLayer(OnlineLayerId id) {
        // Re-selecting the active id is a no-op. So is passing null when nothing is active.
        if (id == activeRasterLayer) return;
        if (id != null && !isRasterLayerId(id)) {
            Log.w(TAG, "Not a raster layer: " + id);
            return;
        }
        // The license is checked only when enabling. Clearing the raster with null is always
        // allowed.
        if (id != null && !licenseAllowed()) { Log.d(TAG, "setRasterLayer blocked — not licensed"); return; }
        // This must run before activeRasterLayer is replaced, because removal only acts while the
        // old id is still set.
        removeCurrentRasterLayer();

        activeRasterLayer = id;
        if (id != null) {
            autoDismissBuildings(true);
            mapLayerManager.hideSatelliteLayer();
            rasterLayer = createTileLayer(id, rasterAlpha);
            // createTileLayer may return null. The id is still recorded as active and saved.
            if (rasterLayer != null) {
                // Raster is the lowest group, so it goes below every known overlay and the labels.
                int insertIdx = computeTileLayerInsertIndex(GROUP_RASTER);
                vtmMap.layers().add(insertIdx, rasterLayer);
            }
            // Drop any offline copy of the same layer.
            dropOfflineDuplicateOf(layerIdToString(id));
        } else {
            autoDismissBuildings(false);
        }

        mapLayerManager.bringOverlaysToFront();
        saveState();

        forceLayerRefresh(rasterLayer);
        vtmMap.updateMap(true);
    }

    /**
     * Detaches the layer before removing it from the map.
     */
    private void detachAndRemove(BitmapTileLayer layer) {
        // An onDetach failure is logged and the layer is removed anyway.
        if (layer == null || vtmMap == null) return;
        try {
            layer.onDetach();
        } catch (Throwable t) {
            Log.w(TAG, "raster layer onDetach failed: " + t.getMessage());
        }
        vtmMap.layers().remove(layer);
    }

    private void removeCurrentRasterLayer() {
        // With no active raster, or no layer created for it, the satellite layer is left as it is.
        if (activeRasterLayer != null && rasterLayer != null) {
            detachAndRemove(rasterLayer);
            rasterLayer = null;

            // Only restore default satellite if no offline map is loaded.
            MapFileManager mfm = mapLayerManager.getMapFileManager();
            boolean offlineLoaded = mfm != null && mfm.getLoadedCount() > 0;
            if (offlineLoaded) {
                mapLayerManager.hideSatelliteLayer();
            } else {
                mapLayerManager.showSatelliteLayer();
            }
        }
    }

    /**
     * Set the opacity of the active raster layer (0.0–1.0).
     */
    public void setRasterAlpha(float alpha) {
        // Clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
        rasterAlpha = Math.max(0f, Math.min(1f, alpha));
        if (rasterLayer != null) rasterLayer.setBitmapAlpha(rasterAlpha, true);
        // Custom rasters share the raster opacity.
        for (BitmapTileLayer l : customRasterLayers.values()) {
            if (l != null) l.setBitmapAlpha(rasterAlpha, true);
        }
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    /* =========================================================================
     * CUSTOM RASTER LAYERS (user-defined WMS/TMS URLs)
     * ========================================================================= */

    /**
     * Normalises the placeholders of a tile URL template ({Z}/{X}/{Y}/{BBOX}) and splits it
     * into {base URL, path/query template}.
     */
    public static String[] parseCustomUrl(String url) {
        // Lower-case and WMTS-style names collapse to {Z}/{X}/{Y}/{BBOX}. "{r}" and "@2x" are
        // removed outright.
        String u = url.replace("{z}", "{Z}").replace("{x}", "{X}").replace("{y}", "{Y}").replace("{zoom}", "{Z}")
                .replace("{col}", "{X}").replace("{row}", "{Y}").replace("{TileMatrix}", "{Z}")
                .replace("{TileCol}", "{X}").replace("{TileRow}", "{Y}").replace("{tilematrix}", "{Z}")
                .replace("{tilecol}", "{X}").replace("{tilerow}", "{Y}").replace("{bbox}", "{BBOX}").replace("{r}", "")
                .replace("@2x", "");
        // BBOX templates split at the first '?', and the query keeps its '?' in the template. A
        // '?' at index 0, or none at all, leaves the whole URL as the base.
        if (u.contains("{BBOX}")) {
            int qm = u.indexOf('?');
            if (qm > 0) return new String[]{u.substring(0, qm), u.substring(qm)};
            return new String[]{u, ""};
        }
        int split = u.indexOf("{Z}");
        if (split > 0) {
            for (int i = split - 1; i >= 0; i--) {
                char c = u.charAt(i);
                if (c == '/' || c == '?') {
                    split = i;
                    break;
                }
            }
            return new String[]{u.substring(0, split), u.substring(split)};
        }
        // A URL with a query but no placeholders is kept whole with an empty template. Otherwise
        // the ZXY PNG path is appended.
        if (u.indexOf('?') >= 0) return new String[]{u, ""};
        return new String[]{u, "/{Z}/{X}/{Y}.png"};
    }

    public static boolean hasTilePlaceholders(String url) {
        if (url == null) return false;
        // Matching is case-insensitive, so {Z} and {z} both count.
        String u = url.toLowerCase(Locale.US);
        return u.contains("{z}") || u.contains("{x}") || u.contains("{y}") || u.contains("{bbox}")
                || u.contains("{tilematrix}") || u.contains("{tilerow}") || u.contains("{tilecol}");
    }

    public CustomRasterEntry addCustomRaster(String name, String url, String layerName, String format) {
        return addCustomRaster(name, url, layerName, format, null, null, null, null);
    }

    /** Returns the URL-decoded value of a query parameter (name matched case-insensitively),
     *  or null if the URL has no query or no such parameter. */
    private static String extractQueryParam(String q, String name) {
        if (q == null || name == null) return null;
        // Only the text after the first '?' is searched. Parts without '=' are skipped, and the
        // first matching name wins.
        int qm = q.indexOf('?');
        if (qm < 0) return null;
        q = q.substring(qm + 1);
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            if (part.substring(0, eq).toLowerCase().equals(name.toLowerCase())) {
                try {
                    return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    // If decoding fails, the raw encoded value is returned rather than null.
                    return part.substring(eq + 1);
                }
            }
        }
        return null;
    }

    public CustomRasterEntry addCustomRaster(String name, String url, String layerName, String format, String styles, String version) {
        return addCustomRaster(name, url, layerName, format, styles, version, null, null);
    }

}
