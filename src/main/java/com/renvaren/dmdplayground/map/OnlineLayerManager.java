/*
 * Adds, removes, orders, styles and persists every online overlay that can be drawn on a vtm map.
 * That covers one exclusive raster base map, user-defined custom rasters, hillshading, GPS traces,
 * Community Ways, three weather layers, two fire layers, the Apps WMS layers, several vector
 * danger washes, and standalone copies of downloaded tiles. Each toggle builds a tile source whose
 * OkHttp client chains interceptors for the offline check, disk caching, over-zoom, supersampling,
 * colour remapping or backoff. The new layer is inserted at an index found from its stacking
 * group, so it stays under the offline map's buildings and labels. Enabled flags, opacities and
 * custom entries are written per profile by saveState and replayed by restoreState, and most
 * switch-on paths pass a license check first. Main-thread handlers re-post fire and weather
 * refreshes while the host is foregrounded, and the badge methods turn the same fields into the
 * toggle strip.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.map.community.CommunityFilter;
import com.renvaren.dmdplayground.map.community.CommunityWaysLayer;
import com.renvaren.dmdplayground.map.community.CommunityWaysOptions;
import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmd2_utils.CheckInternetStatus;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.renvaren.dmdplayground.map.layers.LayerSpec;

import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.VectorLayer;
import android.os.SystemClock;
import com.renvaren.dmdplayground.utils.AppTheme;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import okhttp3.CacheControl;
import okhttp3.Request;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import com.renvaren.dmdplayground.map.fire.CatAlertRepository;
import com.renvaren.dmdplayground.map.fire.ConcelhoBoundaries;
import com.renvaren.dmdplayground.map.fire.FireRiskForecast;
import com.renvaren.dmdplayground.map.fire.MunicipiBoundaries;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.Style;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayOutputStream;
import com.renvaren.dmdplayground.R;
import org.oscim.core.MapPosition;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import android.util.Xml;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvaren.dmdplayground.profile.ProfileManager;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import java.util.Collections;
import java.util.IdentityHashMap;
import org.oscim.map.Layers;
import org.json.JSONObject;
import org.oscim.core.Tile;
import org.oscim.tiling.source.UrlTileSource;

/**
 * The layer fields below double as on-map state: a non-null field holds a layer this class added
 * to vtmMap, and the hide and teardown paths take the layer off the map before nulling the field.
 * The is…Showing and getter methods therefore report presence on the map by testing for null.
 */
public class OnlineLayerManager {

    private static final String TAG = "OnlineLayerManager";
    /**
     * Name of the single SharedPreferences file used here; the keys inside it are scoped to the
     * active profile through pk(), with unscoped keys only read back on profile slot 0.
     */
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
     * Used as the delay when weatherRefreshRunnable re-posts itself. armWeatherRefreshTimer and
     * onResume write the same ten minutes as the literals 10L * 60L * 1000L and 600000L.
     */
    private static final long WEATHER_REFRESH_INTERVAL_MS = 10L * 60L * 1000L;
    private static final float WEATHER_TEMP_ALPHA_FACTOR = 0.7f;
    private static final float WEATHER_WIND_ALPHA_FACTOR = 0.7f;

    /* -------------------------------------------------------------
       Layer stacking groups. Lower number = drawn first (below).
       Used by computeTileLayerInsertIndex(). */
    private static final int GROUP_RASTER = 1;
    /**
     * The group numbers are also passed as literals (2 to 9) to computeTileLayerInsertIndex by the
     * toggles and wash methods. Renumbering a group therefore means updating those call sites as
     * well as these constants.
     */
    private static final int GROUP_CUSTOM_RASTER = 2;
    private static final int GROUP_HILLSHADING = 3;
    private static final int GROUP_GPS_TRACES = 4;
    private static final int GROUP_COMMUNITY_WAYS = 5;
    private static final int GROUP_PT_DANGER = 6;
    private static final int GROUP_WEATHER = 7;
    private static final int GROUP_FIRE_DANGER = 8;
    private static final int GROUP_FIRE = 9;

    /**
     * Created lazily under the class lock in communityTilesHttpBuilder and then handed to every
     * builder that method returns. All Community Ways clients in the process therefore read and
     * write one disk cache directory.
     */
    private static Cache communityWaysHttpCache;
    /**
     * A single process-wide instance. overlayHttpBuilder adds its interceptor to the clients of
     * ACTIVE_FIRES, FIRE_DANGER, APPS_PT and APPS_NORIDE_PT, so those four sources share whatever
     * it holds.
     */
    private static final TileCache overlayTileCache = new TileCache();
    /**
     * Colour stops for the precipitation remap. Each row is {level, red, green, blue, alpha}, and
     * the levels rise from 0 to 255, so buildPrecipLut can interpolate between each row and the
     * next.
     */
    private static final int[][] PRECIP_PALETTE = {{0, 140, 195, 255, 0}, {4, 140, 195, 255, 0},
            {12, 115, 175, 255, 80}, {30, 60, 125, 250, 150}, {70, 35, 90, 245, 185}, {110, 95, 40, 235, 205},
            {180, 195, 35, 190, 225}, {255, 255, 50, 130, 240}};
    /**
     * Filled once at class load. Static initialisers run in textual order, so PRECIP_PALETTE must
     * stay declared above this field; otherwise buildPrecipLut would read a null array.
     */
    private static final int[] PRECIP_LUT = buildPrecipLut();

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
    /**
     * Matches the key that badgeForLayerId gives the APPS_PT badge ("online:" plus the enum name),
     * so callers can find that entry in the strip without rebuilding it.
     */
    public static final String BADGE_ID_APPS_PT = "online:" + OnlineLayerId.APPS_PT.name();

    // -- Layer identifiers --------------------------------------------------

    /** Identifier for each addable online layer. */
    public enum OnlineLayerId {
        // Raster base maps
        ESRI_SATELLITE,
        US_TOPO,
        SWEDEN_LANTMATERIET,
        AUSTRALIA_GEOSCIENCE,
        NORWAY_KARTVERKET,
        CZECH_ZM50,
        FRANCE_IGN,
        // Overlays
        HILLSHADING,
        GPS_TRACES,
        COMMUNITY_WAYS,
        // Weather overlays (independent toggles)
        WEATHER_PRECIPITATION,
        WEATHER_WIND,
        WEATHER_TEMPERATURE,
        // Fire layers
        ACTIVE_FIRES,
        FIRE_DANGER,
        // Apps layers
        APPS_PT,
        APPS_NORIDE_PT,
    }

    /**
     * Supplied by the host through setLicenseGate. It is asked on every gated call rather than
     * cached, so a license change takes effect on the next toggle, save or restore.
     */
    @FunctionalInterface
    public interface LicenseGate {
        boolean isLicensed();
    }
    private LicenseGate licenseGate;
    public void setLicenseGate(LicenseGate gate) { this.licenseGate = gate; }
    /**
     * With no gate installed everything counts as licensed. Switch-on paths call this before
     * building a layer, while switch-off paths skip it, so a layer can still be turned off after a
     * license lapses.
     */
    private boolean licenseAllowed() { return licenseGate == null || licenseGate.isLicensed(); }
    /** Country-module entries. */
    private static boolean isCountryModuleLayerId(OnlineLayerId id) {
        // These two ids keep their badges in collectLayerBadges even when unlicensed; every other
        // id needs a license, entGates or a pinned slot to be listed.
        return id == OnlineLayerId.APPS_PT || id == OnlineLayerId.APPS_NORIDE_PT;
    }

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final MapLayerManager mapLayerManager;
    private final SharedPreferences prefs;

    // OkHttp builders for tile overlays; see initHttpClients().
    private OkHttpClient.Builder defaultHttpBuilder;
    private OkHttpClient.Builder hillshadingHttpBuilder;
    /**
     * Null until setTileCacheManager runs. While it is null, buildHttpClientBuilder adds no
     * caching interceptor, hillshading is built without one, and showOfflineContentLayer removes
     * every offline copy instead of adding one.
     */
    private TileCacheManager tileCacheManager;

    /**
     * Vector washes built by buildFillLayer or showPtDangerLayer. Each stays null when nothing was
     * drawn, and tearDownCountryModuleLayers removes the non-null ones directly from the layer
     * list.
     */
    private VectorLayer catDangerLayer;
    private VectorLayer catClosuresLayer;
    private VectorLayer cvDangerLayer;
    private VectorLayer frDangerLayer;
    private VectorLayer frZfeLayer;
    private VectorLayer vicDangerLayer;
    private VectorLayer nswPerimeterLayer;
    private VectorLayer ptDangerLayer;

    private OnlineLayerListener listener;

    /**
     * Tile layer for activeRasterLayer. It can be null while activeRasterLayer is set, when
     * createTileLayer returned null for that id.
     */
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
    /**
     * The selected base map, or null for none. Only ids accepted by isRasterLayerId are stored
     * here, and its enum name is what saveState persists as active_raster.
     */
    private OnlineLayerId activeRasterLayer = null;
    private boolean hillshadingEnabled = false;
    private boolean gpsTracesEnabled = false;
    private boolean communityWaysEnabled = false;
    private boolean weatherPrecipEnabled = false;
    private boolean weatherWindEnabled = false;
    private boolean weatherTempEnabled = false;
    private boolean activeFiresEnabled = false;
    private boolean fireDangerEnabled  = false;
    private boolean appsPtEnabled = false;
    /**
     * CQL filter written into the no-ride WMS query when buildTileSource builds that source.
     * showNoRideLayer sets it and then rebuilds the layer so the new filter reaches the server.
     */
    private String appsNoRideCql = "";
    private float appsNoRideAlpha = 0.5f;
    /**
     * True only while applyRestoredState replays saved toggles. saveState returns immediately in
     * that window, so the whole replay ends in the single write that restoreState makes
     * afterwards.
     */
    private boolean restoring = false;

    private float rasterAlpha = 1.0f;
    private float hillshadingAlpha = 0.10f;
    private float gpsTracesAlpha = 1.0f;
    private float weatherAlpha = 1.0f;
    private float communityWaysAlpha = 1.0f;
    private CommunityWaysOptions communityWaysOptions = CommunityWaysOptions.DEFAULTS;
    /**
     * Whether the Community Ways layer was last styled for a dark map render. onMapLayersRebuilt
     * compares it with AppTheme.isMapRenderDark() to decide whether a restyle is needed.
     */
    private boolean communityWaysDark = false;
    private static final long COMMUNITY_WAYS_RESTYLE_DELAY_MS = 250L;

    /**
     * Every saved custom raster definition, enabled or not, in insertion order. This list is what
     * saveState serializes; the enabled subset lives in customRasterLayers.
     */
    private final List<CustomRasterEntry> customRasters = new ArrayList<>();

    /** Tile layers of the enabled custom rasters, keyed by entry id. */
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers =
            new LinkedHashMap<>();

    private final Handler fireRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onResume and cleared by onPause. Both refresh runnables and both arm methods check
     * it, so no refresh is posted while the host is in the background.
     */
    private boolean foregrounded = false;
    /**
     * UTC date (yyyy-MM-dd) of the last fire build. It is null until the first build, so the first
     * maybeRefreshFireLayers call always counts as a new day.
     */
    private String fireBuildDayStamp = null;
    private static final long FIRE_REFRESH_INTERVAL_MS = 30L * 60L * 1000L;
    /**
     * Re-posts itself every 30 minutes for as long as the host is foregrounded and a fire layer is
     * on. armFireRefreshTimer removes pending copies before posting, so only one chain of posts
     * runs at a time.
     */
    private final Runnable fireRefreshRunnable = new Runnable() {
        @Override public void run() {
            maybeRefreshFireLayers(false);
            if (foregrounded && (activeFiresEnabled || fireDangerEnabled)) {
                fireRefreshHandler.postDelayed(this, FIRE_REFRESH_INTERVAL_MS);
            }
        }
    };

    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime of the last weather reload. refreshWeatherLayers sets it after reloading,
     * and it is reset when the first weather layer is switched on, so onResume measures the age of
     * the tiles on screen.
     */
    private long lastWeatherRefreshMs = 0L;
    /**
     * Mirrors the fire runnable: it reloads the weather tiles, then re-posts itself after ten
     * minutes while the host is foregrounded and any weather layer is still on.
     */
    private final Runnable weatherRefreshRunnable = new Runnable() {
        @Override public void run() {
            refreshWeatherLayers();
            if (foregrounded && anyWeatherLayerEnabled()) {
                weatherRefreshHandler.postDelayed(this, WEATHER_REFRESH_INTERVAL_MS);
            }
        }
    };

    /**
     * Standalone copies of downloaded tiles, keyed by cache layer id. A key is either a built-in
     * string from layerIdToString or a custom raster's UUID, and insertion order is kept for
     * getOfflineContentLayerIds.
     */
    private final LinkedHashMap<String, BitmapTileLayer> offlineContentLayers = new LinkedHashMap<>();
    /**
     * buildingsWereEnabled remembers the offline map's building setting at the moment a raster
     * base map hid it. buildingsAutoDisabled marks that this class turned buildings off, so only
     * this class turns them back on.
     */
    private boolean buildingsWereEnabled = true;
    private boolean buildingsAutoDisabled = false;
    /**
     * The same instance supplies the backoff interceptor for all three weather clients in
     * buildTileSource.
     */
    private final TileFailureBackoff weatherTileBackoff = new TileFailureBackoff();
    /**
     * Held in a field so the Runnable registered in the constructor is the very object removed in
     * onDestroy. A method reference written at each call site would create a new object that
     * removeChangeCallback could not match.
     */
    private final Runnable onMapLayersRebuilt = this::onMapLayersRebuilt;
    /**
     * Main-thread handler used only to debounce Community Ways restyles; the restyle runnable
     * beside it is removed before each post.
     */
    private final Handler communityWaysHandler = new Handler(Looper.getMainLooper());
    private final Runnable communityWaysRestyle = this::restyleCommunityWays;
    private float ptDangerAlpha = 0.22f;
    private float catDangerAlpha = 0.22f;

