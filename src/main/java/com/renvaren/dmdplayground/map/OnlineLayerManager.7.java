package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvaren.dmdplayground.map.community.CommunityWaysOptions;
import com.renvaren.dmdplayground.profile.ProfileManager;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.xmlpull.v1.XmlPullParser;

/**
 * <p>Manages online tile-based map layers:</p>
 * <ul>
 *   <li><b>Raster base maps</b> — toggleable topographic/satellite tiles</li>
 *   <li><b>Hillshading</b> — elevation shading overlay</li>
 *   <li><b>GPS Traces</b> — OSM GPS trace overlay</li>
 *   <li><b>Weather: Precipitation, Wind, Temperature</b> — independent weather overlays</li>
 *   <li><b>Community Ways, fire and Apps layers</b></li>
 *   <li><b>Custom rasters</b> — user-defined tile sources</li>
 * </ul>
 *
 * <p>The weather layers share a single opacity value.</p>
 *
 * <p>Per-layer native zoom limits are kept in
 * {@link #getNativeZoomRange(OnlineLayerId)}.</p>
 */
public class OnlineLayerManager {

    private static final String TAG = "OnlineLayerManager";

    public interface OnlineLayerListener {
        void onLayerStateChanged();
    }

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

    // -- Raster capability probe --------------------------------------------

    /** Metadata for a single map layer exposed by a WMS GetCapabilities response. */
    public static class WmsLayer {
        public final String name;
        public final String title;

        public WmsLayer(String name, String title) {
            this.name  = name;
            // A missing or empty title falls back to the layer name, so title is null only when
            // name is null.
            this.title = (title != null && !title.isEmpty()) ? title : name;
        }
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

    /** Callback receiving the result of a tile source test. */
    public interface TileTestCallback {
        void onSuccess();
        void onFailure(@NonNull String message);
    }

    /** One open &lt;Layer&gt; element while parsing WMS capabilities. */
    private static class WmsLayerFrame {
        String name, title;
        final int depth;
        WmsLayerFrame(int depth) { this.depth = depth; }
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
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            // Used when the root element carries no version attribute.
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
                            inOpenWmsGetMap = true;
                        } else if ("Layer".equals(local) && !inOpenWmsGetMap) {
                            frames.push(new WmsLayerFrame(p.getDepth()));
                        } else if (inOpenWmsGetMap && "Format".equals(local)) {
                            currentTag = "Format";
                        } else if (!inOpenWmsGetMap && !frames.isEmpty()
                                && ("Name".equals(local) || "Title".equals(local))) {
                            // Name and Title count only as direct children of the innermost open
                            // Layer, so a Title nested in Style or in a child Layer cannot
                            // overwrite the parent's. Example: Layer at depth 3 accepts Name at
                            // depth 4 only.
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
                            // Only the first non-empty text after a start tag is taken.
                            // Whitespace-only text leaves the tag armed until the next END_TAG
                            // clears it.
                            currentTag = null;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = null;
                        if ("GetMap".equals(local)) {
                            inOpenWmsGetMap = false;
                        } else if ("Layer".equals(local) && !inOpenWmsGetMap && !frames.isEmpty()) {
                            // Inner layers close first, so children are added before their parent.
                            // The resulting list is in post-order, not document order.
                            WmsLayerFrame frame = frames.pop();
                            // Layers without a Name are grouping nodes that cannot be requested by
                            // GetMap, so they are dropped. Their Title is lost with them.
                            if (frame.name != null && !frame.name.isEmpty())
                                layers.add(new WmsLayer(frame.name, frame.title));
                        }
                        break;
                }
                event = p.next();
            }
            // Preference order: PNG, then the first JPEG variant, then the first advertised
            // format, then "image/png" when none are listed. When any PNG variant is present, the
            // literal "image/png" is used, not the advertised string. Example:
            // ["image/gif","image/jpeg"] gives "image/jpeg".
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
        if (base.contains("?")) base = base.split("\\?")[0];
        String v   = (version == null || version.isEmpty()) ? "1.1.1" : version;
        // Only the prefix is checked, so any "1.3.x" string selects CRS. Every other version gets
        // SRS.
        String crs = v.startsWith("1.3") ? "CRS" : "SRS"; // 1.3.x uses CRS; 1.1.1 uses SRS
        // Tiles are requested as 256x256 in EPSG:3857. The {bbox} placeholder must be filled by
        // the tile source before the request is sent.
        return base + "?SERVICE=WMS&VERSION=" + v + "&REQUEST=GetMap"
                + "&LAYERS=" + layerName
                + "&STYLES=&" + crs + "=EPSG:3857&FORMAT=" + format
                + "&TRANSPARENT=true&WIDTH=256&HEIGHT=256&BBOX={bbox}";
    }

    /** Tests that a built-in raster layer's tile server responds; other layers are ignored. */
    public void testBuiltInRaster(@Nullable OnlineLayerId id, TileTestCallback callback) {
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
                // Sweden, Australia and Czech are probed with one fixed tile path instead of
                // placeholders. Each fixed zoom lies inside the range in getNativeZoomRange: 8
                // within 8–14, 5 within 2–12, 8 within 6–18.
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

    // -- State --------------------------------------------------------------

    private final Context context;
    private final SharedPreferences prefs;
    private OnlineLayerListener listener;

    private BitmapTileLayer rasterLayer;
    private BitmapTileLayer hillshadingLayer;
    private BitmapTileLayer gpsTracesLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;

    /** The currently active raster base layer (null = none active). */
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
    /** Opacity of the Apps no-ride layer. */
    private float appsNoRideAlpha = 0.5f;

    /** When true, {@link #saveState()} does nothing. */
    private boolean restoring = false;

    /** Layer opacities. */
    private float rasterAlpha = 1.0f;
    /**
     * Hillshading starts nearly transparent so it shades rather than hides the base map.
     */
    private float hillshadingAlpha = 0.10f;
    private float gpsTracesAlpha = 1.0f;
    /** Shared opacity for all three weather layers. */
    private float weatherAlpha = 1.0f;

    /** Opacity for the Community Ways layer (0.0 – 1.0). */
    private float communityWaysAlpha = 1.0f;

    /** Options for the Community Ways layer. */
    private CommunityWaysOptions communityWaysOptions = CommunityWaysOptions.DEFAULTS;

    private final List<CustomRasterEntry> customRasters = new ArrayList<>();

    /** Tile layers of the enabled custom rasters, keyed by entry id. */
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers =
            new LinkedHashMap<>();

    private boolean buildingsAutoDisabled = false;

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
        // A new list is built on each call, in the fixed order precipitation, wind, temperature.
        // Layers not yet created are skipped, so the list may be empty.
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
        // Returns false for non-weather ids rather than throwing.
        switch (id) {
            case WEATHER_PRECIPITATION: return weatherPrecipEnabled;
            case WEATHER_WIND: return weatherWindEnabled;
            case WEATHER_TEMPERATURE: return weatherTempEnabled;
            default: return false;
        }
    }

    /** Returns true if any of the three weather sub-layers is currently enabled. */
    public boolean hasAnyWeatherEnabled() {
        return weatherPrecipEnabled || weatherWindEnabled || weatherTempEnabled;
    }

    // -- Static helpers -----------------------------------------------------

    public static boolean isRasterLayerId(@NonNull OnlineLayerId id) {
        // Must list exactly the raster base map constants of OnlineLayerId; a new base map has to
        // be added here too.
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
        // Only built-in rasters, hillshading and GPS traces have string forms. Weather, fire,
        // community and Apps ids map to null. This switch and stringToLayerId must stay mirror
        // images.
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
                // Axis order differs per server. ArcGIS-style services use {Z}/{Y}/{X}, while
                // these tile servers use {Z}/{X}/{Y}. Copying a template between layers without
                // checking the order gives wrong tiles.
                return "https://free-maps.advhub.net/tileserver/karta/{Z}/{X}/{Y}.png";
            case AUSTRALIA_GEOSCIENCE:
                return "https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/tile/{Z}/{Y}/{X}";
            case NORWAY_KARTVERKET:
                return "https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator/{Z}/{Y}/{X}.png";
            case CZECH_ZM50:
                return "https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile/{Z}/{Y}/{X}";
            case FRANCE_IGN:
                // WMTS maps row to {Y} and column to {X} in the query string rather than in the
                // path.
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
        // A custom raster takes precedence. If its id no longer matches an entry, the built-in
        // active raster is used instead.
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
        // The URL and tile path are concatenated as-is, so exactly one of them should supply the
        // joining slash.
        String base = entry.url + entry.tilePath;
        if (!entry.hasApiKey()) return base;
        // The key is appended with '&' when the template already has a query. Example:
        // ".../{Z}/{X}/{Y}.png?style=a" becomes "...?style=a&key=K".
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
        // A new array is returned on each call, so callers may modify it. Index 0 is the minimum
        // zoom and index 1 the maximum.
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
        int[] range = getNativeZoomRange(id);
        // Example: HILLSHADING gives 10. Weather, fire and custom layers, which have no table
        // entry, get 19.
        return range != null ? range[1] : 19;
    }

    /**
     * Builds a plain {@link OkHttpClient} for raw tile downloads from the shared
     * tile client builder, with a DMD User-Agent interceptor and timeouts.
     */
    public OkHttpClient buildRawTileHttpClient(@Nullable OnlineLayerId id) {
        // header() replaces any User-Agent already set on the request. The call timeout caps the
        // whole call, including redirects, at 45 s even when each read stays under 15 s.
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
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /** Reads a profile-scoped value; on slot 0 falls back to the unscoped key. */
    private boolean readBool(String key, boolean def) {
        // Every key is scoped to the active profile. Only slot 0 falls back to the unscoped key;
        // other slots get the default.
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
        // While state is being restored, setters may call saveState. Writing then would persist a
        // mix of restored and default values.
        if (restoring) return;
        // Without a license only the Apps keys are written. All other stored keys keep their
        // previous values and are not reset.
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
        // LinkedHashMap iterates in insertion order, so the enabled custom rasters are saved in
        // the order they were enabled.
        for (String id : customRasterLayers.keySet()) {
            enabledJson.put(id);
        }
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
        // apply() writes asynchronously, so the listener may run before the values reach disk.
        notifyLayerStateChanged();
    }

    // -- Listener -----------------------------------------------------------

    private void notifyLayerStateChanged() {
        // The listener is read once into a local, so a concurrent change to the field between the
        // null check and the call cannot cause a null dereference.
        OnlineLayerListener l = listener;
        if (l != null) l.onLayerStateChanged();
    }

}