    /** Basic-auth header value, or null unless both user and password are given. */
    private static String basicAuthHeader(String user, String password) {
        // Both parts must be non-empty. Credentials.basic then builds the "Basic …" value from
        // user:password, which createCustomRasterLayer, testTileSource and fetchWmsCapabilities
        // send as the Authorization header.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            return Credentials.basic(user, password);
        }
        return null;
    }

    /** True if the explicit version, or else the query's VERSION parameter, is WMS 1.3.x. */
    private static boolean isWms130(String version, String query) {
        // An explicit version wins over the query. Example: a null version with query
        // "?SERVICE=WMS&VERSION=1.3.0" returns true, while version "1.1.1" returns false whatever
        // the query says.
        if (version != null && !version.isEmpty()) return version.startsWith("1.3");
        if (query == null) return false;
        // extractQueryParam only reads what follows a '?', so a bare template such as
        // "VERSION=1.3.0&…" gets one prepended before the lookup.
        String v = extractQueryParam(query.startsWith("?") ? query : "?" + query, "VERSION");
        return v != null && v.startsWith("1.3");
    }

    /**
     * BBOX string for a tile: EPSG:3857 metres, or degrees when latLon is set. With latFirst
     * the degrees are written lat/lon first (WMS 1.3.0 axis order for EPSG:4326).
     */
    private static String formatBBox(int x, int y, int zoom, boolean latLon, boolean latFirst) {
        // EPSG:3857 values are metres, so two decimals already give centimetre precision; degree
        // values get eight decimals. Locale.US keeps the decimal separator a dot on every device.
        if (!latLon) {
            double[] bb = tileToEpsg3857BBox(x, y, zoom);
            return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", bb[0], bb[1], bb[2], bb[3]);
        }
        double[] bb = tileToLatLonBBox(x, y, zoom);
        // bb is {west, south, east, north}, so printing indices 1, 0, 3, 2 yields south, west,
        // north, east, the lat-first order used under WMS 1.3.0 for EPSG:4326.
        if (latFirst) {
            return String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", bb[1], bb[0], bb[3], bb[2]);
        }
        return String.format(Locale.US, "%.8f,%.8f,%.8f,%.8f", bb[0], bb[1], bb[2], bb[3]);
    }

    /** Tile bounds in EPSG:3857 metres: {minX, minY, maxX, maxY}. */
    public static double[] tileToEpsg3857BBox(int x, int y, int zoom) {
        // 4.0075016686E07 is the full Web Mercator width in metres and 2.0037508343E07 half of it.
        // y grows southward, so the y edges are subtracted from the top. Example: zoom 1, x 0, y 0
        // gives tileSize 20037508.34 and {-20037508.34, 0, 0, 20037508.34}, the north-west
        // quarter.
        double tileSize = 4.0075016686E07 / (1 << zoom);
        return new double[]{x * tileSize - 2.0037508343E07, 2.0037508343E07 - (y + 1) * tileSize,
                (x + 1) * tileSize - 2.0037508343E07, 2.0037508343E07 - y * tileSize};
    }

    /** Tile bounds in degrees: {west, south, east, north}. */
    public static double[] tileToLatLonBBox(int x, int y, int zoom) {
        // Uses the inverse Web Mercator latitude, lat = atan(sinh(π(1 − 2y/n))), for the top edge
        // (y) and the bottom edge (y + 1). Example: zoom 1, x 1, y 0 gives n 2, west 0, east 180,
        // south atan(sinh 0) = 0 and north about 85.05.
        double n = 1 << zoom;
        double north = Math.toDegrees(Math.atan(Math.sinh((1.0 - y * 2.0 / n) * Math.PI)));
        return new double[]{x * 360.0 / n - 180.0,
                Math.toDegrees(Math.atan(Math.sinh((1.0 - (y + 1) * 2.0 / n) * Math.PI))),
                (x + 1) * 360.0 / n - 180.0, north};
    }

    /** WMS URL for a fixed sample tile, used to test a user-entered WMS source. */
    static String buildWmsTestUrl(String baseUrl, String query) {
        // Uses tile x 16, y 11 at zoom 5, the same sample tile that testTileSource substitutes
        // into XYZ templates. The BBOX is in degrees when the query names EPSG:4326 (plain or
        // URL-encoded), and lat-first only when the query's VERSION is 1.3.x.
        String upper = query.toUpperCase(Locale.US);
        boolean latLon = upper.contains("EPSG:4326") || upper.contains("EPSG%3A4326");
        return baseUrl + query.replace("{BBOX}", formatBBox(16, 11, 5, latLon, latLon && isWms130(null, query)));
    }

    /**
     * Builds the default HTTP builders before any tile source exists, then registers
     * onMapLayersRebuilt with the map layer manager; onDestroy unregisters the same Runnable.
     */
    public OnlineLayerManager(Context context, org.oscim.map.Map vtmMap, MapLayerManager mapLayerManager) {
        this.context = context;
        this.vtmMap = vtmMap;
        this.mapLayerManager = mapLayerManager;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initHttpClients();
        if (mapLayerManager != null) mapLayerManager.addChangeCallback(onMapLayersRebuilt);
    }

    public interface OnlineLayerListener {
        void onLayerStateChanged();
    }

    public interface CustomLayersChangedListener {
        void onCustomLayersChanged();
    }
    private CustomLayersChangedListener customLayersChangedListener;

    /**
     * The builders are rebuilt because buildHttpClientBuilder reads tileCacheManager when it runs.
     * Tile sources created earlier keep the clients they were built with, so only later layers get
     * the caching interceptor.
     */
    public void setTileCacheManager(TileCacheManager tileCacheManager) {
        this.tileCacheManager = tileCacheManager;
        initHttpClients();
    }

    /**
     * Both builders pass a null cache name with skipDiskCache set, so they carry only the offline
     * check, the User-Agent and the timeouts. defaultHttpBuilder is the client used by
     * testTileSource and fetchWmsCapabilities.
     */
    private void initHttpClients() {
        defaultHttpBuilder = buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.ZXY);
        hillshadingHttpBuilder = buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.ZXY);
    }

    /**
     * Every tile client starts here. With Authenticator.NONE, OkHttp returns a 401 as the response
     * instead of retrying with credentials, so basic auth only works through the explicit
     * Authorization header interceptors.
     */
    private static OkHttpClient.Builder sharedTileHttpBuilder() {
        return HubHttpClient.newBuilder().authenticator(Authenticator.NONE);
    }

    /** Tile client builder; the disk-cache interceptor is added only when not skipped and a cache name and manager exist. */
    private OkHttpClient.Builder buildHttpClientBuilder(String cacheName, boolean skipDiskCache,
                                                       TileCacheManager.TileUrlFormat format) {
        // Application interceptors run in the order they are added: the offline check first, then
        // the User-Agent header, then the caching interceptor when one is added. Interceptors that
        // callers append afterwards (supersample, backoff, remap) run after all of these for each
        // request.
        OkHttpClient.Builder builder = sharedTileHttpBuilder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .callTimeout(20L, TimeUnit.SECONDS)
                .addInterceptor(offlineShortCircuitInterceptor())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", "DMDPlayGround/1.0").build()));
        // The caching interceptor is added only for named caches. Weather, overlay and the default
        // clients pass null, and custom rasters use their entry id as the cache name.
        if (!skipDiskCache && tileCacheManager != null && cacheName != null) {
            builder.addInterceptor(tileCacheManager.createCachingInterceptor(cacheName, format));
        }
        return builder;
    }

    /** Answers tile requests with a local 504 while offline instead of hitting the network. */
    private Interceptor offlineShortCircuitInterceptor() {
        // A connectivity check that throws counts as connected, so a broken check never blocks
        // tiles. While offline, the chain is not proceeded at all and the caller gets a synthetic
        // 504 with an empty body.
        return chain -> {
            boolean connected = true;
            try {
                connected = CheckInternetStatus.isConnected(context);
            } catch (Throwable ignored) {
                // assume connected if the check fails
            }
            // Connected: the request continues unchanged to the next interceptor and the network.
            if (connected) return chain.proceed(chain.request());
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
        // Returns the first index that belongs above myGroup. Example: inserting weather (group 7)
        // into [base map, hillshading, buildings, labels] returns 3, because only the label layer
        // ranks above 7. Inserting hillshading (group 3) into [base map, GPS traces, labels]
        // returns 1, the GPS traces layer.
        for (int i = 0; i < vtmMap.layers().size(); i++) {
            Layer l = vtmMap.layers().get(i);
            // groupOfOfflineCopy returns 0 for layers that are not standalone copies, and 0 is
            // never above a group since the smallest group is 1. A copy therefore ranks exactly
            // like its online peer's group.
            if (groupOfOfflineCopy(l) > myGroup) return i;
            if (myGroup < GROUP_CUSTOM_RASTER && isKnownCustomRaster(l)) return i;
            if (myGroup < GROUP_HILLSHADING           && l == hillshadingLayer) return i;
            if (myGroup < GROUP_GPS_TRACES            && l == gpsTracesLayer)   return i;
            if (myGroup < GROUP_COMMUNITY_WAYS        && communityWaysLayer != null
                    && l == communityWaysLayer.getLayer()) return i;
            // The offline map's BuildingLayer stops every group below 6. Base maps, custom
            // rasters, hillshading, GPS traces and Community Ways stay under the buildings, while
            // danger washes, weather and fire go over them.
            if (myGroup < GROUP_PT_DANGER && l instanceof BuildingLayer) return i;
            if (myGroup < GROUP_WEATHER && (
                    l == weatherPrecipLayer  || l == weatherWindLayer  || l == weatherTempLayer
                    || l == appsPtLayer      || l == appsNoRideLayer
                    || l == fireDangerLayer  || l == activeFiresLayer)) return i;
            if (myGroup < GROUP_FIRE_DANGER && (l == fireDangerLayer || l == activeFiresLayer)) return i;
            if (myGroup < GROUP_FIRE && l == activeFiresLayer) return i;
            // Labels are a ceiling for every group; nothing is ever inserted above a LabelLayer,
            // so place names stay readable over all overlays.
            if (l instanceof LabelLayer) return i;
        }
        // No layer above myGroup was found, so the new layer is appended on top of the list.
        return vtmMap.layers().size();
    }

    /** The stored Community Ways options as the filter the layer styles by (same fields, same order). */
    private static CommunityFilter toFilter(CommunityWaysOptions o) {
        // Copies the options into a CommunityFilter argument by argument in constructor order, so
        // adding a field to either type means updating this call.
        return new CommunityFilter(o.mode, o.veh, o.surf, o.dmax, o.minRiders,
                o.hideUnsuitable, o.showUnrated, o.onlyMissing);
    }

    /**
     * Puts the licensed tile layers back in their groups, under the offline map's buildings and
     * labels, after the map's layers changed.
     */
    public void reorderLicensedLayers() {
        // Each layer is taken out and put back at its group's index, one at a time in this order.
        // Custom rasters are reinserted in enabled order, and each lands after the group-2 layers
        // still in the list, which keeps their relative order.
        reinsert(rasterLayer, GROUP_RASTER);
        for (BitmapTileLayer layer : customRasterLayers.values()) reinsert(layer, GROUP_CUSTOM_RASTER);
        reinsert(hillshadingLayer, GROUP_HILLSHADING);
        reinsert(gpsTracesLayer, GROUP_GPS_TRACES);
        if (communityWaysLayer != null) reinsert(communityWaysLayer.getLayer(), GROUP_COMMUNITY_WAYS);
        vtmMap.updateMap(true);
    }

    private void reinsert(Layer layer, int group) {
        // Only layers currently on the map are moved. A layer that remove() does not find is not
        // added back, so reordering never resurrects a layer that was taken off.
        if (layer == null || !vtmMap.layers().remove(layer)) return;
        vtmMap.layers().add(computeTileLayerInsertIndex(group), layer);
    }

    /**
     * Serves a tile of zoom minZoom..maxZoom-1 as its four children at zoom + 1 stitched into one
     * image of twice the size, when map tiles are large (Tile.SIZE 400 or more); any other request,
     * or a child that fails, gets the tile itself.
     */
    public static Interceptor supersampleInterceptor(int minZoom, int maxZoom,
                                                     TileCacheManager.TileUrlFormat format) {
        // Passes the request through unless TileImageUtils.hasErrorCode() is true and the format
        // is ZXY or ZYX. Only those two formats keep the coordinates in path segments that
        // childTileUrl can rewrite.
        return chain -> {
            Request req = chain.request();
            String url = req.url().toString();
            if (!TileImageUtils.hasErrorCode() || (format != TileCacheManager.TileUrlFormat.ZXY
                    && format != TileCacheManager.TileUrlFormat.ZYX)) {
                return chain.proceed(req);
            }
            // Requests whose coordinates cannot be read, or whose zoom TileImageUtils.inRange
            // rejects for minZoom..maxZoom, are fetched unchanged.
            int[] zxy = TileCacheManager.extractTileCoords(url, req, format);
            if (zxy == null || !TileImageUtils.inRange(zxy[0], minZoom, maxZoom)) return chain.proceed(req);
            int[][] children = TileImageUtils.childTileCoords(zxy[0], zxy[1], zxy[2]);
            byte[][] parts = new byte[4][];
            // The children are fetched one after another and each response is closed by
            // try-with-resources. The first failure abandons the stitch and the parent URL itself
            // is requested, so a partial quad is never returned.
            for (int i = 0; i < 4; i++) {
                Request child = req.newBuilder().url(childTileUrl(url, children[i], format)).build();
                try (Response r = chain.proceed(child)) {
                    if (!r.isSuccessful() || r.body() == null) return chain.proceed(req);
                    parts[i] = r.body().bytes();
                }
            }
            byte[] stitched = TileImageUtils.stitchQuad(parts);
            // When stitchQuad cannot combine the parts, the original tile is fetched instead of
            // failing the request.
            if (stitched == null) return chain.proceed(req);
            // The synthetic 200 carries the MIME type that TileImageUtils.mimeType reports for the
            // stitched bytes, not the type the children were served with.
            return new Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(stitched, MediaType.get(TileImageUtils.mimeType(stitched))))
                    .build();
        };
    }

    /** The URL of another tile: the last three path segments (z and x/y) replaced, extension and query kept. */
    static String childTileUrl(String url, int[] zxy, TileCacheManager.TileUrlFormat format) {
        // Rewrites the z/x/y segments and keeps the extension and query. Example:
        // "base/tiles/5/16/11.png?k=1" with zxy {6, 32, 22} and ZXY gives
        // "base/tiles/6/32/22.png?k=1". With ZYX the last two segments are written y then x, so
        // zxy is always {z, x, y} here.
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q) : "";
        String path = q >= 0 ? url.substring(0, q) : url;
        String ext = "";
        // An extension is only split off when its dot follows the last slash, so dots in the host
        // name are never taken for one.
        if (path.lastIndexOf('.') > path.lastIndexOf('/')) {
            ext = path.substring(path.lastIndexOf('.'));
            path = path.substring(0, path.lastIndexOf('.'));
        }
        // The innermost lastIndexOf finds the slash before y, the next the slash before x, and the
        // outer one the slash before z; everything after cut is replaced.
        int cut = path.lastIndexOf('/', path.lastIndexOf('/', path.lastIndexOf('/') - 1) - 1);
        boolean zxyOrder = format == TileCacheManager.TileUrlFormat.ZXY;
        return path.substring(0, cut + 1) + zxy[0] + "/" + (zxyOrder ? zxy[1] : zxy[2]) + "/"
                + (zxyOrder ? zxy[2] : zxy[1]) + ext + query;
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
        // Selecting the id already active is a no-op. null means no raster base map and takes the
        // switch-off branch below.
        if (id == activeRasterLayer) return;
        if (id != null && !isRasterLayerId(id)) {
            Log.w(TAG, "Not a raster layer: " + id);
            return;
        }
        // Only switching on is gated; null passes even when unlicensed, so a lapsed user can still
        // clear the base map.
        if (id != null && !licenseAllowed()) { Log.d(TAG, "setRasterLayer blocked — not licensed"); return; }
        // The old layer goes first. removeCurrentRasterLayer may show the default satellite again,
        // and the hideSatelliteLayer call below hides it once a new raster follows.
        removeCurrentRasterLayer();

        activeRasterLayer = id;
        if (id != null) {
            // Buildings are hidden before the raster is inserted. They are restored only when the
            // base map is switched off, not when one raster replaces another, because
            // autoDismissBuildings ignores a repeated enable.
            autoDismissBuildings(true);
            mapLayerManager.hideSatelliteLayer();
            rasterLayer = createTileLayer(id, rasterAlpha);
            if (rasterLayer != null) {
                int insertIdx = computeTileLayerInsertIndex(GROUP_RASTER);
                vtmMap.layers().add(insertIdx, rasterLayer);
            }
            // Drop any offline copy of the same layer.
            dropOfflineDuplicateOf(layerIdToString(id));
        } else {
            autoDismissBuildings(false);
        }

        // orderLayers runs before the save and the refresh. During restoreState the saveState call
        // returns at once because restoring is set.
        mapLayerManager.orderLayers();
        saveState();

        forceLayerRefresh(rasterLayer);
        vtmMap.updateMap(true);
    }

    /**
     * Detaches the layer before removing it from the map.
     */
    private void detachAndRemove(BitmapTileLayer layer) {
        // onDetach is called explicitly first. A failure there is logged and the layer is still
        // removed from the list, so a failing detach never leaves the layer drawn.
        if (layer == null || vtmMap == null) return;
        try {
            layer.onDetach();
        } catch (Throwable t) {
            Log.w(TAG, "raster layer onDetach failed: " + t.getMessage());
        }
        vtmMap.layers().remove(layer);
    }

    private void removeCurrentRasterLayer() {
        // Acts only when both the id and the layer are set. activeRasterLayer is left as it is;
        // setRasterLayer and tearDownLicensedLayers reset it themselves afterwards.
        if (activeRasterLayer != null && rasterLayer != null) {
            detachAndRemove(rasterLayer);
            rasterLayer = null;

            // Only restore default satellite if no offline map is loaded.
            MapPreferences mfm = mapLayerManager.getOfflineMaps();
            boolean offlineLoaded = mfm != null && mfm.getLoadedCount() > 0;
            // With a downloaded map loaded, the satellite stays hidden so the offline map remains
            // the base; otherwise the default satellite comes back as the fallback base.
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
        // Clamped to 0..1, so 1.4 becomes 1.0. The same value goes to the raster, every enabled
        // custom raster, and through alphaForLayerId to offline copies that have no slider of
        // their own.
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
        // Lower-case, {zoom}, {col}/{row} and WMTS TileMatrix spellings are folded to
        // {Z}/{X}/{Y}/{BBOX}. {r} and "@2x" are dropped, so one standard-resolution tile URL is
        // produced.
        String u = url.replace("{z}", "{Z}").replace("{x}", "{X}").replace("{y}", "{Y}").replace("{zoom}", "{Z}")
                .replace("{col}", "{X}").replace("{row}", "{Y}").replace("{TileMatrix}", "{Z}")
                .replace("{TileCol}", "{X}").replace("{TileRow}", "{Y}").replace("{tilematrix}", "{Z}")
                .replace("{tilecol}", "{X}").replace("{tilerow}", "{Y}").replace("{bbox}", "{BBOX}").replace("{r}", "")
                .replace("@2x", "");
        // WMS templates are split at the first '?': the base before it, and the whole query
        // including '?' as the tile path. Without a '?', or with one at index 0, the whole URL is
        // the base and the path is empty.
        if (u.contains("{BBOX}")) {
            int qm = u.indexOf('?');
            if (qm > 0) return new String[]{u.substring(0, qm), u.substring(qm)};
            return new String[]{u, ""};
        }
        // XYZ templates are split at the nearest '/' or '?' before {Z}. Example:
        // "host/tiles/{z}/{x}/{y}.png" becomes {"host/tiles", "/{Z}/{X}/{Y}.png"}. If no separator
        // precedes it, the split stays at {Z} itself.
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
        // No {Z} past the first character: a URL with a query is kept whole with an empty path,
        // and any other URL gets the standard "/{Z}/{X}/{Y}.png" appended.
        if (u.indexOf('?') >= 0) return new String[]{u, ""};
        return new String[]{u, "/{Z}/{X}/{Y}.png"};
    }

    public static boolean hasTilePlaceholders(String url) {
        if (url == null) return false;
        // Lower-casing first lets {Z} and {z}, or {TileMatrix} and {tilematrix}, match the same
        // check.
        String u = url.toLowerCase(Locale.US);
        return u.contains("{z}") || u.contains("{x}") || u.contains("{y}") || u.contains("{bbox}")
                || u.contains("{tilematrix}") || u.contains("{tilerow}") || u.contains("{tilecol}");
    }

    /**
     * Delegates with layerName as the WMS layers value; credentials, version and API key are
     * passed as null, so the 8-argument overload derives version from the URL.
     */
    public CustomRasterEntry addCustomRaster(String name, String url, String layerName, String format) {
        return addCustomRaster(name, url, null, null, layerName, null, null, null);
    }

    /** Returns the URL-decoded value of a query parameter (name matched case-insensitively),
     *  or null if the URL has no query or no such parameter. */
    private static String extractQueryParam(String q, String name) {
        // Example: "x?layers=a%2Cb&VERSION=1.3.0" with name "LAYERS" returns "a,b". Parts without
        // '=' are skipped, names compare case-insensitively, and a value that fails to decode is
        // returned as it stands.
        if (q == null || name == null) return null;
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
                    return part.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /**
     * Delegates with layerName and version only; the other fields are left null, as in the
     * 4-argument overload.
     */
    public CustomRasterEntry addCustomRaster(String name, String url, String layerName, String format, String styles, String version) {
        return addCustomRaster(name, url, null, null, layerName, version, null, null);
    }

    // authUser/authPass blank → no auth. layers blank → taken from ?LAYERS= in the
    // URL. version blank → taken from ?VERSION= or defaulted to "1.1.1".
    // keyName/apiKey are dropped to null when blank.
    public CustomRasterEntry addCustomRaster(String name, String url,
                                             String authUser, String authPass,
                                             String layers, String version,
                                             String keyName, String apiKey) {
        // Every failure, including a null name or url reaching trim(), is caught, logged and
        // reported as a null return instead of an exception.
        try {
            String[] parsed = parseCustomUrl(url.trim());
            // A random UUID id also names the entry's tile cache, since createCustomRasterLayer
            // passes entry.id as the cache name and removeCustomRaster deletes the cache by the
            // same id.
            String entryId = UUID.randomUUID().toString();
            String cleanUser = (authUser != null && !authUser.trim().isEmpty()) ? authUser.trim() : null;
            String cleanPass = (authPass != null && !authPass.trim().isEmpty()) ? authPass.trim() : null;
            String cleanKeyName = (keyName != null && !keyName.trim().isEmpty()) ? keyName.trim() : null;
            // The key name is trimmed, but the key value is kept exactly as given; only an empty
            // value becomes null.
            String cleanApiKey = (apiKey != null && !apiKey.isEmpty()) ? apiKey : null;

            // Default LAYERS / VERSION from the URL when the caller didn't supply
            // them, then normalise blanks back to null.
            boolean isWms = parsed[1].contains("{BBOX}");
            // LAYERS and VERSION are read from the raw url, not the parsed parts. Blank results
            // become null layers, and the version falls back to "1.1.1" when neither the argument
            // nor the URL gives one.
            String finalLayers = (layers != null && !layers.trim().isEmpty())
                    ? layers : extractQueryParam(url, "LAYERS");
            String finalVersion = (version != null && !version.isEmpty())
                    ? version : extractQueryParam(url, "VERSION");
            String cleanLayers = (finalLayers != null && !finalLayers.trim().isEmpty())
                    ? finalLayers.trim() : null;
            String cleanVersion = (finalVersion != null && !finalVersion.isEmpty())
                    ? finalVersion : "1.1.1";

            CustomRasterEntry entry = new CustomRasterEntry(
                    entryId, name.trim(), parsed[0], parsed[1], cleanKeyName, cleanApiKey,
                    isWms, cleanLayers, cleanVersion, cleanUser, cleanPass);
            // The entry is only stored and saved here; it is not drawn until
            // setCustomRasterEnabled(id, true) builds its tile layer.
            customRasters.add(entry);
            saveState();

            Log.d("OnlineLayerManager", "Added custom raster: " + entry.name + " -> " + entry.url + entry.tilePath
                    + (isWms ? " [WMS " + cleanVersion + "]" : ""));
            notifyCustomLayersChanged();
            return entry;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to add custom raster: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Rejects null entries, null ids and ids already stored. Unlike addCustomRaster, it does not
     * notify the custom-layers listener.
     */
    public boolean addCustomRasterDirect(CustomRasterEntry entry) {
        if (entry == null || entry.id == null) return false;
        for (CustomRasterEntry e : customRasters) {
            if (entry.id.equals(e.id)) return false;
        }
        customRasters.add(entry);
        saveState();
        return true;
    }

    /**
     * Only layers of entries whose id disappears are taken off the map. An entry kept under the
     * same id stays drawn with its existing tile layer and keeps its key in customRasterLayers.
     */
    public void replaceCustomRasters(List<CustomRasterEntry> entries) {
        if (entries == null) entries = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (CustomRasterEntry entry : entries) {
            if (entry.id != null) ids.add(entry.id);
        }

        // Iterates over a copy, although only customRasterLayers is changed inside the loop and
        // customRasters is replaced afterwards.
        for (CustomRasterEntry existing : new ArrayList<>(customRasters)) {
            if (!ids.contains(existing.id) && customRasterLayers.containsKey(existing.id)) {
                BitmapTileLayer layer = customRasterLayers.remove(existing.id);
                if (layer != null) detachAndRemove(layer);
            }
        }

        // The caller's list replaces the old one wholesale and in the caller's order; entries
        // whose id is null are stored but match no layer.
        customRasters.clear();
        customRasters.addAll(entries);
        saveState();
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    public void setCustomLayersChangedListener(CustomLayersChangedListener listener) {
        this.customLayersChangedListener = listener;
    }

    private void notifyCustomLayersChanged() {
        CustomLayersChangedListener l = customLayersChangedListener;
        if (l != null) l.onCustomLayersChanged();
    }

    /**
     * Order: the live layer, any standalone offline copy, the definition, then the persisted state
     * and the disk cache under the same id, and finally the listener. An unknown id still saves
     * and notifies.
     */
    public void removeCustomRaster(String id) {
        if (id == null) return;

        if (customRasterLayers.containsKey(id)) {
            BitmapTileLayer layer = customRasterLayers.remove(id);
            if (layer != null) detachAndRemove(layer);
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }

        removeOfflineContentLayer(id);
        for (int i = 0; i < customRasters.size(); i++) {
            if (customRasters.get(i).id.equals(id)) {
                customRasters.remove(i);
                break;
            }
        }
        saveState();
        if (tileCacheManager != null) {
            tileCacheManager.deleteLayerCache(id);
        }
        notifyCustomLayersChanged();
    }

    // ---- what the layers menu's listener (MapControlListener) asks of the layers ----

    /** A user's layer from the menu: its first tile URL becomes a custom raster, its credentials the raster's. */
    public CustomRasterEntry addAccountLayer(LayerSpec spec, com.renvaren.dmdplayground.map.layers.Credentials credentials) {
        // Specs without tiles produce no entry and return null. Only the first tile URL is used,
        // and missing credentials are replaced by an empty Credentials object so the field reads
        // below have one to read.
        if (spec.tiles.isEmpty()) return null;
        com.renvaren.dmdplayground.map.layers.Credentials c = credentials != null ? credentials
                : new com.renvaren.dmdplayground.map.layers.Credentials(null, null, null);
        // Key fields are filled only for the "query" and "header" auth modes. Any other mode
        // passes a null key name and value, which addCustomRaster stores as no key.
        boolean key = "query".equals(spec.authMode) || "header".equals(spec.authMode);
        return addCustomRaster(spec.name, spec.tiles.get(0), c.user, c.pass, null, null,
                key ? spec.authParam : null, key ? c.value : null);
    }

    public void deleteAccountLayer(String id) {
        removeCustomRaster(id);
    }

    /**
     * Affects only a custom raster that is currently drawn, and the value is not clamped or saved.
     * The next setRasterAlpha call overwrites it for every custom raster.
     */
    public void setCustomRasterOpacity(String id, float opacity) {
        BitmapTileLayer layer = customRasterLayers.get(id);
        if (layer == null) return;
        layer.setBitmapAlpha(opacity, true);
        vtmMap.updateMap(true);
    }

    /** Kept under the settings' keys; no layer of this build draws roads over the raster or the air quality. */
    public void setRoadsOverRaster(boolean enabled) {
        prefs.edit().putBoolean(pk("roads_over_raster"), enabled).apply();
    }

    public void setAirQualityEnabled(boolean enabled) {
        prefs.edit().putBoolean(pk("air_quality_enabled"), enabled).apply();
    }

    public void setCustomRasterEnabled(String id, boolean enabled) {
        if (id == null) return;
        // Gate ENABLING on a live license; DISABLING always passes so a lapsed
        // user isn't left with an active layer they can't switch off.
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setCustomRasterEnabled blocked — not licensed");
            return;
        }

        if (enabled) {
            // Already drawn: returns without reordering, saving or refreshing.
            if (customRasterLayers.containsKey(id)) return;

            CustomRasterEntry entry = findCustomRasterById(id);
            if (entry == null) {
                Log.w("OnlineLayerManager", "Custom raster not found: " + id);
                return;
            }

            // If building fails, no map entry or layer is added, but the reorder and save below
            // still run.
            BitmapTileLayer layer = createCustomRasterLayer(entry);
            if (layer != null) {
                customRasterLayers.put(id, layer);
                // 2 is GROUP_CUSTOM_RASTER, so the layer lands above the base map and below
                // hillshading. dropOfflineDuplicateOf then removes a standalone copy of the same
                // id so its tiles are not drawn twice.
                int index = computeTileLayerInsertIndex(2);
                vtmMap.layers().add(index, layer);
                dropOfflineDuplicateOf(id);
            }
        } else {
            BitmapTileLayer layer = customRasterLayers.remove(id);
            if (layer != null) detachAndRemove(layer);
        }

        mapLayerManager.orderLayers();
        saveState();
        // The refresh looks the layer up again after orderLayers; when the create failed, get
        // returns null and forceLayerRefresh ignores it.
        if (enabled) {
            forceLayerRefresh(customRasterLayers.get(id));
        }
        vtmMap.updateMap(true);
    }

    public boolean isCustomRasterEnabled(String id) {
        return id != null && customRasterLayers.containsKey(id);
    }

    public List<String> getEnabledCustomRasterIds() {
        return new ArrayList<>(customRasterLayers.keySet());
    }

    public LinkedHashMap<String, BitmapTileLayer> getCustomRasterLayers() {
        return new LinkedHashMap<>(customRasterLayers);
    }

    private CustomRasterEntry findCustomRasterById(String id) {
        for (CustomRasterEntry e : customRasters) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    /**
     * The entry id is used as the cache name, with the WMS path format for WMS entries, so the
     * online cache and buildOfflineCustomRasterTileSource read and write the same cache.
     */
    private BitmapTileLayer createCustomRasterLayer(CustomRasterEntry entry) {
        try {
            TileCacheManager.TileUrlFormat fmt = entry.isWms
                    ? TileCacheManager.TileUrlFormat.WMS : TileCacheManager.TileUrlFormat.ZXY;
            OkHttpClient.Builder client = buildHttpClientBuilder(entry.id, false, fmt);

            // Basic HTTP auth header when credentials are set.
            String authHeader = basicAuthHeader(entry.authUser, entry.authPass);
            // The Authorization header is added by an interceptor appended after the offline
            // check, the User-Agent and the caching interceptor, so it is set on every request
            // that passes through those.
            if (authHeader != null) {
                client.addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder()
                                .header("Authorization", authHeader)
                                .build()));
            }

            BitmapTileSource.Builder<?> builder =
                    BitmapTileSource.builder()
                            .url(entry.url)
                            .tilePath(entry.isWms ? "" : entry.tilePath)
                            .zoomMin(1)
                            .zoomMax(19)
                            .httpFactory(new OkHttpEngine.OkHttpFactory(client));

            // API key: sent as a query parameter when both name and value are set.
            if (entry.hasApiKey()) {
                builder.keyName(entry.keyName).apiKey(entry.apiKey);
            }

            final BitmapTileSource tileSource = builder.build();

            if (entry.isWms) {
                tileSource.setUrlFormatter(new WmsTileUrlFormatter(entry.tilePath, entry.wmsVersion));
            }

            // Starts at the shared raster opacity, with the redraw flag off because the layer is
            // not on the map yet.
            BitmapTileLayer layer = new BitmapTileLayer(vtmMap, tileSource);
            layer.setBitmapAlpha(rasterAlpha, false);
            return layer;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to create custom raster layer: " + e.getMessage(), e);
            return null;
        }
    }
    public List<CustomRasterEntry> getCustomRasters() {
        return new ArrayList<>(customRasters);
    }

    public String getActiveCustomRasterId() {
        // Return the first currently-enabled custom raster.
        if (customRasterLayers.isEmpty()) return null;
        return customRasterLayers.keySet().iterator().next();
    }
    /**
     * Same shape as the other overlay toggles: no-op on no change, license check only when
     * enabling, then build, insert in group 3 (GROUP_HILLSHADING), drop any offline duplicate,
     * reorder, save, and refresh the new layer.
     */
    public void setHillshadingEnabled(boolean enabled) {
        if (hillshadingEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setHillshadingEnabled blocked — not licensed");
            return;
        }
        hillshadingEnabled = enabled;

        if (enabled) {
            hillshadingLayer = createTileLayer(OnlineLayerId.HILLSHADING, hillshadingAlpha);
            if (hillshadingLayer != null) {
                int index = computeTileLayerInsertIndex(3);
                vtmMap.layers().add(index, hillshadingLayer);
            }
            // The offline copy is dropped whenever hillshading is switched on, whether or not the
            // online layer was built.
            dropOfflineDuplicateOf(layerIdToString(OnlineLayerId.HILLSHADING));
        } else if (hillshadingLayer != null) {
            detachAndRemove(hillshadingLayer);
            hillshadingLayer = null;
        }

        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            forceLayerRefresh(hillshadingLayer);
        }
        vtmMap.updateMap(true);
    }

    /**
     * Clamped to 0..1; applyOfflineContentAlpha passes the same value to a standalone hillshading
     * copy, since alphaForLayerId maps "hillshading" to this slider.
     */
    public void setHillshadingAlpha(float alpha) {
        hillshadingAlpha = Math.max(0f, Math.min(1f, alpha));
        if (hillshadingLayer != null) {
            hillshadingLayer.setBitmapAlpha(hillshadingAlpha, true);
        }
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    /**
     * Same flow as hillshading, in group 4 (GROUP_GPS_TRACES) with its own opacity and its own
     * offline copy id "gps_traces".
     */
    public void setGpsTracesEnabled(boolean enabled) {
        if (gpsTracesEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setGpsTracesEnabled blocked — not licensed");
            return;
        }
        gpsTracesEnabled = enabled;

        if (enabled) {
            gpsTracesLayer = createTileLayer(OnlineLayerId.GPS_TRACES, gpsTracesAlpha);
            if (gpsTracesLayer != null) {
                int index = computeTileLayerInsertIndex(4);
                vtmMap.layers().add(index, gpsTracesLayer);
            }
            dropOfflineDuplicateOf(layerIdToString(OnlineLayerId.GPS_TRACES));
        } else if (gpsTracesLayer != null) {
            detachAndRemove(gpsTracesLayer);
            gpsTracesLayer = null;
        }

        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            forceLayerRefresh(gpsTracesLayer);
        }
        vtmMap.updateMap(true);
    }

    public void setGpsTracesAlpha(float alpha) {
        gpsTracesAlpha = Math.max(0f, Math.min(1f, alpha));
        if (gpsTracesLayer != null) {
            gpsTracesLayer.setBitmapAlpha(gpsTracesAlpha, true);
        }
        applyOfflineContentAlpha();
        saveState();
        vtmMap.updateMap(true);
    }

    // Community Ways overlay: created through its own wrapper layer at its slot,
    // honoring the live license, then overlays are brought to front, state is
    // persisted and the map redrawn.
    public void setCommunityWaysEnabled(boolean enabled) {
        if (communityWaysEnabled == enabled) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setCommunityWaysEnabled blocked — not licensed");
            return;
        }
        communityWaysEnabled = enabled;
        // A restyle still pending from an alpha or option change is cancelled, so it cannot run
        // against a layer that is being replaced or removed.
        communityWaysHandler.removeCallbacks(communityWaysRestyle);

        if (enabled) {
            // The dark flag is captured when the layer is created, so onMapLayersRebuilt can later
            // tell whether the render look has flipped.
            communityWaysDark = AppTheme.isMapRenderDark();
            try {
                // Construction failures are caught and logged, leaving no layer on the map; the
                // insert at group 5 (GROUP_COMMUNITY_WAYS) happens only after construction
                // succeeds.
                communityWaysLayer = new CommunityWaysLayer(vtmMap,
                        new OkHttpEngine.OkHttpFactory(communityWaysHttpBuilder()),
                        toFilter(communityWaysOptions), communityWaysAlpha, communityWaysDark);
                int index = computeTileLayerInsertIndex(5);
                vtmMap.layers().add(index, communityWaysLayer.getLayer());
            } catch (Exception e) {
                Log.e("OnlineLayerManager", "Failed to create the Community Ways layer: " + e.getMessage(), e);
                communityWaysLayer = null;
            }
        } else if (communityWaysLayer != null) {
            // Community Ways is removed through its wrapper's detach rather than detachAndRemove.
            communityWaysLayer.detach();
            communityWaysLayer = null;
        }

        mapLayerManager.orderLayers();
        saveState();
        if (communityWaysLayer != null) communityWaysLayer.refresh();
        vtmMap.updateMap(true);
    }

    /**
     * The floor is 0.1 rather than 0, so 0.05 is stored as 0.1. The restyle is debounced, while
     * the value is saved at once.
     */
    public void setCommunityWaysAlpha(float alpha) {
        communityWaysAlpha = Math.max(0.1f, Math.min(1f, alpha));
        scheduleCommunityWaysRestyle();
        saveState();
    }

    /** Applies new Community Ways options and schedules a restyle when they changed. */
    public void setCommunityWaysOptions(CommunityWaysOptions options) {
        // A null or unchanged options object is ignored, so equal options never trigger a restyle
        // or a save.
        if (options == null || options.equals(communityWaysOptions)) return;
        communityWaysOptions = options;
        scheduleCommunityWaysRestyle();
        saveState();
    }

    public boolean isCommunityWaysEnabled() { return communityWaysEnabled; }

    public float getCommunityWaysAlpha() { return communityWaysAlpha; }

    public CommunityWaysOptions getCommunityWaysOptions() { return communityWaysOptions; }

    /**
     * Restyles the Community Ways layer when the map render look flipped between
     * dark and light since it was last styled.
     */
    public void onMapLayersRebuilt() {
        // Registered as the map layer manager's change callback in the constructor. It restyles
        // only when the dark or light render look differs from the one the layer was last styled
        // with.
        if (communityWaysLayer == null) return;
        if (communityWaysDark != AppTheme.isMapRenderDark()) restyleCommunityWays();
    }

    /**
     * Removing the pending restyle before posting means a burst of slider changes within 250 ms
     * leads to a single update using the latest values.
     */
    private void scheduleCommunityWaysRestyle() {
        if (communityWaysLayer == null) return;
        communityWaysHandler.removeCallbacks(communityWaysRestyle);
        communityWaysHandler.postDelayed(communityWaysRestyle, 250L);
    }

    /**
     * Reads the options, alpha and render look when it runs, not when it was scheduled, so the
     * debounced call applies the newest values.
     */
    private void restyleCommunityWays() {
        if (communityWaysLayer == null) return;
        communityWaysDark = AppTheme.isMapRenderDark();
        communityWaysLayer.update(toFilter(communityWaysOptions), communityWaysAlpha, communityWaysDark);
    }

    private OkHttpClient.Builder communityWaysHttpBuilder() {
        return communityTilesHttpBuilder(context);
    }

    // Community tile client: 64 MB disk cache, short timeouts, own User-Agent,
    // and cache-only requests while offline.
    public static OkHttpClient.Builder communityTilesHttpBuilder(Context ctx) {
        // The application context is used, so neither the static cache nor the interceptor keeps a
        // reference to an Activity.
        final Context appCtx = ctx.getApplicationContext();
        synchronized (OnlineLayerManager.class) {
            if (communityWaysHttpCache == null) {
                communityWaysHttpCache = new Cache(
                        new File(appCtx.getCacheDir(), "community_ways_tiles"),
                        64L * 1024L * 1024L); // 64 MB
            }
        }
        return sharedTileHttpBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .cache(communityWaysHttpCache)
                .addInterceptor(chain -> {
                    Request.Builder rb = chain.request().newBuilder()
                            .header("User-Agent", "DMDPlayGround/1.0");
                    boolean online;
                    try { online = CheckInternetStatus.isConnected(appCtx); }
                    catch (Throwable t) { online = true; }
                    // With FORCE_CACHE, OkHttp answers from its cache only; a tile that is not
                    // cached gets OkHttp's 504 without a network attempt.
                    if (!online) rb.cacheControl(CacheControl.FORCE_CACHE);
                    return chain.proceed(rb.build());
                });
    }


    /**
     * Skips the disk-cache interceptor and uses the WMS format. The shared overlayTileCache
     * interceptor is added last, after the offline check and User-Agent.
     */
    private OkHttpClient.Builder overlayHttpBuilder() {
        // Shared client setup plus the overlay tile cache interceptor.
        return buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.WMS)
                .addInterceptor(overlayTileCache.createInterceptor());
    }



    public void setWeatherLayerEnabled(OnlineLayerId layerId, boolean enabled) {
        // Ids that are not one of the three weather layers are ignored without any state change.
        if (!isWeatherLayerId(layerId)) return;
        if (enabled && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "setWeatherLayerEnabled blocked — not licensed");
            return;
        }

        // Captured before any flag changes, so the refresh clock is reset only when the first
        // weather layer comes on.
        boolean wasAnyEnabled = anyWeatherLayerEnabled();
        switch (layerId) {
            case WEATHER_PRECIPITATION:
                // An unchanged toggle returns here, before the reorder, the save and the timer
                // re-arm.
                if (weatherPrecipEnabled == enabled) return;
                weatherPrecipEnabled = enabled;
                if (enabled) {
                    weatherPrecipLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherPrecipLayer != null) {
                        // 7 is GROUP_WEATHER. All three weather layers share it, so a layer
                        // switched on later lands above the ones already present and below the
                        // fire layers.
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherPrecipLayer);
                    }
                } else if (weatherPrecipLayer != null) {
                    detachAndRemove(weatherPrecipLayer);
                    weatherPrecipLayer = null;
                }
                break;
            case WEATHER_WIND:
                if (weatherWindEnabled == enabled) return;
                weatherWindEnabled = enabled;
                if (enabled) {
                    weatherWindLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherWindLayer != null) {
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherWindLayer);
                    }
                } else if (weatherWindLayer != null) {
                    detachAndRemove(weatherWindLayer);
                    weatherWindLayer = null;
                }
                break;
            case WEATHER_TEMPERATURE:
                if (weatherTempEnabled == enabled) return;
                weatherTempEnabled = enabled;
                if (enabled) {
                    weatherTempLayer = createTileLayer(layerId, effectiveWeatherAlpha(layerId));
                    if (weatherTempLayer != null) {
                        int index = computeTileLayerInsertIndex(7);
                        vtmMap.layers().add(index, weatherTempLayer);
                    }
                } else if (weatherTempLayer != null) {
                    detachAndRemove(weatherTempLayer);
                    weatherTempLayer = null;
                }
                break;
            default:
                break;
        }

        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            switch (layerId) {
                case WEATHER_PRECIPITATION: forceLayerRefresh(weatherPrecipLayer); break;
                case WEATHER_WIND:          forceLayerRefresh(weatherWindLayer);   break;
                case WEATHER_TEMPERATURE:   forceLayerRefresh(weatherTempLayer);   break;
                default: break;
            }
        }
        // First weather layer switched on: restart the refresh clock.
        if (enabled && !wasAnyEnabled) {
            lastWeatherRefreshMs = SystemClock.elapsedRealtime();
        }
        // Re-armed in both directions; once no weather layer is left, it only cancels the pending
        // run.
        armWeatherRefreshTimer();
        vtmMap.updateMap(true);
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

    /**
     * Example: a weather alpha of 0.8 draws precipitation at 0.8 and wind and temperature at 0.56,
     * the 0.7 factor from effectiveWeatherAlpha.
     */
    public void setWeatherAlpha(float alpha) {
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

    /**
     * Drawn in group 9 (GROUP_FIRE), the top tile group, at full opacity.
     */
    public void setActiveFiresEnabled(boolean enabled) {
        if (activeFiresEnabled == enabled) return;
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
        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            forceLayerRefresh(activeFiresLayer);
        }
        vtmMap.updateMap(true);
        // Enabling stamps today's UTC date as the build day, so the next maybeRefreshFireLayers
        // does not count the same day as new.
        if (enabled) fireBuildDayStamp = utcDateToday();
        // Called for both directions; with neither fire layer on, it only cancels the timer.
        armFireRefreshTimer();
    }

    /**
     * Same flow as active fires, in group 8 (GROUP_FIRE_DANGER) at 0.5 opacity, and it shares the
     * fire refresh timer.
     */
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
        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            forceLayerRefresh(fireDangerLayer);
        }
        vtmMap.updateMap(true);
        if (enabled) fireBuildDayStamp = utcDateToday();
        armFireRefreshTimer();
    }
    /**
     * Not license-gated, unlike the other toggles. The layer shares group 7 with weather and is
     * drawn at 0.45 opacity.
     */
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
        mapLayerManager.orderLayers();
        saveState();
        if (enabled) {
            forceLayerRefresh(appsPtLayer);
        }
        vtmMap.updateMap(true);
    }

    public void showNoRideLayer(String cql) {
        // A null or empty filter is replaced by the fixed filter on '__none__' rather than being
        // sent empty. Each call rebuilds the layer because buildTileSource writes appsNoRideCql
        // into the WMS query when the source is built, and the layer goes to group 9.
        appsNoRideCql = (cql == null || cql.isEmpty()) ? "dico IN ('__none__')" : cql;
        if (appsNoRideLayer != null) detachAndRemove(appsNoRideLayer);
        appsNoRideLayer = createTileLayer(OnlineLayerId.APPS_NORIDE_PT, appsNoRideAlpha);
        if (appsNoRideLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), appsNoRideLayer);
        }
        mapLayerManager.orderLayers();
        if (appsNoRideLayer != null) forceLayerRefresh(appsNoRideLayer);
        vtmMap.updateMap(true);
    }

    public void hideNoRideLayer() {
        if (appsNoRideLayer != null) {
            detachAndRemove(appsNoRideLayer);
            appsNoRideLayer = null;
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
    }

    public boolean isNoRideShowing() {
        return appsNoRideLayer != null;
    }

    private static int ptDangerColor(int level) {
        return FireRiskForecast.levelColor(level);
    }

    /**
     * today maps each concelho's dico code to a level. Concelhos with no level or a level below 3
     * are not drawn. The previous wash is removed first, so a call that draws nothing leaves no
     * wash on the map.
     */
    public void showPtDangerLayer(java.util.List<ConcelhoBoundaries.Concelho> polygons,
                                  java.util.Map<String, Integer> today) {
        if (polygons == null || today == null) return;
        if (ptDangerLayer != null) {
            vtmMap.layers().remove(ptDangerLayer);
            ptDangerLayer = null;
        }
        VectorLayer layer = new VectorLayer(vtmMap);
        // One Style per level, shared by every polygon of that level, so the number of styles
        // equals the number of distinct levels drawn.
        java.util.Map<Integer, Style> styleByLevel = new java.util.HashMap<>();
        int rendered = 0;
        for (ConcelhoBoundaries.Concelho c : polygons) {
            Integer level = today.get(c.dico);
            if (level == null || level < 3) continue;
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
                    points.add(new GeoPoint(ring[idx + 1], ring[idx]));
                }
                // Rings with fewer than four points (eight numbers) are skipped and are not
                // counted in rendered.
                if (points.size() < 4) continue;
                layer.add(new org.oscim.layers.vector.geometries.PolygonDrawable(points, style));
                rendered++;
            }
        }
        if (rendered == 0) {
            Log.d("OnlineLayerManager", "PT danger wash: nothing at level >= 3 today");
            vtmMap.updateMap(true);
            return;
        }
        ptDangerLayer = layer;
        // Group 6 (GROUP_PT_DANGER) puts the wash above the offline buildings and below the
        // weather layers.
        vtmMap.layers().add(
                computeTileLayerInsertIndex(6),
                ptDangerLayer);
        mapLayerManager.orderLayers();
        vtmMap.updateMap(true);
        Log.d("OnlineLayerManager", "PT danger wash: " + rendered + " rings");
    }

    public void hidePtDangerLayer() {
        if (ptDangerLayer != null) {
            vtmMap.layers().remove(ptDangerLayer);
            ptDangerLayer = null;
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
    }

    public boolean isPtDangerShowing() {
        return ptDangerLayer != null;
    }

    /**
     * Shared builder for the colour washes. Fills with colour 0, no ring or fewer than eight
     * numbers are skipped, and styles are cached per colour. It returns null when nothing was
     * added, so callers keep their field null and add no layer.
     */
    private VectorLayer buildFillLayer(java.util.List<Fill> fills,
                                       float alpha, float strokeWidth) {
        VectorLayer layer = new VectorLayer(vtmMap);
        java.util.Map<Integer, Style> styleByColor = new java.util.HashMap<>();
        int rendered = 0;
        for (Fill f : fills) {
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
                points.add(new GeoPoint(f.ring[idx + 1], f.ring[idx]));
            }
            if (points.size() < 4) continue;
            layer.add(new org.oscim.layers.vector.geometries.PolygonDrawable(points, style));
            rendered++;
        }
        return rendered == 0 ? null : layer;
    }

    /**
     * Unlike the PT wash, levels from 2 up are drawn. The logged count is the number of fills,
     * including rings that buildFillLayer may still skip.
     */
    public void showCatDangerLayer(java.util.List<MunicipiBoundaries.Municipi> muns,
                                   java.util.Map<String, Integer> today) {
        if (muns == null || today == null) return;
        if (catDangerLayer != null) {
            vtmMap.layers().remove(catDangerLayer);
            catDangerLayer = null;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>();
        for (MunicipiBoundaries.Municipi m : muns) {
            Integer level = today.get(m.codi);
            // A missing code or a level below 2 leaves that municipi undrawn; every ring of a
            // drawn one gets the same level colour.
            if (level == null || level < 2) continue;
            int color = CatAlertRepository.levelColor(level);
            for (double[] ring : m.rings) fills.add(new Fill(ring, color));
        }
        catDangerLayer = buildFillLayer(fills, catDangerAlpha, 1.2f);
        if (catDangerLayer != null) {
            vtmMap.layers().add(
                    computeTileLayerInsertIndex(6),
                    catDangerLayer);
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "CAT danger wash: " + fills.size() + " rings");
    }

    public void hideCatDangerLayer() {
        if (catDangerLayer != null) {
            vtmMap.layers().remove(catDangerLayer);
            catDangerLayer = null;
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
    }

    public boolean isCatDangerShowing() {
        return catDangerLayer != null;
    }

    /** Valencia's forecast-zone wash (fire.CvAlertManager.requestDangerLayer): each ring in its zone's colour. */
    public void showCvDangerLayer(java.util.List<double[]> rings, java.util.List<Integer> colors) {
        if (cvDangerLayer != null) vtmMap.layers().remove(cvDangerLayer);
        // rings and colors are paired by index, so colors must be at least as long as rings; a
        // colour of 0 drops its ring in buildFillLayer.
        java.util.List<Fill> fills = new java.util.ArrayList<>(rings.size());
        for (int i = 0; i < rings.size(); i++) fills.add(new Fill(rings.get(i), colors.get(i)));
        cvDangerLayer = buildFillLayer(fills, catDangerAlpha, 1.2f);
        if (cvDangerLayer != null) vtmMap.layers().add(computeTileLayerInsertIndex(6), cvDangerLayer);
        mapLayerManager.orderLayers();
        vtmMap.updateMap(true);
    }

    public boolean isCvDangerShowing() {
        return cvDangerLayer != null;
    }

    public void showNswPerimeters(java.util.List<double[]> polygonRings,
                                  java.util.List<Integer> colors) {
        if (vtmMap == null) return;
        if (nswPerimeterLayer != null) {
            vtmMap.layers().remove(nswPerimeterLayer);
            nswPerimeterLayer = null;
        }
        if (polygonRings == null || polygonRings.isEmpty()) {
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            // A missing or null colour at index i falls back to a fixed colour, so a colors list
            // shorter than polygonRings still draws every ring.
            int color = (colors != null && i < colors.size()
                    && colors.get(i) != null)
                    ? colors.get(i) : 0xFFD2352A;
            fills.add(new Fill(polygonRings.get(i), color));
        }
        // Perimeters use 0.30 fill and a 2.0 stroke and go to group 9 with the fire layers; null
        // or empty input only clears the previous ones.
        nswPerimeterLayer = buildFillLayer(fills, 0.30f, 2.0f);
        if (nswPerimeterLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), nswPerimeterLayer);
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "NSW perimeters: " + fills.size() + " rings");
    }

    public void hideNswPerimeters() {
        if (nswPerimeterLayer != null) {
            vtmMap.layers().remove(nswPerimeterLayer);
            nswPerimeterLayer = null;
            mapLayerManager.orderLayers();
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
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            // Same defaulting as the perimeters, drawn at 0.26 fill in group 6 beside the other
            // danger washes.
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
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "VIC danger wash: " + fills.size() + " rings");
    }

    public void hideVicDangerLayer() {
        if (vicDangerLayer != null) {
            vtmMap.layers().remove(vicDangerLayer);
            vicDangerLayer = null;
            mapLayerManager.orderLayers();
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
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        for (int i = 0; i < polygonRings.size(); i++) {
            // Same defaulting again, drawn at 0.24 fill in group 6.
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
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "FR danger wash: " + fills.size() + " rings");
    }

    public void hideFrDangerLayer() {
        if (frDangerLayer != null) {
            vtmMap.layers().remove(frDangerLayer);
            frDangerLayer = null;
            mapLayerManager.orderLayers();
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
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
            return;
        }
        java.util.List<Fill> fills = new java.util.ArrayList<>(polygonRings.size());
        // Every ring shares one colour, drawn at 0.16 fill with a 2.5 stroke in group 9 above the
        // danger washes.
        for (double[] ring : polygonRings) {
            fills.add(new Fill(ring, 0xFF4C6EF5));
        }
        frZfeLayer = buildFillLayer(fills, 0.16f, 2.5f);
        if (frZfeLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9), frZfeLayer);
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "FR ZFE perimeters: " + fills.size() + " rings");
    }

    public void hideFrZfeLayer() {
        if (frZfeLayer != null) {
            vtmMap.layers().remove(frZfeLayer);
            frZfeLayer = null;
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
    }

    public boolean isFrZfeShowing() {
        return frZfeLayer != null;
    }

    public void showCatClosuresLayer(java.util.List<CatAlertRepository.Zone> closures) {
        if (closures == null) return;
        if (catClosuresLayer != null) {
            vtmMap.layers().remove(catClosuresLayer);
            catClosuresLayer = null;
        }
        // Every ring of every zone gets the same closure colour at 0.50 fill in group 9. A null
        // list is ignored rather than clearing the layer already shown.
        final int closeColor = 0xFF7A0000;
        java.util.List<Fill> fills = new java.util.ArrayList<>();
        for (CatAlertRepository.Zone cl : closures) {
            for (double[] ring : cl.rings) fills.add(new Fill(ring, closeColor));
        }
        catClosuresLayer = buildFillLayer(fills, 0.50f, 2.0f);
        if (catClosuresLayer != null) {
            vtmMap.layers().add(computeTileLayerInsertIndex(9),
                    catClosuresLayer);
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
        Log.d("OnlineLayerManager", "CAT closures: " + fills.size() + " rings from " + closures.size() + " spaces");
    }

    public void hideCatClosuresLayer() {
        if (catClosuresLayer != null) {
            vtmMap.layers().remove(catClosuresLayer);
            catClosuresLayer = null;
            mapLayerManager.orderLayers();
            vtmMap.updateMap(true);
        }
    }

    public boolean isCatClosuresShowing() {
        return catClosuresLayer != null;
    }

    public float getNoRideAlpha() {
        return appsNoRideAlpha;
    }

    /**
     * Clamped to 0.1..1, so the no-ride layer never fully disappears. Unlike the licensed
     * opacities, it is also written on unlicensed installs.
     */
    public void setNoRideAlpha(float alpha) {
        appsNoRideAlpha = Math.max(0.1f, Math.min(1.0f, alpha));
        if (appsNoRideLayer != null) {
            appsNoRideLayer.setBitmapAlpha(appsNoRideAlpha, false);
            vtmMap.updateMap(true);
        }
        saveState();
    }

    /**
     * Fire layers get a forced refresh, so FIRE_DANGER is rebuilt even on the same UTC day.
     * Weather reloads only when the last reload is at least ten minutes old, and both timers are
     * re-armed.
     */
    public void onResume() {
        foregrounded = true;
        if (activeFiresEnabled || fireDangerEnabled) {
            maybeRefreshFireLayers(true);
            armFireRefreshTimer();
        }
        if (anyWeatherLayerEnabled()) {
            // Weather tiles are refreshed when the last refresh is at least 10 minutes old.
            if (SystemClock.elapsedRealtime() - lastWeatherRefreshMs >= 600000L) {
                refreshWeatherLayers();
            }
            armWeatherRefreshTimer();
        }
    }

    /**
     * Cancels both timers; the runnables also check foregrounded, so a run already dequeued does
     * not re-post itself.
     */
    public void onPause() {
        foregrounded = false;
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
    }

    private void armFireRefreshTimer() {
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        if (!foregrounded || !(activeFiresEnabled || fireDangerEnabled)) return;
        // Fire layers are refreshed every 30 minutes while in the foreground.
        fireRefreshHandler.postDelayed(fireRefreshRunnable, 1800000L);
    }

    // ---- Fire layer refresh (ACTIVE_FIRES every check, FIRE_DANGER daily) ----

    /**
     * Checks whether the fire layers need a rebuild, based on whether the
     * UTC day changed since the last build.
     */
    private void maybeRefreshFireLayers(boolean forceRefresh) {
        // ACTIVE_FIRES is rebuilt on every call, and FIRE_DANGER only when the UTC date differs
        // from fireBuildDayStamp or when forced. Both sources write today's UTC date into their
        // WMS time parameter when built, so a rebuild is what moves them to a new day.
        String currentDay = utcDateToday();
        boolean newDay = !currentDay.equals(fireBuildDayStamp);

        // ACTIVE_FIRES: rebuild whenever enabled
        if (activeFiresEnabled) {
            rebuildFireLayer(OnlineLayerId.ACTIVE_FIRES);
        }

        // FIRE_DANGER: rebuild if day changed or forced
        if (fireDangerEnabled && (newDay || forceRefresh)) {
            rebuildFireLayer(OnlineLayerId.FIRE_DANGER);
        }

        // The stamp is updated even when neither layer was rebuilt, so the next day change is
        // measured from this check.
        fireBuildDayStamp = currentDay;
    }

    /**
     * Removes the current fire layer instance (if any) and builds a fresh
     * one from the current tile source. Re-inserts at the correct z-order.
     */
    private void rebuildFireLayer(OnlineLayerId layerId) {
        // The old layer is detached and a new one built, because the time value is fixed in the
        // tile source when it is built. The enabled flags do not change, so nothing is saved.
        if (layerId == OnlineLayerId.ACTIVE_FIRES) {
            if (!activeFiresEnabled) return;
            if (activeFiresLayer != null) {
                detachAndRemove(activeFiresLayer);
            }
            activeFiresLayer = createTileLayer(OnlineLayerId.ACTIVE_FIRES, 1.0f);
            if (activeFiresLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(9), activeFiresLayer);
                forceLayerRefresh(activeFiresLayer);
            }
        } else if (layerId == OnlineLayerId.FIRE_DANGER) {
            if (!fireDangerEnabled) return;
            if (fireDangerLayer != null) {
                detachAndRemove(fireDangerLayer);
            }
            fireDangerLayer = createTileLayer(OnlineLayerId.FIRE_DANGER, 0.5f);
            if (fireDangerLayer != null) {
                vtmMap.layers().add(computeTileLayerInsertIndex(8), fireDangerLayer);
                forceLayerRefresh(fireDangerLayer);
            }
        }
        mapLayerManager.orderLayers();
        vtmMap.updateMap(true);
    }

    // ---- Weather layer refresh (10-min timer) ----

    private boolean anyWeatherLayerEnabled() {
        return weatherPrecipEnabled || weatherWindEnabled || weatherTempEnabled;
    }

    private void armWeatherRefreshTimer() {
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        if (foregrounded && anyWeatherLayerEnabled()) {
            weatherRefreshHandler.postDelayed(weatherRefreshRunnable, 10L * 60L * 1000L);
        }
    }

    /**
     * Reloads the weather layers so their tiles stay near-current.
     * No-op if offline; assumed online if the check itself fails.
     */
    private void refreshWeatherLayers() {
        // A connectivity check that throws counts as online. When offline, lastWeatherRefreshMs is
        // left untouched, so the next onResume or timer run tries again.
        boolean connected = true;
        try {
            connected = CheckInternetStatus.isConnected(context);
        } catch (Throwable ignored) {
        }
        if (!connected) return;

        refreshWeatherLayer(weatherPrecipLayer);
        refreshWeatherLayer(weatherWindLayer);
        refreshWeatherLayer(weatherTempLayer);

        lastWeatherRefreshMs = android.os.SystemClock.elapsedRealtime();
        vtmMap.updateMap(true);
    }

    private void refreshWeatherLayer(BitmapTileLayer layer) {
        // Re-initialises the layer's tile manager, then replays the current position so the layer
        // requests the visible tiles again.
        if (layer == null) return;
        layer.getManager().init();
        forceLayerRefresh(layer);
    }

    // ---- Buildings auto-dismiss ----

    private void autoDismissBuildings(boolean enable) {
        // Does nothing without the offline map preferences. buildingsAutoDisabled makes both
        // directions idempotent: a second enable does not overwrite the remembered setting, and
        // buildings come back only if they were on before.
        MapPreferences mgr = mapLayerManager.getOfflineMaps();
        if (mgr == null) return;
        if (enable && !buildingsAutoDisabled) {
            buildingsWereEnabled = mgr.isBuildingsEnabled();
            if (buildingsWereEnabled) mgr.setBuildingsEnabled(false);
            buildingsAutoDisabled = true;
            Log.d("OnlineLayerManager", "Buildings auto-disabled for online raster layer");
        } else if (!enable && buildingsAutoDisabled) {
            if (buildingsWereEnabled) mgr.setBuildingsEnabled(true);
            buildingsAutoDisabled = false;
            Log.d("OnlineLayerManager", "Buildings restored (online raster layer removed)");
        }
    }

    /**
     * Returns null when the id has no source or building throws, and every caller then inserts
     * nothing.
     */
    private BitmapTileLayer createTileLayer(OnlineLayerId id, float alpha) {
        try {
            BitmapTileSource source = buildTileSource(id);
            if (source == null) return null;

            // ESRI satellite uses an unpooled layer.
            // All other layers use the standard pooled layer.
            BitmapTileLayer layer;
            if (id == OnlineLayerId.ESRI_SATELLITE) {
                layer = new BucketLayer(vtmMap, source);
            } else {
                layer = new BitmapTileLayer(vtmMap, source);
            }
            // The alpha is applied with the redraw flag off, since the layer is not on the map
            // yet.
            layer.setBitmapAlpha(alpha, false);
            return layer;
        } catch (Exception e) {
            Log.e("OnlineLayerManager", "Failed to create tile layer for " + id + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Index 0 is never written, so a fully transparent source pixel stays transparent. For i from
     * 1, the first segment whose upper level reaches i is used and each channel is interpolated
     * linearly. Example: i 8 lies between levels 4 and 12, so t = 0.5, red = round(140 + (115 −
     * 140)·0.5) = 128 and alpha = round(0 + 80·0.5) = 40.
     */
    private static int[] buildPrecipLut() {
        int[] lut = new int[256];
        for (int i = 1; i < 256; i++) {
            for (int j = 0; j < PRECIP_PALETTE.length - 1; j++) {
                int[] lo = PRECIP_PALETTE[j];
                int[] hi = PRECIP_PALETTE[j + 1];
                if (i <= hi[0]) {
                    float t = (float)(i - lo[0]) / (hi[0] - lo[0]);
                    int r = Math.round(lo[1] + (hi[1] - lo[1]) * t);
                    int g = Math.round(lo[2] + (hi[2] - lo[2]) * t);
                    int b = Math.round(lo[3] + (hi[3] - lo[3]) * t);
                    int a = Math.round(lo[4] + (hi[4] - lo[4]) * t);
                    // Packs the four channels into Android's ARGB int layout, alpha in the top
                    // byte.
                    lut[i] = (a << 24) | (r << 16) | (g << 8) | b;
                    break;
                }
            }
        }
        return lut;
    }

    /**
     * OkHttp interceptor that remaps precipitation tile colors.
     * Keeps intensity from the tile's alpha channel; replaces color with app palette.
     */
    private static okhttp3.Interceptor createPrecipEnhanceInterceptor() {
        // Unsuccessful or bodiless responses pass through untouched. The body is read fully and
        // the original response closed before a new 200 image/png response is built; if remapping
        // fails, the original bytes go into that response instead.
        return chain -> {
            okhttp3.Request request = chain.request();
            okhttp3.Response response = chain.proceed(request);
            if (!response.isSuccessful() || response.body() == null) return response;

            byte[] tileBytes = response.body().bytes();
            response.close();

            byte[] enhanced = remapPrecipTile(tileBytes);
            if (enhanced == null) enhanced = tileBytes;

            return new okhttp3.Response.Builder()
                    .request(request)
                    .protocol(okhttp3.Protocol.HTTP_1_1)
                    .code(200)
                    .message("OK")
                    .body(okhttp3.ResponseBody.create(
                            okhttp3.MediaType.parse("image/png"), enhanced))
                    .build();
        };
    }

    /** Decodes PNG, remaps pixel colors to app palette, re-encodes as PNG. */
    private static byte[] remapPrecipTile(byte[] pngBytes) {
        // Only the source alpha survives: it indexes PRECIP_LUT and the source RGB is discarded.
        // Returns null when decoding or encoding fails, so the caller keeps the original tile.
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
            if (bmp == null) return null;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            // The source bitmap is recycled as soon as its pixels are copied out, keeping only one
            // full bitmap alive while the output is built.
            bmp.recycle();

            // Remap each pixel: use alpha as intensity index into LUT
            for (int i = 0; i < pixels.length; i++) {
                int level = pixels[i] >>> 24; // 0x00–0xFF from source alpha
                pixels[i] = PRECIP_LUT[level];
            }

            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.PNG, 100, baos);
            out.recycle();
            return baos.toByteArray();
        } catch (Exception e) {
            Log.w("OnlineLayerManager", "Precip remap failed: " + e.getMessage());
            return null;
        }
    }

    // ── Over-Zoom Interceptor ────────────────────────────────────────────────

    /**
     * Serves tiles beyond {@code maxZoom} from an ancestor tile:
     * <ol>
     *   <li>Tiles at or below {@code maxZoom} are fetched directly first</li>
     *   <li>Otherwise fetches the nearest available ancestor tile (up to 6 levels up)</li>
     *   <li>Crops to the correct 1/2^N quadrant and upscales to the parent's size</li>
     *   <li>Returns the enlarged PNG to the renderer</li>
     * </ol>
     *
     * <p>An {@link OverZoomMemo} holds upscaled tiles and decoded parent
     * bitmaps so panning/zooming doesn't re-fetch or re-decode repeatedly.</p>
     *
     * @param maxZoom  The maximum tile zoom the server actually serves
     * @param fmt      The current URL format (ZXY or ZYX) of the template
     */
    private static okhttp3.Interceptor createOverZoomInterceptor(int maxZoom,
            TileCacheManager.TileUrlFormat fmt) {
        // Each call gets a new memo, so every tile source built through this overload keeps its
        // own over-zoom results.
        return createOverZoomInterceptor(maxZoom, fmt, new OverZoomMemo<>());
    }

    /**
     * Variant of {@link #createOverZoomInterceptor(int, TileCacheManager.TileUrlFormat)}
     * that accepts the {@link OverZoomMemo} to use.
     */
    static okhttp3.Interceptor createOverZoomInterceptor(int maxZoom,
            TileCacheManager.TileUrlFormat fmt,
            OverZoomMemo<Bitmap> memo) {
        // Request flow: fetch tiles at or below maxZoom directly, then look in the memo, then walk
        // up to ancestor tiles, crop and upscale the matching quadrant, memo it, and answer with
        // 204 when no ancestor can be used.
        return chain -> {
            okhttp3.Request request = chain.request();
            String origUrl = request.url().toString();

            // 1. Parse the requested tile coordinates
            int[] zxy = parseZXY(origUrl, fmt);
            // URLs whose last three segments are not integers (query-style templates, for example)
            // pass through unchanged.
            if (zxy == null) return chain.proceed(request);
            int tz = zxy[0], tx = zxy[1], ty = zxy[2];

            if (tz <= maxZoom) {
                // Tile exists server-side — fetch it.
                okhttp3.Response response = chain.proceed(request);
                if (response.isSuccessful()
                        && response.body() != null) {
                    byte[] body = response.body().bytes();
                    // Bodies under 200 bytes are treated as empty placeholder tiles.
                    response.close();
                    // Bodies under 200 bytes count as empty placeholder tiles. A failed response,
                    // or one with a small body, falls through to the ancestor search instead of
                    // being returned.
                    if (body.length >= 200) {
                        return new okhttp3.Response.Builder()
                                .request(request)
                                .protocol(okhttp3.Protocol.HTTP_1_1)
                                .code(200).message("OK")
                                .body(okhttp3.ResponseBody.create(
                                        okhttp3.MediaType.parse("image/png"), body))
                                .build();
                    }
                } else {
                    response.close();
                }
            }

            // 2. Memo hit — upscaled PNG bytes already computed
            byte[] cached = memo.tile(origUrl);
            if (cached != null) {
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), cached))
                        .build();
            }

            // 3. Walk up the pyramid — try the nearest ancestor first,
            //    falling through to the next level up if it fails or comes back empty.
            //    Decoded parent bitmaps held by the memo are reused.
            int minTz = Math.max(0, maxZoom - 6);
            // The search starts at the nearest ancestor, never above maxZoom, and stops at maxZoom
            // − 6 (not below 0). Example: maxZoom 10, tz 13, tx 4100, ty 2730 first tries zoom 10
            // with shift 3, which is ancestor tile 512/341.
            int tryZoom = Math.min(tz - 1, maxZoom);
            int shift = 0;
            String parentUrl = null;
            Bitmap parentBitmap = null;
            byte[] parentBytes = null;
            while (tryZoom >= minTz) {
                shift = tz - tryZoom;
                // Shifting right by the zoom difference divides by 2^shift, giving the ancestor
                // that contains the requested tile: 4100 >> 3 = 512 and 2730 >> 3 = 341.
                parentUrl = replaceZXY(origUrl, fmt, tryZoom, tx >> shift, ty >> shift);
                // A decoded ancestor held by the memo ends the search without a network call; only
                // otherwise is the ancestor fetched.
                Bitmap cachedBitmap = memo.parent(parentUrl);
                if (cachedBitmap != null) {
                    parentBitmap = cachedBitmap;
                    break;
                }
                okhttp3.Response parentResponse = chain.proceed(
                        request.newBuilder().url(parentUrl).build());
                if (parentResponse.isSuccessful() && parentResponse.body() != null) {
                    byte[] p = parentResponse.body().bytes();
                    parentResponse.close();
                    if (p.length >= 200) {
                        parentBytes = p;
                        break;
                    }
                } else {
                    parentResponse.close();
                }
                tryZoom--;
            }

            // 4. No ancestor tile found at any level — return a 204 No Content.
            if (parentBytes == null && parentBitmap == null) {
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(204).message("No Content")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), new byte[0]))
                        .build();
            }

            try {
                // 5. Decode the parent if we fetched raw bytes (cache miss)
                if (parentBytes != null && parentBitmap == null) {
                    // The memo decodes the fetched bytes and stores the bitmap under parentUrl, so
                    // sibling tiles that need the same ancestor reuse it.
                    parentBitmap = memo.parent(parentUrl, parentBytes,
                            bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
                if (parentBitmap == null) {
                    return new okhttp3.Response.Builder()
                            .request(request)
                            .protocol(okhttp3.Protocol.HTTP_1_1)
                            .code(204).message("No Content")
                            .body(okhttp3.ResponseBody.create(
                                    okhttp3.MediaType.parse("image/png"), new byte[0]))
                            .build();
                }

                // 6. Bitmap crop — extract the correct quadrant and upscale
                int parentSize = parentBitmap.getWidth();
                int scale = 1 << shift; // e.g. shift=1 → 2, shift=2 → 4
                // Continuing the example: a 256 px parent and scale 8 give cellSize 32 and offsets
                // (4100 % 8)·32 = 128 and (2730 % 8)·32 = 64. The 32×32 square at 128,64 is scaled
                // to 256×256 with bitmap filtering. The max(1, …) keeps at least one pixel when
                // the parent is smaller than the scale.
                int cellSize = Math.max(1, parentSize / scale);
                int offsetX = (tx % scale) * cellSize;
                int offsetY = (ty % scale) * cellSize;

                // The output takes the parent's width for both sides, so the upscaled tile matches
                // the size the server delivers.
                int size = parentSize;
                Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(output);
                android.graphics.Paint paint = new android.graphics.Paint(
                        android.graphics.Paint.FILTER_BITMAP_FLAG);

                android.graphics.Rect src = new android.graphics.Rect(
                        offsetX, offsetY,
                        Math.min(offsetX + cellSize, parentBitmap.getWidth()),
                        Math.min(offsetY + cellSize, parentBitmap.getHeight()));
                android.graphics.Rect dst = new android.graphics.Rect(0, 0, size, size);
                canvas.drawBitmap(parentBitmap, src, dst, paint);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 90 for this format.
                output.compress(Bitmap.CompressFormat.PNG, 90, baos);
                output.recycle();
                byte[] upscaled = baos.toByteArray();

                // 7. Memo the final upscaled result
                memo.putTile(origUrl, upscaled);

                Log.d("OnlineLayerManager", "OverZoom: z=" + tz + " → used z=" + tryZoom
                        + " (" + (parentBytes != null ? parentBytes.length + "B" : "held")
                        + " → " + upscaled.length + "B)");

                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), upscaled))
                        .build();
            } catch (Exception e) {
                // Any crop or encode failure is logged and answered with 204, like a missing
                // ancestor.
                Log.w("OnlineLayerManager", "OverZoom crop failed: " + e.getMessage());
                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(204).message("No Content")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/png"), new byte[0]))
                        .build();
            }
        };
    }

    // ── Supersampling Interceptor ────────────────────────────────────────────

    /**
     * When a tile at zoom {@code minZoom..maxZoom-1} is requested, fetches
     * the 4 child tiles at {@code z+1} one after another, stitches them into
     * a single bitmap of twice the size, and returns it as a JPEG (quality 88).
     *
     * <p>Only activates for zooms in [minZoom, maxZoom). Outside that range
     * the original request is passed through unchanged.</p>
     */
    static okhttp3.Interceptor createSupersampleInterceptor(int minZoom, int maxZoom,
                                                                   TileCacheManager.TileUrlFormat fmt) {
        // Each child response is closed before the next is fetched, and a child that fails, has a
        // body under 200 bytes or will not decode sends the whole request back to the single
        // parent tile.
        return chain -> {
            okhttp3.Request request = chain.request();
            String origUrl = request.url().toString();

            int[] zxy = parseZXY(origUrl, fmt);
            if (zxy == null) return chain.proceed(request);

            int z = zxy[0], x = zxy[1], y = zxy[2];

            // Only supersample zooms in [minZoom, maxZoom)
            if (z < minZoom || z >= maxZoom) return chain.proceed(request);

            // Example: z 8, x 135, y 90 fetches the z 9 tiles (270,180), (271,180), (270,181) and
            // (271,181) in that order, stored as quads 0..3 in row-major order.
            android.graphics.Bitmap[] quads = new android.graphics.Bitmap[4];
            try {
                // 2x2 grid: (x*2+i, y*2+j) at z+1
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 2; i++) {
                        int childX = x * 2 + i;
                        int childY = y * 2 + j;
                        String childUrl = replaceZXY(origUrl, fmt, z + 1, childX, childY);
                        okhttp3.Request childReq = request.newBuilder().url(childUrl).build();
                        okhttp3.Response resp = chain.proceed(childReq);
                        byte[] data = (resp.isSuccessful() && resp.body() != null)
                                ? resp.body().bytes() : null;
                        resp.close();

                        // Small or undecodable children count as missing, with the same 200-byte
                        // rule as the over-zoom interceptor.
                        android.graphics.Bitmap bmp = (data != null && data.length >= 200)
                                ? android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length)
                                : null;
                        if (bmp == null) {
                            // Any missing child == fallback to the single parent request,
                            // so the stitch never has unpainted gaps.
                            return chain.proceed(request);
                        }
                        quads[j * 2 + i] = bmp;
                    }
                }

                // Compose the 2x2 stitch
                int w = quads[0].getWidth();
                int h = quads[0].getHeight();
                android.graphics.Bitmap stitched = android.graphics.Bitmap.createBitmap(
                        w * 2, h * 2, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(stitched);
                for (int i = 0; i < 4; i++) {
                    int col = i % 2;
                    int row = i / 2;
                    canvas.drawBitmap(quads[i], col * w, row * h, null);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so the stitched tile is always opaque.
                stitched.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, baos);
                stitched.recycle();
                byte[] result = baos.toByteArray();
                Log.d("OnlineLayerManager", "Supersample: z=" + (z) + " ← 4×z" + (z+1)
                        + " (" + result.length + "B)");

                return new okhttp3.Response.Builder()
                        .request(request)
                        .protocol(okhttp3.Protocol.HTTP_1_1)
                        .code(200).message("OK")
                        .body(okhttp3.ResponseBody.create(
                                okhttp3.MediaType.parse("image/jpeg"), result))
                        .build();
            } catch (Exception e) {
                Log.w("OnlineLayerManager", "Supersample failed, falling back: " + e.getMessage());
                return chain.proceed(request);
            } finally {
                // Runs on every exit, including the early fallbacks inside the loop, so each
                // decoded child is recycled exactly once.
                for (android.graphics.Bitmap b : quads) {
                    if (b != null) b.recycle();
                }
            }
        };
    }

    // ── Shared URL helpers ──────────────────────────────────────────────────

    /**
     * Parses z/x/y from a tile URL given the expected format.
     * Returns [z, x, y] or null if the URL doesn't end in 3 integer
     * segments. Query string and file extension are ignored.
     */
    private static int[] parseZXY(String urlStr, TileCacheManager.TileUrlFormat fmt) {
        // Example: "…/tile/5/11/16" with ZYX gives {5, 16, 11}; the array is always {z, x, y}
        // whatever the URL order. Any of the three segments failing to parse as an integer makes
        // the result null.
        try {
            // Strip query string, then the file extension so
            // split() lands on pure coordinate integers.
            String clean = urlStr.contains("?") ? urlStr.substring(0, urlStr.indexOf('?')) : urlStr;
            int lastDot = clean.lastIndexOf('.');
            int lastSlash = clean.lastIndexOf('/');
            // The extension is cut only when its dot follows the last slash, so a dot in the host
            // name never shortens the path.
            if (lastDot > lastSlash) clean = clean.substring(0, lastDot);
            String[] parts = clean.split("/");
            if (parts.length < 3) return null;
            int a, b, c;
            if (fmt == TileCacheManager.TileUrlFormat.ZYX) {
                c = Integer.parseInt(parts[parts.length - 1]);
                b = Integer.parseInt(parts[parts.length - 2]);
                a = Integer.parseInt(parts[parts.length - 3]);
                return new int[]{a, c, b};
            }
            c = Integer.parseInt(parts[parts.length - 1]);
            b = Integer.parseInt(parts[parts.length - 2]);
            a = Integer.parseInt(parts[parts.length - 3]);
            return new int[]{a, b, c};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds a tile URL with the given z/x/y coordinates. Preserves scheme,
     * host, query string, and file extension. Writes coords in {@code fmt}
     * order.
     */
    private static String replaceZXY(String origUrl, TileCacheManager.TileUrlFormat fmt,
                                     int z, int x, int y) {
        // Example: "…/tile/5/11/16?k=1" with ZYX, z 4, x 8 and y 5 gives "…/tile/4/5/8?k=1". Any
        // failure returns the original URL unchanged.
        try {
            int qIdx = origUrl.indexOf('?');
            String query = qIdx >= 0 ? origUrl.substring(qIdx) : "";
            String clean = qIdx >= 0 ? origUrl.substring(0, qIdx) : origUrl;
            int lastDot = clean.lastIndexOf('.');
            int lastSlash = clean.lastIndexOf('/');
            String ext = "";
            if (lastDot > lastSlash) {
                ext = clean.substring(lastDot);
                clean = clean.substring(0, lastDot);
            }
            String[] parts = clean.split("/");
            if (parts.length < 3) return origUrl;
            // The last three segments are overwritten in place, so everything before them,
            // including the scheme's empty segment, is rejoined as it was.
            if (fmt == TileCacheManager.TileUrlFormat.ZYX) {
                parts[parts.length - 3] = String.valueOf(z);
                parts[parts.length - 2] = String.valueOf(y);
                parts[parts.length - 1] = String.valueOf(x);
            } else {
                parts[parts.length - 3] = String.valueOf(z);
                parts[parts.length - 2] = String.valueOf(x);
                parts[parts.length - 1] = String.valueOf(y);
            }
            String base = String.join("/", parts);
            return base + ext + query;
        } catch (Exception e) {
            return origUrl;
        }
    }

    /** Force-trigger a re-render of the specific layer. */
    private void forceLayerRefresh(BitmapTileLayer layer) {
        if (layer == null) return;
        org.oscim.core.MapPosition pos = new org.oscim.core.MapPosition();
        vtmMap.getMapPosition(pos);
        // onMapEvent with POSITION_EVENT makes the layer update its tiles
        // for the current map position.
        layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
    }

    // ========== Forced Refresh ==========

    /**
     * Force a complete refresh of all active tile layers (base map, overlays and custom rasters):
     * re-initializes tile managers, pulses the map position and redraws the map.
     */
    public void forceAllActiveLayersRefresh() {
        // Covers the base raster, hillshading, GPS traces and custom rasters. Weather, fire and
        // offline copies are reloaded by refreshWeatherLayers, rebuildFireLayer and
        // refreshOfflineContentLayer.
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);

        for (BitmapTileLayer layer : new BitmapTileLayer[]{ rasterLayer, hillshadingLayer, gpsTracesLayer }) {
            if (layer == null) continue;
            layer.getManager().init();
            layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
        }
        for (BitmapTileLayer layer : customRasterLayers.values()) {
            if (layer == null) continue;
            layer.getManager().init();
            layer.onMapEvent(org.oscim.map.Map.POSITION_EVENT, pos);
        }

        vtmMap.updateMap(true);
    }

    // ── Offline content (downloaded) ───────────

    /**
     * Adds the downloaded-offline counterpart of layer {@code layerId} as a
     * standalone layer. Calling again for one already shown is a no-op. Nothing
     * is added when the layer is already on as an online layer. A null id, or a
     * missing tile cache, removes all offline content layers instead.
     */
    public void showOfflineContentLayer(String layerId) {
        Log.i("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer layerId=" + layerId);
        // Offline content is only shown on a licensed build.
        if (layerId != null && !licenseAllowed()) {
            Log.d("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer blocked — not licensed");
            return;
        }
        // A null id, or a missing tile cache manager, removes every offline copy instead of adding
        // one.
        if (layerId == null || tileCacheManager == null) {
            removeAllOfflineContentLayers();
            return;
        }
        if (offlineContentLayers.containsKey(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " already has a standalone copy");
            return;
        }
        // The online layer already draws the downloaded tiles; a second copy would double up.
        if (isLayerEnabledOnline(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " is on as an online layer — it already draws the downloaded tiles at its own opacity; no standalone copy");
            vtmMap.updateMap(true);
            notifyLayerStateChanged();
            return;
        }

        BitmapTileSource source;
        // Custom raster ids are matched before built-in names; an id matching neither is logged
        // and nothing is added.
        CustomRasterEntry customEntry = findCustomRasterById(layerId);
        if (customEntry != null) {
            Log.i("OnlineLayerManager", "[OFFLINE] matched custom raster entry name=" + customEntry.name + " isWms=" + customEntry.isWms);
            source = buildOfflineCustomRasterTileSource(customEntry);
        } else {
            OnlineLayerId onlinePeer = stringToLayerId(layerId);
            if (onlinePeer == null) {
                Log.w("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer: unknown layerId=" + layerId);
                return;
            }
            Log.i("OnlineLayerManager", "[OFFLINE] matched built-in layer enum=" + onlinePeer);
            source = buildOfflineTileSource(onlinePeer, layerId);
        }
        if (source == null) {
            Log.w("OnlineLayerManager", "[OFFLINE] showOfflineContentLayer: could not build tile source for " + layerId);
            return;
        }

        BitmapTileLayer layer = new BitmapTileLayer(vtmMap, source);
        // The copy uses the slider of its online peer, for example hillshadingAlpha for
        // "hillshading" and rasterAlpha for base maps and custom rasters.
        layer.setBitmapAlpha(alphaForLayerId(layerId), false);
        offlineContentLayers.put(layerId, layer);

        // Insert in the Z-group matching the layer kind.
        int index = computeTileLayerInsertIndex(offlineGroupFor(layerId));
        vtmMap.layers().add(index, layer);
        if (mapLayerManager != null) mapLayerManager.orderLayers();

        forceLayerRefresh(layer);
        vtmMap.updateMap(true);
        Log.i("OnlineLayerManager", "[OFFLINE] offline content layer ADDED layer=" + layerId
                + " atIndex=" + index + " showing=" + offlineContentLayers.keySet()
                + " totalLayers=" + vtmMap.layers().size());
        notifyLayerStateChanged();
    }

    /** Removes the offline-content standalone layer, if present. */
    public void removeOfflineContentLayer(String layerId) {
        // A null or unknown id returns before any redraw or listener call.
        BitmapTileLayer removed = (layerId != null) ? offlineContentLayers.remove(layerId) : null;
        if (removed == null) return;
        detachAndRemove(removed);
        Log.i("OnlineLayerManager", "[OFFLINE] offline content layer REMOVED layer=" + layerId
                + " showing=" + offlineContentLayers.keySet());
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /** Removes every currently-shown offline-content layer. */
    public void removeAllOfflineContentLayers() {
        // The log reads the map size before clear() empties it, so it reports how many copies were
        // removed.
        if (offlineContentLayers.isEmpty()) return;
        for (BitmapTileLayer l : offlineContentLayers.values()) {
            if (l != null) detachAndRemove(l);
        }
        Log.i("OnlineLayerManager", "[OFFLINE] all offline content layers removed ("
                + offlineContentLayers.size() + ")");
        offlineContentLayers.clear();
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /**
     * Resolves a cache layer id to a user-facing label: built-in layers use their
     * localized name, custom rasters their entry name, anything else the generic
     * "offline content" string.
     */
    private String offlineLayerLabel(String layerId) {
        // Base map, hillshading and GPS traces ids get their own strings; custom rasters their
        // entry name; anything else, including ids without a label case, the generic
        // offline-content string.
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId == null) {
            CustomRasterEntry custom = findCustomRasterById(layerId);
            if (custom != null) return custom.name;
            return context.getString(R.string.quick_actions_offline_content);
        }
        switch (onlineId) {
            case ESRI_SATELLITE:        return context.getString(R.string.online_layers_esri_satellite);
            case US_TOPO:               return context.getString(R.string.online_layers_us_topo);
            case SWEDEN_LANTMATERIET:   return context.getString(R.string.online_layers_sweden);
            case AUSTRALIA_GEOSCIENCE:  return context.getString(R.string.online_layers_australia);
            case NORWAY_KARTVERKET:     return context.getString(R.string.online_layers_norway);
            case CZECH_ZM50:            return context.getString(R.string.online_layers_czech);
            case FRANCE_IGN:            return context.getString(R.string.online_layers_france_ign);
            case HILLSHADING:           return context.getString(R.string.online_layers_hillshading);
            case GPS_TRACES:            return context.getString(R.string.online_layers_gps_traces);
            default:                    return context.getString(R.string.quick_actions_offline_content);
        }
    }

    /** Z-group of an existing offline standalone copy, by looking up its layer id. */
    private int groupOfOfflineCopy(Layer layer) {
        // Compares by reference over the copies. 0 means not a copy, which
        // computeTileLayerInsertIndex never treats as above any group.
        if (layer == null || offlineContentLayers.isEmpty()) return 0;
        for (java.util.Map.Entry<String, BitmapTileLayer> en : offlineContentLayers.entrySet()) {
            if (en.getValue() == layer) return offlineGroupFor(en.getKey());
        }
        return 0;
    }

    /**
     * Z-group for an offline standalone copy: custom rasters → 2, hillshading → 3,
     * GPS traces → 4, other built-in layers → 1.
     */
    private int offlineGroupFor(String layerId) {
        OnlineLayerId onlineId = stringToLayerId(layerId);
        // Every id stringToLayerId does not know, not only custom raster UUIDs, gets group 2.
        if (onlineId == null) return 2;
        switch (onlineId) {
            case HILLSHADING: return 3;
            case GPS_TRACES:  return 4;
            default:          return 1;
        }
    }

    /** Configured opacity for a layer id (overlays have their own sliders, base uses rasterAlpha). */
    private float alphaForLayerId(String layerId) {
        return alphaForLayerId(layerId, rasterAlpha, hillshadingAlpha, gpsTracesAlpha, weatherAlpha);
    }

    static float alphaForLayerId(String layerId, float rasterAlpha,
            float hillshadingAlpha, float gpsTracesAlpha, float weatherAlpha) {
        // Example: "hillshading" returns hillshadingAlpha, while a custom UUID or any base map
        // name returns rasterAlpha.
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId != null) {
            switch (onlineId) {
                case HILLSHADING: return hillshadingAlpha;
                case GPS_TRACES:  return gpsTracesAlpha;
                default:
                    if (isWeatherLayerId(onlineId)) {
                        return effectiveWeatherAlpha(onlineId, weatherAlpha);
                    }
            }
        }
        return rasterAlpha;
    }

    /** True when a layer id corresponds to an online layer that is currently ON. */
    private boolean isLayerEnabledOnline(String layerId) {
        // For base maps this is true only for the selected one; for example, "us_topo" counts as
        // online only while activeRasterLayer is US_TOPO.
        if (layerId == null) return false;
        OnlineLayerId onlineId = stringToLayerId(layerId);
        if (onlineId == null) {
            // Custom raster — on if it has a live online layer object.
            return customRasterLayers.containsKey(layerId);
        }
        switch (onlineId) {
            case HILLSHADING: return hillshadingEnabled;
            case GPS_TRACES:  return gpsTracesEnabled;
            default:          return onlineId == activeRasterLayer; // base map slot
        }
    }

    /** Drops the standalone copy for one layer when that layer is switched on online. */
    private void dropOfflineDuplicateOf(String layerId) {
        // Called by every switch-on path so a layer's tiles are never drawn both by the online
        // layer and by its standalone copy.
        if (layerId != null && offlineContentLayers.containsKey(layerId)) {
            Log.i("OnlineLayerManager", "[OFFLINE] " + layerId + " switched on online — dropping the standalone copy");
            removeOfflineContentLayer(layerId);
        }
    }

    /** Re-applies the configured opacity to every live offline-content copy. */
    private void applyOfflineContentAlpha() {
        // Called by every opacity setter, so copies follow the sliders of their online peers.
        for (java.util.Map.Entry<String, BitmapTileLayer> en : offlineContentLayers.entrySet()) {
            if (en.getValue() != null) {
                en.getValue().setBitmapAlpha(alphaForLayerId(en.getKey()), true);
            }
        }
    }

    /**
     * Force-refresh every live offline-content layer: re-initializes its tile
     * manager and reloads its tiles.
     */
    public void refreshOfflineContentLayer() {
        // Re-initialises each copy's tile manager and replays the current position, then redraws
        // once for all copies.
        if (offlineContentLayers.isEmpty()) return;
        for (BitmapTileLayer layer : offlineContentLayers.values()) {
            if (layer == null) continue;
            layer.getManager().init();
            forceLayerRefresh(layer);
        }
        vtmMap.updateMap(true);
    }

    /** Whether a standalone copy for this layer is currently shown. */
    public boolean hasOfflineContentLayer(String layerId) {
        return layerId != null && offlineContentLayers.containsKey(layerId);
    }

    /** Cache ids of every standalone offline copy currently attached to the map. */
    public List<String> getOfflineContentLayerIds() {
        return new ArrayList<>(offlineContentLayers.keySet());
    }

    /**
     * Build a standalone offline-only tile source for a cache layer id, reusing
     * the layer URL/format of its online peer. The offline-only interceptor
     * serves the tiles cached under the given id.
     */
    private BitmapTileSource buildOfflineTileSource(OnlineLayerId peer, String layerId) {
        // These clients start from the shared builder with only the offline interceptor, without
        // the offline check, User-Agent or caching interceptor. The format passed to the offline
        // interceptor follows each template's coordinate order: ZYX for "/{Z}/{Y}/{X}" and ZXY
        // otherwise.
        if (tileCacheManager == null) return null;
        switch (peer) {
            case ESRI_SATELLITE:
                return BitmapTileSource.builder()
                        .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(2).zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case US_TOPO:
                return BitmapTileSource.builder()
                        .url("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(0).zoomMax(16)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case SWEDEN_LANTMATERIET:
                return BitmapTileSource.builder()
                        .url("https://free-maps.advhub.net/tileserver/karta")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(8).zoomMax(14)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZXY))))
                        .build();
            case AUSTRALIA_GEOSCIENCE:
                return BitmapTileSource.builder()
                        .url("https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(2).zoomMax(12)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case NORWAY_KARTVERKET:
                return BitmapTileSource.builder()
                        .url("https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator")
                        .tilePath("/{Z}/{Y}/{X}.png").zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case CZECH_ZM50:
                return BitmapTileSource.builder()
                        .url("https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}").zoomMin(6).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case FRANCE_IGN:
                return BitmapTileSource.builder()
                        .url("https://data.geopf.fr/wmts")
                        .tilePath("?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2"
                                + "&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}")
                        .zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZXY))))
                        .build();
            case HILLSHADING: {
                // The over-zoom interceptor's ancestor requests go through the offline interceptor
                // that follows it, so tiles above the native zoom of 10 are cut from cached
                // ancestors.
                OkHttpClient.Builder hillshadeHttp = sharedTileHttpBuilder()
                        // Over-zoom interceptor goes first, ahead of the offline-only interceptor.
                        .addInterceptor(createOverZoomInterceptor(
                                nativeMaxZoom(OnlineLayerId.HILLSHADING),
                                TileCacheManager.TileUrlFormat.ZXY))
                        .addInterceptor(tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZXY));
                return BitmapTileSource.builder()
                        // Terrarium RGB elevation tiles.
                        .url("https://s3.amazonaws.com/elevation-tiles-prod/terrarium")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(2).zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(hillshadeHttp))
                        .build();
            }
            case GPS_TRACES:
                return BitmapTileSource.builder()
                        .url("https://gps.tile.openstreetmap.org/lines")
                        .tilePath("/{Z}/{X}/{Y}.png").zoomMin(2).zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                sharedTileHttpBuilder().addInterceptor(
                                        tileCacheManager.createOfflineInterceptor(layerId, TileCacheManager.TileUrlFormat.ZXY))))
                        .build();
            default:
                Log.w("OnlineLayerManager", "buildOfflineTileSource: no offline support for " + peer);
                return null;
        }
    }

    /**
     * Build a standalone offline-only tile source for a downloaded CUSTOM raster
     * (XYZ or WMS) from its descriptor, reading the cache entry {@code entry.id}
     * through the offline-only interceptor. Returns null when there is no tile
     * cache or entry, or when building fails.
     */
    private BitmapTileSource buildOfflineCustomRasterTileSource(CustomRasterEntry entry) {
        if (tileCacheManager == null || entry == null) return null;
        try {
            // WMS sources use the WMS cache path format, XYZ sources ZXY.
            TileCacheManager.TileUrlFormat pathFormat = entry.isWms
                    ? TileCacheManager.TileUrlFormat.WMS
                    : TileCacheManager.TileUrlFormat.ZXY;
            OkHttpClient.Builder httpBuilder = sharedTileHttpBuilder()
                    .addInterceptor(tileCacheManager.createOfflineInterceptor(entry.id, pathFormat));
            BitmapTileSource.Builder srcBuilder = BitmapTileSource.builder()
                    .url(entry.url)
                    .tilePath(entry.isWms ? "" : entry.tilePath) // WMS composes the path via its URL formatter
                    .zoomMin(1)
                    .zoomMax(19)
                    .httpFactory(new OkHttpEngine.OkHttpFactory(httpBuilder));
            if (entry.hasApiKey()) {
                srcBuilder.keyName(entry.keyName).apiKey(entry.apiKey);
            }
            BitmapTileSource source = srcBuilder.build();
            // WMS copies get the same URL formatter as the online layer, so requested tiles
            // produce the same query the cache was filled under.
            if (entry.isWms) {
                source.setUrlFormatter(new WmsTileUrlFormatter(entry.tilePath, entry.wmsVersion));
            }
            return source;
        } catch (Exception e) {
            android.util.Log.e("OnlineLayerManager", "Failed to build offline custom raster source: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A fresh source is built on every call. Each base map's disk cache is named with its
     * layerIdToString id, so online tiles land in the cache that buildOfflineTileSource reads
     * under the same id.
     */
    private BitmapTileSource buildTileSource(OnlineLayerId layer) {
        switch (layer) {
            case US_TOPO:
                return BitmapTileSource.builder()
                        .url("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(0)
                        .zoomMax(16)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("us_topo", false, TileCacheManager.TileUrlFormat.ZYX)))
                        .build();
            // Only the satellite source supersamples, for zooms 8 to 18. Its interceptor runs
            // after the caching one, so the caching interceptor sees the original tile request and
            // the stitched response, and the four child requests continue on to the network.
            case ESRI_SATELLITE:
                return BitmapTileSource.builder()
                        .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(2)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("esri_satellite", false, TileCacheManager.TileUrlFormat.ZYX)
                                        .addInterceptor(createSupersampleInterceptor(8, 19, TileCacheManager.TileUrlFormat.ZYX))))
                        .build();
            case SWEDEN_LANTMATERIET:
                OkHttpClient.Builder swedenHttp = buildHttpClientBuilder("sweden_lantmateriet", false, TileCacheManager.TileUrlFormat.ZXY);
                return BitmapTileSource.builder()
                        .url("https://tiles.example/tileserver/karta")
                        .tilePath("/{Z}/{X}/{Y}.png")
                        .zoomMin(8)
                        .zoomMax(14)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(swedenHttp))
                        .build();
            case AUSTRALIA_GEOSCIENCE:
                return BitmapTileSource.builder()
                        .url("https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(2)
                        .zoomMax(12)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("australia_geoscience", false, TileCacheManager.TileUrlFormat.ZYX)))
                        .build();
            case NORWAY_KARTVERKET:
                return BitmapTileSource.builder()
                        .url("https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator")
                        .tilePath("/{Z}/{Y}/{X}.png")
                        .zoomMin(2)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("norway_kartverket", false, TileCacheManager.TileUrlFormat.ZYX)))
                        .build();
            case CZECH_ZM50:
                return BitmapTileSource.builder()
                        .url("https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(6)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("czech_zm50", false, TileCacheManager.TileUrlFormat.ZYX)))
                        .build();
            case FRANCE_IGN:
                return BitmapTileSource.builder()
                        .url("https://data.geopf.fr/wmts")
                        .tilePath("?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}")
                        .zoomMin(2)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("france_ign", false, TileCacheManager.TileUrlFormat.ZXY)))
                        .build();
            // Unlike the buildHttpClientBuilder clients, this one has no offline check. The
            // over-zoom interceptor comes before the caching one, so its ancestor requests pass
            // through the cache, and zooms above nativeMaxZoom (10) are cut from those ancestors.
            case HILLSHADING:
                OkHttpClient.Builder http = sharedTileHttpBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .callTimeout(20, TimeUnit.SECONDS)
                        .addInterceptor(chain -> chain.proceed(
                                chain.request().newBuilder()
                                        .header("User-Agent", "DMDPlayGround/1.0")
                                        .build()))
                        .addInterceptor(createOverZoomInterceptor(
                                nativeMaxZoom(OnlineLayerId.HILLSHADING),
                                TileCacheManager.TileUrlFormat.ZXY));
                // Without a tile cache manager, hillshading still works online but nothing is
                // written for offline use.
                if (tileCacheManager != null) {
                    http.addInterceptor(tileCacheManager.createCachingInterceptor("hillshading",
                            TileCacheManager.TileUrlFormat.ZXY));
                }
                return BitmapTileSource.builder()
                        .url("https://tiles.example/tileserver/hillshading")
                        .tilePath("/{Z}/{X}/{Y}.png")
                        .zoomMin(0)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(http))
                        .build();
            case GPS_TRACES:
                return BitmapTileSource.builder()
                        .url("https://gps.tile.openstreetmap.org/lines")
                        .tilePath("/{Z}/{X}/{Y}.png")
                        .zoomMin(2)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("gps_traces", false, TileCacheManager.TileUrlFormat.ZXY)))
                        .build();
            case WEATHER_PRECIPITATION:
                // The backoff interceptor is added before the colour remap, so it handles each
                // request before the remap reads the response.
                OkHttpClient.Builder precipHttp = buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.ZXY)
                        .addInterceptor(weatherTileBackoff.interceptor())
                        .addInterceptor(createPrecipEnhanceInterceptor());
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=precipitation_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(precipHttp))
                        .build();
            case WEATHER_WIND:
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=wind_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.ZXY)
                                        .addInterceptor(weatherTileBackoff.interceptor())))
                        .build();
            case WEATHER_TEMPERATURE:
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=temp_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder(null, true, TileCacheManager.TileUrlFormat.ZXY)
                                        .addInterceptor(weatherTileBackoff.interceptor())))
                        .build();
            case ACTIVE_FIRES:
                // Today's UTC date is written into TIME when the source is built;
                // maybeRefreshFireLayers rebuilds the layer so a new day reaches the server.
                String firesWmsBase = "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap"
                        + "&LAYERS=VIIRS_NOAA20_Thermal_Anomalies_375m_All,VIIRS_NOAA21_Thermal_Anomalies_375m_All,MODIS_Combined_Thermal_Anomalies_All"
                        + "&STYLES=&FORMAT=image/png&TRANSPARENT=true&SRS=EPSG:3857&WIDTH=256&HEIGHT=256&BBOX={BBOX}"
                        + "&TIME=" + utcDateToday();
                BitmapTileSource firesSource = BitmapTileSource.builder()
                        .url("https://gibs.earthdata.nasa.gov/wms/epsg3857/best/wms.cgi")
                        .tilePath("")
                        .zoomMin(2)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(overlayHttpBuilder()))
                        .build();
                firesSource.setUrlFormatter(new WmsTileUrlFormatter(firesWmsBase));
                return firesSource;
            case FIRE_DANGER:
                // Same pattern as active fires with a lower-case query, so WmsTileUrlFormatter's
                // EPSG:4326 check stays false and the BBOX is in EPSG:3857 metres.
                String fwiWmsBase = "?service=WMS&version=1.1.1&request=GetMap&layers=ecmwf.fwi&styles=&format=image/png"
                        + "&transparent=true&srs=EPSG:3857&width=256&height=256&bbox={BBOX}&time=" + utcDateToday();
                BitmapTileSource fwiSource = BitmapTileSource.builder()
                        .url("https://maps.effis.emergency.copernicus.eu/gwis")
                        .tilePath("")
                        .zoomMin(2)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(overlayHttpBuilder()))
                        .build();
                fwiSource.setUrlFormatter(new WmsTileUrlFormatter(fwiWmsBase));
                return fwiSource;
            // Zooms start at 6, so the layer draws nothing when the map is zoomed out below that.
            case APPS_PT:
                BitmapTileSource appsPtSource = BitmapTileSource.builder()
                        .url("https://api.sgifr.gov.pt/v1/wms/AGIF/apps-subregionais")
                        .tilePath("")
                        .zoomMin(6)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(overlayHttpBuilder()))
                        .build();
                appsPtSource.setUrlFormatter(new WmsTileUrlFormatter(
                        "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=apps_adaptacao_subregional&STYLES=&FORMAT=image/png&TRANSPARENT=true&SRS=EPSG:3857&WIDTH=256&HEIGHT=256&BBOX={BBOX}"));
                return appsPtSource;
            case APPS_NORIDE_PT: {
                // The filter is URL-encoded into CQL_FILTER. On an encoding failure the value is
                // left empty.
                String cqlParam = "";
                try {
                    cqlParam = URLEncoder.encode(appsNoRideCql, "UTF-8");
                } catch (Exception e) {
                    // fall back to empty filter
                }
                String noRidebase = "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=apps_adaptacao_subregional"
                        + "&STYLES=apps_condicionamentos_art_68c&FORMAT=image/png&TRANSPARENT=true&SRS=EPSG:3857"
                        + "&WIDTH=256&HEIGHT=256&CQL_FILTER=" + cqlParam + "&BBOX={BBOX}";
                BitmapTileSource noRideSource = BitmapTileSource.builder()
                        .url("https://api.sgifr.gov.pt/v1/wms/AGIF/apps-subregionais")
                        .tilePath("")
                        .zoomMin(6)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(overlayHttpBuilder()))
                        .build();
                noRideSource.setUrlFormatter(new WmsTileUrlFormatter(noRidebase));
                return noRideSource;
            }
            default:
                return null;
        }
    }

    /**
     * A new formatter on each call, so the non-thread-safe SimpleDateFormat is never shared. The
     * day is the UTC day, so it changes at UTC midnight rather than local midnight.
     */
    private static String utcDateToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /** Callback receiving the result of a tile source test. */
    public interface TileTestCallback {
        void onSuccess();
        void onFailure(@NonNull String message);
    }

    public void testTileSource(String baseUrl, String tilePath,
                               String apiKeyParam, String apiKeyValue,
                               TileTestCallback callback) {
        testTileSource(baseUrl, tilePath, apiKeyParam, apiKeyValue, null, null, callback);
    }

    /**
     * Runs on a new thread and posts the result to the main looper. XYZ templates get the sample
     * tile z 5, x 16, y 11; WMS templates go through buildWmsTestUrl. An API key is appended as a
     * query parameter when both name and value are present.
     */
    public void testTileSource(String baseUrl, String tilePath,
                               String apiKeyParam, String apiKeyValue,
                               String username, String password,
                               TileTestCallback callback) {
        new Thread(() -> {
            try {
                String url;
                if (tilePath.contains("{BBOX}")) {
                    url = buildWmsTestUrl(baseUrl, tilePath);
                } else {
                    url = baseUrl + tilePath.replace("{Z}", "5").replace("{X}", "16").replace("{Y}", "11");
                }

                if (apiKeyParam != null && !apiKeyParam.isEmpty()
                        && apiKeyValue != null && !apiKeyValue.isEmpty()) {
                    url += (url.contains("?") ? "&" : "?") + apiKeyParam + "=" + apiKeyValue;
                }

                // The default client keeps the offline check, so a test run while offline reports
                // "HTTP 504" instead of a connection error.
                OkHttpClient client = defaultHttpBuilder.build();

                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMDPlayGround/1.0");
                String auth = basicAuthHeader(username, password);
                if (auth != null) {
                    reqBuilder.header("Authorization", auth);
                }
                Request request = reqBuilder.build();

                Response response = client.newCall(request).execute();
                boolean ok = response.isSuccessful();
                int code = response.code();
                // Success needs a 2xx status and a Content-Type containing "image". A 200 answer
                // with an HTML error page therefore fails with "(not an image)".
                String contentType = response.header("Content-Type", "");
                response.close();

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (ok && contentType.contains("image")) {
                        callback.onSuccess();
                    } else if (ok) {
                        callback.onFailure("HTTP " + code + " (not an image)");
                    } else {
                        callback.onFailure("HTTP " + code);
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }

    /** Parsed result of a WMS GetCapabilities request. */
    public static class WmsCapabilities {
        /** WMS protocol version reported by the server (e.g. "1.1.1" or "1.3.0"). */
        public final String version;
        /** All named layers advertised by the service. */
        public final List<WmsLayer> layers;
        /** Preferred image format for GetMap requests. */
        public final String preferredFormat;

        public WmsCapabilities(String version, List<WmsLayer> layers, String preferredFormat) {
            this.version         = version;
            this.layers          = layers;
            this.preferredFormat = preferredFormat;
        }
    }

    public interface WmsCapabilitiesCallback {
        void onSuccess(WmsCapabilities capabilities);

        void onFailure(String error);
    }

    public void fetchWmsCapabilities(String baseUrl, WmsCapabilitiesCallback callback) {
        fetchWmsCapabilities(baseUrl, null, null, callback);
    }

    /**
     * Runs on a new thread and posts every outcome to the main looper. A non-2xx status reports
     * "HTTP code", and XML that fails to parse or names no layers reports "No layers found".
     */
    public void fetchWmsCapabilities(String baseUrl, String username, String password,
                                     WmsCapabilitiesCallback callback) {
        new Thread(() -> {
            try {
                String url = baseUrl;
                // Any query on baseUrl is dropped before SERVICE=WMS&REQUEST=GetCapabilities is
                // appended, so parameters such as VERSION or a key in that query are not sent.
                if (url.contains("?")) {
                    url = url.split("\\?")[0];
                }
                url += "?SERVICE=WMS&REQUEST=GetCapabilities";

                OkHttpClient client = defaultHttpBuilder.build();

                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMDPlayGround/1.0");
                String auth = basicAuthHeader(username, password);
                if (auth != null) {
                    reqBuilder.header("Authorization", auth);
                }
                Request request = reqBuilder.build();

                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    int code = response.code();
                    response.close();
                    new Handler(Looper.getMainLooper()).post(
                            () -> callback.onFailure("HTTP " + code));
                    return;
                }

                String xml = response.body().string();
                response.close();

                WmsCapabilities caps = parseWmsCapabilities(xml);
                if (caps == null || caps.layers.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(
                            () -> callback.onFailure("No layers found"));
                    return;
                }

                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(caps));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(
                        () -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }

    /**
     * Example: "wms:Layer" becomes "Layer", so namespaced and plain tags compare the same in
     * parseWmsCapabilities.
     */
    private static String localName(String tag) {
        if (tag == null) return null;
        int colon = tag.indexOf(':');
        return colon < 0 ? tag : tag.substring(colon + 1);
    }

    // -- Raster capability probe --------------------------------------------

    /** Metadata for a single map layer exposed by a WMS GetCapabilities response. */
    public static class WmsLayer {
        public final String name;
        public final String title;

        /**
         * A null or empty title falls back to the name, so pickers always have a label to show.
         */
        public WmsLayer(String name, String title) {
            this.name  = name;
            this.title = (title != null && !title.isEmpty()) ? title : name;
        }
    }

    /** A WMS layer's name/title tagged with the nesting depth it was seen at. */
    private static class WmsLayerFrame {
        /**
         * The parser depth of the Layer tag, used to accept only Name and Title elements exactly
         * one level below it.
         */
        final int depth;
        String name;
        String title;

        WmsLayerFrame(int depth) {
            this.depth = depth;
        }
    }

    /**
     * Parses a WMS 1.1.1 or 1.3.0 GetCapabilities XML response.
     * Handles both root element names:
     *   WMS_Capabilities     (WMS 1.3.0)
     *   WMT_MS_Capabilities  (WMS 1.1.1)
     * Nested <Layer> elements are traversed iteratively via a stack.
     * Returns null if the XML cannot be parsed.
     */
    @Nullable
    private WmsCapabilities parseWmsCapabilities(@NonNull String xml) {
        // One pass over the XML. A stack of frames follows the nested Layer elements, Format
        // values are taken only inside GetMap, and the root element's version attribute overrides
        // the default "1.1.1".
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            String version = "1.1.1";
            List<WmsLayer> layers = new ArrayList<>();
            List<String> formats  = new ArrayList<>();
            Deque<WmsLayerFrame> frames = new ArrayDeque<>();
            String currentTag = null;
            boolean inOpenWmsGetMap = false;
            int event = p.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String local = localName(p.getName());
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("WMS_Capabilities".equals(local) || "WMT_MS_Capabilities".equals(local)) {
                            String v = p.getAttributeValue(null, "version");
                            if (v != null) version = v;
                        } else if ("GetMap".equals(local)) {
                            // Inside a GetMap block only Format elements are collected; Layer,
                            // Name and Title there are ignored until GetMap closes.
                            inOpenWmsGetMap = true;
                        } else if ("Layer".equals(local) && !inOpenWmsGetMap) {
                            frames.push(new WmsLayerFrame(p.getDepth()));
                        } else if (inOpenWmsGetMap && "Format".equals(local)) {
                            currentTag = "Format";
                        } else if (!inOpenWmsGetMap && !frames.isEmpty()
                                && ("Name".equals(local) || "Title".equals(local))) {
                            // Only direct children of the innermost Layer set its Name or Title. A
                            // nested layer's Name or a Style's Name sits deeper and cannot
                            // overwrite the parent's.
                            int expected = frames.peek().depth + 1;
                            if (p.getDepth() == expected) currentTag = local;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (currentTag != null) {
                            String text = p.getText().trim();
                            if (!text.isEmpty()) {
                                if ("Format".equals(currentTag)) {
                                    formats.add(text);
                                } else if (!frames.isEmpty()) {
                                    WmsLayerFrame frame = frames.peek();
                                    if ("Name".equals(currentTag))  frame.name  = text;
                                    else if ("Title".equals(currentTag)) frame.title = text;
                                }
                            }
                            // Only the first text event after a tag is used; currentTag is cleared
                            // so later text is ignored.
                            currentTag = null;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = null;
                        if ("GetMap".equals(local)) {
                            inOpenWmsGetMap = false;
                        } else if ("Layer".equals(local) && !inOpenWmsGetMap && !frames.isEmpty()) {
                            // Layers are recorded as they close, so nested children come before
                            // their parent. Unnamed group layers are dropped, while their named
                            // children are kept.
                            WmsLayerFrame frame = frames.pop();
                            if (frame.name != null && !frame.name.isEmpty())
                                layers.add(new WmsLayer(frame.name, frame.title));
                        }
                        break;
                }
                event = p.next();
            }
            // PNG wins if any format mentions png; otherwise the first jpeg/jpg format; otherwise
            // the first advertised format. With no formats at all it stays image/png.
            String preferred = "image/png";
            boolean hasPng = false, hasJpeg = false;
            for (String f : formats) {
                if (f.contains("png"))                       hasPng  = true;
                if (f.contains("jpeg") || f.contains("jpg")) hasJpeg = true;
            }
            if (!hasPng) {
                if (hasJpeg) {
                    for (String f : formats) {
                        if (f.contains("jpeg") || f.contains("jpg")) { preferred = f; break; }
                    }
                } else if (!formats.isEmpty()) {
                    preferred = formats.get(0);
                }
            }
            return new WmsCapabilities(version, layers, preferred);
        } catch (Exception e) {
            Log.e(TAG, "WMS parse error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds a GetMap URL template with a {@code {bbox}} placeholder for a WMS
     * endpoint.  Any query string on the base URL is dropped.
     *
     * @param version WMS version to advertise in the URL (e.g. "1.1.1" or "1.3.0"),
     *                "1.1.1" when null or empty.
     *                For 1.3.x the CRS parameter is emitted instead of SRS.
     */
    public static String buildWmsGetMapUrl(@NonNull String base, @NonNull String layerName,
                                           @NonNull String format, @Nullable String version) {
        // Emits the lower-case {bbox} placeholder, which parseCustomUrl folds to {BBOX}. Example:
        // version "1.3.0" yields CRS=EPSG:3857, while null yields VERSION=1.1.1 with SRS.
        if (base.contains("?")) base = base.split("\\?")[0];
        String v   = (version == null || version.isEmpty()) ? "1.1.1" : version;
        String crs = v.startsWith("1.3") ? "CRS" : "SRS"; // 1.3.x uses CRS; 1.1.1 uses SRS
        return base + "?SERVICE=WMS&VERSION=" + v + "&REQUEST=GetMap"
                + "&LAYERS=" + layerName
                + "&STYLES=&" + crs + "=EPSG:3857&FORMAT=" + format
                + "&TRANSPARENT=true&WIDTH=256&HEIGHT=256&BBOX={bbox}";
    }

    /** Tests that a built-in raster layer's tile server responds; other layers are ignored. */
    public void testBuiltInRaster(@Nullable OnlineLayerId id, TileTestCallback callback) {
        // Some ids pass placeholder templates, which testTileSource fills with z 5, x 16, y 11,
        // and others a fixed tile path. A null id or a non-base-map id returns without calling the
        // callback.
        if (id == null) return;
        switch (id) {
            case ESRI_SATELLITE:
                testTileSource("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile",
                        "/{Z}/{Y}/{X}", null, null, callback);
                break;
            case US_TOPO:
                testTileSource("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile",
                        "/{Z}/{Y}/{X}", null, null, callback);
                break;
            case SWEDEN_LANTMATERIET:
                testTileSource("https://free-maps.advhub.net/tileserver/karta", "/8/144/63.png", null, null,
                        callback);
                break;
            case AUSTRALIA_GEOSCIENCE:
                testTileSource("https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile",
                        "/5/19/27", null, null, callback);
                break;
            case NORWAY_KARTVERKET:
                testTileSource("https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator",
                        "/{Z}/{Y}/{X}.png", null, null, callback);
                break;
            case CZECH_ZM50:
                testTileSource("https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile", "/8/86/138", null,
                        null, callback);
                break;
            case FRANCE_IGN:
                testTileSource("https://data.geopf.fr/wmts",
                        "?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}",
                        null, null, callback);
                break;
            default:
                break;
        }
    }

    public boolean isBuildingsAutoDisabled() { return buildingsAutoDisabled; }

    // -- Getters ------------------------------------------------------------

    public BitmapTileLayer getRasterLayer() { return rasterLayer; }
    public BitmapTileLayer getHillshadingLayer() { return hillshadingLayer; }
    public BitmapTileLayer getGpsTracesLayer() { return gpsTracesLayer; }

    /**
     * Returns the existing weather sub-layers for overlay layer assignment.
     * Each is an independent {@link BitmapTileLayer}.
     */
    public List<BitmapTileLayer> getWeatherLayers() {
        // Returns a new list holding only the weather layers currently on the map, in
        // precipitation, wind, temperature order.
        List<BitmapTileLayer> out = new ArrayList<>();
        if (weatherPrecipLayer != null) out.add(weatherPrecipLayer);
        if (weatherWindLayer != null) out.add(weatherWindLayer);
        if (weatherTempLayer != null) out.add(weatherTempLayer);
        return out;
    }

    public OnlineLayerId getActiveRasterLayer() { return activeRasterLayer; }
    public boolean isHillshadingEnabled() { return hillshadingEnabled; }
    public boolean isGpsTracesEnabled() { return gpsTracesEnabled; }

    // -- Weather getters -----------------------------------------------------

    public boolean isWeatherPrecipEnabled() { return weatherPrecipEnabled; }
    public boolean isActiveFiresEnabled() { return activeFiresEnabled; }
    public boolean isFireDangerEnabled()  { return fireDangerEnabled;  }

    public boolean isAppsPtEnabled() { return appsPtEnabled; }
    public boolean isWeatherWindEnabled() { return weatherWindEnabled; }
    public boolean isWeatherTempEnabled() { return weatherTempEnabled; }
    public float getRasterAlpha() { return rasterAlpha; }
    public float getHillshadingAlpha() { return hillshadingAlpha; }
    public float getGpsTracesAlpha() { return gpsTracesAlpha; }
    public float getWeatherAlpha() { return weatherAlpha; }

    /** Returns true if the specific weather sub-layer {@code id} is currently enabled. */
    public boolean isWeatherLayerEnabled(@NonNull OnlineLayerId id) {
        switch (id) {
            case WEATHER_PRECIPITATION: return weatherPrecipEnabled;
            case WEATHER_WIND: return weatherWindEnabled;
            case WEATHER_TEMPERATURE: return weatherTempEnabled;
            default: return false;
        }
    }

    /** Returns true if any of the three weather sub-layers is currently enabled. */
    public boolean hasAnyWeatherEnabled() {
        // Public twin of anyWeatherLayerEnabled, reading the three enabled flags.
        return weatherPrecipEnabled || weatherWindEnabled || weatherTempEnabled;
    }

    // -- Static helpers -----------------------------------------------------

    public static boolean isRasterLayerId(@NonNull OnlineLayerId id) {
        // The seven mutually exclusive base maps: setRasterLayer rejects every other id, and
        // restoreState only re-applies a saved name that passes this check.
        return id == OnlineLayerId.ESRI_SATELLITE
                || id == OnlineLayerId.US_TOPO
                || id == OnlineLayerId.SWEDEN_LANTMATERIET
                || id == OnlineLayerId.AUSTRALIA_GEOSCIENCE
                || id == OnlineLayerId.NORWAY_KARTVERKET
                || id == OnlineLayerId.CZECH_ZM50
                || id == OnlineLayerId.FRANCE_IGN;
    }

    public static boolean isWeatherLayerId(@NonNull OnlineLayerId id) {
        return id == OnlineLayerId.WEATHER_PRECIPITATION
                || id == OnlineLayerId.WEATHER_WIND
                || id == OnlineLayerId.WEATHER_TEMPERATURE;
    }

    @Nullable
    public static String layerIdToString(@Nullable OnlineLayerId id) {
        // Only the nine layers with downloadable caches have strings. The same strings are the
        // disk-cache names in buildTileSource and the keys of offline copies, and stringToLayerId
        // below must stay its exact inverse.
        if (id == null) return null;
        switch (id) {
            case ESRI_SATELLITE:
                return "esri_satellite";
            case US_TOPO:
                return "us_topo";
            case SWEDEN_LANTMATERIET:
                return "sweden_lantmateriet";
            case AUSTRALIA_GEOSCIENCE:
                return "australia_geoscience";
            case NORWAY_KARTVERKET:
                return "norway_kartverket";
            case CZECH_ZM50:
                return "czech_zm50";
            case HILLSHADING:
                return "hillshading";
            case GPS_TRACES:
                return "gps_traces";
            case FRANCE_IGN:
                return "france_ign";
            default:
                return null;
        }
    }

    @Nullable
    public static OnlineLayerId stringToLayerId(@Nullable String value) {
        // Inverse of layerIdToString. Anything else, including custom raster UUIDs, gives null,
        // which many callers use to detect a custom raster.
        if (value == null) return null;
        switch (value) {
            case "esri_satellite":
                return OnlineLayerId.ESRI_SATELLITE;
            case "us_topo":
                return OnlineLayerId.US_TOPO;
            case "sweden_lantmateriet":
                return OnlineLayerId.SWEDEN_LANTMATERIET;
            case "australia_geoscience":
                return OnlineLayerId.AUSTRALIA_GEOSCIENCE;
            case "norway_kartverket":
                return OnlineLayerId.NORWAY_KARTVERKET;
            case "czech_zm50":
                return OnlineLayerId.CZECH_ZM50;
            case "hillshading":
                return OnlineLayerId.HILLSHADING;
            case "gps_traces":
                return OnlineLayerId.GPS_TRACES;
            case "france_ign":
                return OnlineLayerId.FRANCE_IGN;
            default:
                return null;
        }
    }

    /**
     * Returns the public URL template for a built-in raster, hillshading or GPS traces
     * layer, or {@code null} for other layers and for a null id.
     * The template uses {@code {Z}}, {@code {X}} and {@code {Y}} placeholders.
     */
    @Nullable
    public static String getTileUrlTemplateForLayerId(@Nullable OnlineLayerId id) {
        if (id == null) return null;
        switch (id) {
            case ESRI_SATELLITE:
                return "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{Z}/{Y}/{X}";
            case US_TOPO:
                return "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{Z}/{Y}/{X}";
            case SWEDEN_LANTMATERIET:
                return "https://free-maps.advhub.net/tileserver/karta/{Z}/{X}/{Y}.png";
            case AUSTRALIA_GEOSCIENCE:
                return "https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile/{Z}/{Y}/{X}";
            case NORWAY_KARTVERKET:
                return "https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator/{Z}/{Y}/{X}.png";
            case CZECH_ZM50:
                return "https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile/{Z}/{Y}/{X}";
            case FRANCE_IGN:
                return "https://data.geopf.fr/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0" +
                        "&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2" +
                        "&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM" +
                        "&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}";
            case GPS_TRACES:
                return "https://gps.tile.openstreetmap.org/lines/{Z}/{X}/{Y}.png";
            case HILLSHADING:
                return "https://free-maps.advhub.net/tileserver/hillshading/{Z}/{X}/{Y}.png";
            default:
                return null;
        }
    }

    /**
     * Returns the URL template for the currently enabled raster layer —
     * either custom (if active) or built-in (otherwise).
     *
     * @return a template containing {@code {Z}}/{@code {X}}/{@code {Y}} markers,
     *         or {@code null} if no raster layer is currently enabled.
     */
    @Nullable
    public String getActiveTileUrlTemplate() {
        // An enabled custom raster takes precedence over the base map; with several enabled, the
        // first enabled one is used.
        String activeId = getActiveCustomRasterId();
        if (activeId != null) {
            CustomRasterEntry entry = findCustomRasterById(activeId);
            if (entry != null) return buildCustomRasterUrlTemplate(entry);
        }
        return getTileUrlTemplateForLayerId(activeRasterLayer);
    }

    /**
     * Builds the URL template for a custom raster entry from its base URL and tile path,
     * appending the API key as a query parameter when one is configured.
     */
    @NonNull
    public static String buildCustomRasterUrlTemplate(@NonNull CustomRasterEntry entry) {
        // Example: url "host/tiles", path "/{Z}/{X}/{Y}.png" and key k = v give
        // "host/tiles/{Z}/{X}/{Y}.png?k=v"; "&" is used instead when the path already has a query.
        // WMS entries yield a {BBOX} template.
        String base = entry.url + entry.tilePath;
        if (!entry.hasApiKey()) return base;
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + entry.keyName + "=" + entry.apiKey;
    }

    /**
     * Returns the native {@code [min, max]} zoom range for a built-in raster,
     * hillshading or GPS traces layer, or {@code null} for other layers and for a null id.
     *
     * <p>Per-layer zoom limits are kept in this table.</p>
     */
    @Nullable
    public static int[] getNativeZoomRange(@Nullable OnlineLayerId id) {
        // HILLSHADING's maximum of 10 reaches the over-zoom interceptors through nativeMaxZoom,
        // while the hillshading tile sources declare zoomMax 19.
        if (id == null) return null;
        switch (id) {
            case ESRI_SATELLITE:      return new int[]{2, 19};
            case US_TOPO:             return new int[]{0, 16};
            case SWEDEN_LANTMATERIET: return new int[]{8, 14};
            case AUSTRALIA_GEOSCIENCE:return new int[]{2, 12};
            case NORWAY_KARTVERKET:   return new int[]{2, 18};
            case CZECH_ZM50:          return new int[]{6, 18};
            case FRANCE_IGN:          return new int[]{2, 18};
            case HILLSHADING:         return new int[]{0, 10};
            case GPS_TRACES:          return new int[]{2, 18};
            default:                  return null;
        }
    }

    /**
     * Returns the native maximum zoom level for the given layer.
     * Falls back to 19 for layers without a table entry.
     */
    private static int nativeMaxZoom(@Nullable OnlineLayerId id) {
        // Ids without a table entry, including the weather and fire layers, get 19.
        int[] range = getNativeZoomRange(id);
        return range != null ? range[1] : 19;
    }

    /**
     * Builds a plain {@link OkHttpClient} for raw tile downloads from the shared
     * tile client builder, with a DMD User-Agent interceptor and timeouts.
     */
    public OkHttpClient buildRawTileHttpClient(@Nullable OnlineLayerId id) {
        // Uses longer timeouts than the tile clients (15 s connect and read, 45 s per call) and
        // has no offline check or disk-cache interceptor.
        return sharedTileHttpBuilder()
                .addInterceptor(chain ->
                        chain.proceed(chain.request().newBuilder()
                                .header("User-Agent", "DMDPlayGround/1.0")
                                .build()))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .build();
    }

    // -- Preferences --------------------------------------------------------

    /** Returns the preference key scoped to the active profile. */
    private String pk(String key) {
        // Every read and write goes through this scoping, so switching profiles changes which keys
        // the same code touches.
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /** Reads a profile-scoped value; on slot 0 falls back to the unscoped key. */
    private boolean readBool(String key, boolean def) {
        // Lookup order: the profile-scoped key, then the plain unscoped key only on slot 0, then
        // the default; profiles on other slots never inherit unscoped values.
        String scoped = pk(key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getBoolean(key, def);
        return def;
    }

    private float readFloat(String key, float def) {
        String scoped = pk(key);
        if (prefs.contains(scoped)) return prefs.getFloat(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getFloat(key, def);
        return def;
    }

    private String readString(String key, String def) {
        String scoped = pk(key);
        if (prefs.contains(scoped)) return prefs.getString(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getString(key, def);
        return def;
    }

    /**
     * Persists the layer state for the active profile and notifies the listener.
     * Without a license only the Apps layer settings are written.
     */
    public void saveState() {
        // Skipped while restoring, so restoreState's replay produces a single write at the end.
        if (restoring) return;
        // Unlicensed: only the two Apps settings are written, so the stored licensed state stays
        // as it was and is read back once the license returns.
        if (!licenseAllowed()) {
            prefs.edit()
                    .putBoolean(pk("apps_pt_enabled"), appsPtEnabled)
                    .putFloat(pk("apps_noride_alpha"), appsNoRideAlpha)
                    .apply();
            notifyLayerStateChanged();
            return;
        }
        JSONArray rastersJson = new JSONArray();
        for (CustomRasterEntry entry : customRasters) {
            try {
                rastersJson.put(entry.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to serialize custom raster: " + e.getMessage());
            }
        }
        JSONArray enabledJson = new JSONArray();
        for (String id : customRasterLayers.keySet()) {
            enabledJson.put(id);
        }
        // Everything goes into one asynchronous apply(). active_raster holds the enum name, or ""
        // for none, which applyRestoredState reads back with valueOf, so renaming a constant loses
        // the saved choice.
        prefs.edit()
                .putString(pk("active_raster"), activeRasterLayer != null ? activeRasterLayer.name() : "")
                .putString(pk("custom_rasters"), rastersJson.toString())
                .putString(pk("enabled_custom_rasters"), enabledJson.toString())
                .putBoolean(pk("hillshading_enabled"), hillshadingEnabled)
                .putBoolean(pk("gps_traces_enabled"), gpsTracesEnabled)
                .putBoolean(pk("weather_precip_enabled"), weatherPrecipEnabled)
                .putBoolean(pk("weather_wind_enabled"), weatherWindEnabled)
                .putBoolean(pk("weather_temp_enabled"), weatherTempEnabled)
                .putBoolean(pk("active_fires_enabled"), activeFiresEnabled)
                .putBoolean(pk("fire_danger_enabled"), fireDangerEnabled)
                .putBoolean(pk("apps_pt_enabled"), appsPtEnabled)
                .putFloat(pk("apps_noride_alpha"), appsNoRideAlpha)
                .putFloat(pk("raster_alpha"), rasterAlpha)
                .putFloat(pk("hillshading_alpha"), hillshadingAlpha)
                .putFloat(pk("gps_traces_alpha"), gpsTracesAlpha)
                .putFloat(pk("weather_alpha"), weatherAlpha)
                .putBoolean(pk("community_ways_enabled"), communityWaysEnabled)
                .putFloat(pk("community_ways_alpha"), communityWaysAlpha)
                .putString(pk("community_ways_options"), communityWaysOptions.toJson())
                .apply();
        notifyLayerStateChanged();
    }

    // -- Listener -----------------------------------------------------------

    private void notifyLayerStateChanged() {
        // Reads the field into a local once, so the null check and the call use the same listener.
        OnlineLayerListener l = listener;
        if (l != null) l.onLayerStateChanged();
    }

    /**
     * Remove every license-gated layer from the map and clear its enabled state.
     */
    public void tearDownLicensedLayers() {
        // Cancels both timers first, so no refresh rebuilds a fire or weather layer after it is
        // torn down. Flags are cleared without saving, so the stored state survives for a later
        // restore.
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        removeAllOfflineContentLayers();
        if (rasterLayer != null) {
            // removeCurrentRasterLayer needs activeRasterLayer still set, so the id is cleared
            // only after it runs.
            removeCurrentRasterLayer();
        }
        // Buildings come back here if a raster base map had hidden them.
        autoDismissBuildings(false);
        activeRasterLayer = null;
        for (BitmapTileLayer layer : customRasterLayers.values()) {
            if (layer != null) detachAndRemove(layer);
        }
        customRasterLayers.clear();
        if (hillshadingLayer != null) { detachAndRemove(hillshadingLayer); hillshadingLayer = null; }
        hillshadingEnabled = false;
        if (gpsTracesLayer != null) { detachAndRemove(gpsTracesLayer); gpsTracesLayer = null; }
        gpsTracesEnabled = false;
        communityWaysHandler.removeCallbacks(communityWaysRestyle);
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
            mapLayerManager.orderLayers();
        }
        vtmMap.updateMap(true);
        Log.d("OnlineLayerManager", "All license-gated layers torn down");
        notifyLayerStateChanged();
    }

    /**
     * Remove the country-module layers from the map.
     */
    public void tearDownCountryModuleLayers() {
        // The Apps tile layers are detached and nulled; appsPtEnabled is cleared as well, and
        // nothing is saved.
        if (appsPtLayer != null) {
            detachAndRemove(appsPtLayer);
            appsPtLayer = null;
        }
        appsPtEnabled = false;
        if (appsNoRideLayer != null) {
            detachAndRemove(appsNoRideLayer);
            appsNoRideLayer = null;
        }
        // The vector washes are removed from the layer list directly, without onDetach.
        if (ptDangerLayer != null)    { vtmMap.layers().remove(ptDangerLayer);    ptDangerLayer = null; }
        if (catDangerLayer != null)   { vtmMap.layers().remove(catDangerLayer);   catDangerLayer = null; }
        if (catClosuresLayer != null) { vtmMap.layers().remove(catClosuresLayer); catClosuresLayer = null; }
        if (cvDangerLayer != null)    { vtmMap.layers().remove(cvDangerLayer);    cvDangerLayer = null; }
        if (frDangerLayer != null)    { vtmMap.layers().remove(frDangerLayer);    frDangerLayer = null; }
        if (frZfeLayer != null)       { vtmMap.layers().remove(frZfeLayer);       frZfeLayer = null; }
        if (mapLayerManager != null) {
            mapLayerManager.orderLayers();
        }
        vtmMap.updateMap(true);
        notifyLayerStateChanged();
    }

    /**
     * Re-apply the saved layers: everything when licensed, only the country-module
     * layers otherwise.
     */
    public void restoreState() {
        // The license is read once, so the whole replay follows the same decision even if the gate
        // changes meanwhile.
        boolean pro = licenseAllowed();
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
        // Opacities are read first, so layers created by the toggles below start at their saved
        // values.
        rasterAlpha = readFloat("raster_alpha", 1.0f);
        hillshadingAlpha = readFloat("hillshading_alpha", 0.1f);
        gpsTracesAlpha = readFloat("gps_traces_alpha", 1.0f);
        weatherAlpha = readFloat("weather_alpha", 1.0f);
        appsNoRideAlpha = readFloat("apps_noride_alpha", 0.5f);
        // Clamp the community-ways alpha to a visible floor.
        communityWaysAlpha = Math.max(0.1f, readFloat("community_ways_alpha", 1.0f));
        communityWaysOptions = CommunityWaysOptions.fromJson(readString("community_ways_options", ""));

        // The Apps layer is restored before the license check, so it comes back on unlicensed
        // installs too.
        if (readBool("apps_pt_enabled", false)) setAppsPtEnabled(true);

        if (!pro) {
            Log.d("OnlineLayerManager", "applyRestoredState — free tier: country-module layers only");
            return;
        }

        // The list is rebuilt before any id is enabled, because setCustomRasterEnabled looks
        // entries up in it and logs ids it cannot find.
        customRasters.clear();
        String customJson = readString("custom_rasters", "");
        if (!customJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(customJson);
                for (int i = 0; i < arr.length(); i++) {
                    customRasters.add(CustomRasterEntry.fromJson(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("OnlineLayerManager", "Failed to restore custom rasters: " + e.getMessage());
            }
        }

        // The enabled-id array wins; the older single active_custom_raster key is used only when
        // that array is empty.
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
                OnlineLayerId id = OnlineLayerId.valueOf(activeName);
                // A saved name that is no longer an enum constant throws IllegalArgumentException,
                // which is logged, and no base map is restored.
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
        // Tear-down clears every layer and flag first, so restoreState replays the new profile's
        // keys onto an empty state rather than mixing in the old profile's layers.
        tearDownLicensedLayers();
        tearDownCountryModuleLayers();
        restoreState();
    }

    /** Pinned layers always get a badge; everything else only when currently drawn. */
    static boolean isPinnedLayerId(OnlineLayerId id) {
        // Linear scan over the three pinned ids, compared by reference as enum constants are
        // unique.
        for (OnlineLayerId pinned : PINNED_LAYER_IDS) {
            if (pinned == id) return true;
        }
        return false;
    }

    /** Pinned entries first (fixed order), then the rest. */
    static List<OnlineLayerId> badgeOrder() {
        // Example: ESRI_SATELLITE, HILLSHADING and WEATHER_PRECIPITATION come first, followed by
        // every other constant in declaration order: US_TOPO, SWEDEN_LANTMATERIET, …, GPS_TRACES,
        // COMMUNITY_WAYS, WEATHER_WIND and so on.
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
        // Licensed or entGates lists every badge badgeForLayerId returns; otherwise only
        // country-module and pinned ids make it. The unregistered scan always runs last, whatever
        // the license.
        boolean pro = licenseAllowed();
        for (OnlineLayerId id : badgeOrder()) {
            ActiveLayerBadge badge = badgeForLayerId(id, pro, entGates);
            if (badge != null && (pro || entGates || isCountryModuleLayerId(id) || isPinnedLayerId(id))) {
                out.add(badge);
            }
        }
        // Licensed installs list only enabled custom rasters. entGates lists them all, shown as
        // selected only when licensed and enabled; the toggle calls setCustomRasterEnabled, which
        // refuses to enable without a license.
        if (pro || entGates) {
            for (CustomRasterEntry cr : customRasters) {
                boolean selected = pro && isCustomRasterEnabled(cr.id);
                if (!selected && !entGates) continue;
                final String crId = cr.id;
                out.add(new ActiveLayerBadge("custom:" + crId, cr.name, null, 14,
                        show -> setCustomRasterEnabled(crId, show),
                        selected, !pro, 3));
            }
        }
        appendUnregisteredLayerBadges(out);
    }

    /**
     * Badge for a downloaded-content layer; toggling it shows or removes the offline layer.
     */
    public ActiveLayerBadge badgeForOfflineCopy(final String token) {
        // Always built as selected; the toggle shows the copy through showOfflineContentLayer or
        // removes it through removeOfflineContentLayer.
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
        // True when either a standalone copy exists or the online layer draws the same tiles;
        // showOfflineContentLayer skips the copy in the second case.
        return hasOfflineContentLayer(token) || isLayerEnabledOnline(token);
    }

    /**
     * Whether the token names a known online layer or a custom raster.
     */
    public boolean canShowDownloadedContent(String token) {
        // True for the nine built-in cache names and for stored custom raster ids; anything else
        // cannot be shown.
        if (token == null) return false;
        return stringToLayerId(token) != null || findCustomRasterById(token) != null;
    }

    /** Badge per layer. An OnlineLayerId without a branch here logs a diagnostic. */
    private ActiveLayerBadge badgeForLayerId(final OnlineLayerId id, boolean pro, boolean entGates) {
        // Layers that get a badge even while switched off.
        final boolean listWhenOff = entGates || isPinnedLayerId(id);
        // The badge key is "online:" plus the enum name, the same form as BADGE_ID_APPS_PT.
        final String key = "online:" + id.name();
        switch (id) {
            case ESRI_SATELLITE:
            case US_TOPO:
            case SWEDEN_LANTMATERIET:
            case AUSTRALIA_GEOSCIENCE:
            case NORWAY_KARTVERKET:
            case CZECH_ZM50:
            case FRANCE_IGN:
                // Switching a base map badge off clears the base map only if this badge's id is
                // the selected one, so a stale badge cannot remove a newer choice.
                boolean rasterOn = activeRasterLayer == id;
                if (!rasterOn && !listWhenOff) return null;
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
                // Precipitation, wind and temperature each get their own icon value: 4, 5 and 6.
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
        // Example: an id named WEATHER_WIND would read "Weather wind": lower-cased, underscores
        // turned into spaces, first letter capitalised.
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * Registry catch-all: any BitmapTileLayer on the map that no field above claims gets a
     * generic entry plus an error log. The MapLayerManager base satellite is claimed too.
     */
    private void appendUnregisteredLayerBadges(List<ActiveLayerBadge> out) {
        // Claims are compared by reference, so each field's own layer object is matched, not an
        // equal one.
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
            claimLayer(claimed, mapLayerManager.getSatelliteLayer());
        }
        Layers layers = vtmMap.layers();
        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.get(i);
            if (!(l instanceof BitmapTileLayer) || claimed.contains(l)) continue;
            Log.e("OnlineLayerManager", "Active-layers registry: unregistered BitmapTileLayer on the map ("
                    + l.getClass().getName() + ") — give it a badge mapping in"
                    + " collectLayerBadges/badgeForLayerId (or claim it here if it is"
                    + " base-map content) so riders see a labeled, toggleable entry"
                    + " instead of this generic one");
            // identityHashCode keeps the key stable for that layer object while it stays on the
            // map, so the strip can tell two unclaimed layers apart.
            out.add(new ActiveLayerBadge("unregistered:" + System.identityHashCode(l),
                    context.getString(R.string.active_layers_unregistered),
                    l.getClass().getSimpleName(), 16, null, true, false,
                    0));
        }
    }

    private static void claimLayer(Set<Layer> claimed, Layer layer) {
        if (layer != null) claimed.add(layer);
    }

    public void setListener(OnlineLayerListener listener) {
        this.listener = listener;
    }

    /**
     * Immutable description of a user tile source. url is the base; tilePath is the XYZ path, or
     * for WMS the whole query template with {BBOX}. The id is both the map key and the cache name.
     */
    public static class CustomRasterEntry {
        public final String id;
        public final String name;
        public final String url;
        public final String tilePath;
        public final String keyName;
        public final String apiKey;
        public final boolean isWms;    // true = WMS, false = XYZ
        public final String wmsLayer;  // layer name for WMS sources
        public final String wmsVersion;// defaults to 1.1.1
        public final String authUser;
        public final String authPass;

        public CustomRasterEntry(String id, String name, String url, String tilePath,
                                 String keyName, String apiKey, boolean isWms) {
            this(id, name, url, tilePath, keyName, apiKey, isWms, null, "1.1.1");
        }

        public CustomRasterEntry(String id, String name, String url, String tilePath,
                                 String keyName, String apiKey, boolean isWms, String wmsLayer,
                                 String wmsVersion) {
            this(id, name, url, tilePath, keyName, apiKey, isWms, wmsLayer, wmsVersion,
                    null, null);
        }

        public CustomRasterEntry(String id, String name, String url, String tilePath,
                                 String keyName, String apiKey, boolean isWms, String wmsLayer,
                                 String wmsVersion, String authUser, String authPass) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.tilePath = tilePath;
            this.keyName = keyName;
            this.apiKey = apiKey;
            this.isWms = isWms;
            this.wmsLayer = wmsLayer;
            // A null or empty version becomes "1.1.1", so wmsVersion is never blank.
            this.wmsVersion = wmsVersion == null || wmsVersion.isEmpty() ? "1.1.1" : wmsVersion;
            this.authUser = authUser;
            this.authPass = authPass;
        }

        /**
         * Both name and value must be non-empty; a key name alone is not sent.
         */
        boolean hasApiKey() {
            return keyName != null && !keyName.isEmpty()
                    && apiKey != null && !apiKey.isEmpty();
        }

        /** True when this entry carries a user name and password. */
        public boolean hasAuth() {
            return authUser != null && !authUser.isEmpty()
                    && authPass != null && !authPass.isEmpty();
        }

        /**
         * Optional fields are written only when set, and isWms only when true; fromJson reads the
         * same keys with matching defaults.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("url", url);
            o.put("tilePath", tilePath);
            if (keyName != null) o.put("keyName", keyName);
            if (apiKey != null) o.put("apiKey", apiKey);
            if (isWms) o.put("isWms", true);
            if (wmsLayer != null) o.put("wmsLayer", wmsLayer);
            o.put("wmsVersion", wmsVersion);
            if (authUser != null) o.put("authUser", authUser);
            if (authPass != null) o.put("authPass", authPass);
            return o;
        }

        /**
         * id, name, url and tilePath are required, and a missing one throws JSONException.
         * Optional fields come back null when absent, and wmsVersion comes back as "1.1.1".
         */
        static CustomRasterEntry fromJson(JSONObject o) throws JSONException {
            return new CustomRasterEntry(
                    o.getString("id"),
                    o.getString("name"),
                    o.getString("url"),
                    o.getString("tilePath"),
                    o.optString("keyName", null),
                    o.optString("apiKey", null),
                    o.optBoolean("isWms", false),
                    o.optString("wmsLayer", null),
                    o.optString("wmsVersion", "1.1.1"),
                    o.optString("authUser", null),
                    o.optString("authPass", null));
        }
    }

    /**
     * Detaches layers without clearing the enabled flags or saving, so the persisted state is left
     * for the next restoreState. The change callback is removed by the same Runnable object the
     * constructor registered.
     */
    public void onDestroy() {
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        if (mapLayerManager != null) {
            mapLayerManager.removeChangeCallback(onMapLayersRebuilt);
        }
        if (rasterLayer != null) {
            detachAndRemove(rasterLayer);
            rasterLayer = null;
        }
        for (BitmapTileLayer l : customRasterLayers.values()) {
            detachAndRemove(l);
        }
        customRasterLayers.clear();
        if (hillshadingLayer != null) {
            detachAndRemove(hillshadingLayer);
            hillshadingLayer = null;
        }
        if (gpsTracesLayer != null) {
            detachAndRemove(gpsTracesLayer);
            gpsTracesLayer = null;
        }
        communityWaysHandler.removeCallbacks(communityWaysRestyle);
        if (communityWaysLayer != null) {
            communityWaysLayer.detach();
            communityWaysLayer = null;
        }
        if (weatherPrecipLayer != null) {
            detachAndRemove(weatherPrecipLayer);
            weatherPrecipLayer = null;
        }
        if (weatherWindLayer != null) {
            detachAndRemove(weatherWindLayer);
            weatherWindLayer = null;
        }
        if (weatherTempLayer != null) {
            detachAndRemove(weatherTempLayer);
            weatherTempLayer = null;
        }
        if (activeFiresLayer != null) {
            detachAndRemove(activeFiresLayer);
            activeFiresLayer = null;
        }
        if (fireDangerLayer != null) {
            detachAndRemove(fireDangerLayer);
            fireDangerLayer = null;
        }
        if (buildingsAutoDisabled) {
            autoDismissBuildings(false);
        }
    }

    /** WMS custom layer: resolves {BBOX} per tile. */
    private static class WmsTileUrlFormatter implements UrlTileSource.TileUrlFormatter {
        /**
         * Resolves {BBOX} per tile from the tile's x, y and zoom; the axis choices are fixed when
         * the formatter is built.
         */
        private final String template;
        private final boolean useLatLon;
        private final boolean flipAxes;

        /**
         * A null version makes isWms130 fall back to the template's own VERSION parameter.
         */
        WmsTileUrlFormatter(String template) {
            this(template, null);
        }

        WmsTileUrlFormatter(String template, String wmsVersion) {
            this.template = template;
            // 1.1.1 only picks bbox axis order via the CRS name (EPSG:4326 =
            // lon/lat); 1.3.0 obeys the service's advertised axis order, which
            // for EPSG:4326 is lat,lon.
            String asciiUrl = template.toUpperCase(Locale.US);
            // Example: a template with SRS=EPSG:3857 gets metre BBOXes. CRS=EPSG:4326 with version
            // 1.3.0 gets lat,lon degrees, and SRS=EPSG:4326 with 1.1.1 gets lon,lat degrees.
            useLatLon = asciiUrl.contains("EPSG:4326") || asciiUrl.contains("EPSG%3A4326");
            flipAxes = useLatLon && isWms130(wmsVersion, template);
        }

        @Override
        public String formatTilePath(UrlTileSource tileSource, Tile tile) {
            // Only the {BBOX} placeholder changes per tile; the rest of the template is sent as it
            // was given.
            return template.replace("{BBOX}",
                    formatBBox(tile.tileX, tile.tileY, tile.zoomLevel, useLatLon, flipAxes));
        }
    }
}
