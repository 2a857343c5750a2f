package com.renvaren.dmdplayground.map;

import android.os.Handler;
import android.os.Looper;
import com.renvaren.dmdplayground.map.community.CommunityWaysLayer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.Tile;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.tiling.source.UrlTileSource;

/**
 * Online tile layers: curated tile rasters, the user's custom
 * layers, hillshading and weather/fire overlays, plus gating, auto-refresh,
 * WMS capabilities and the custom-layer entries.
 */
public class OnlineLayerManager {

    @FunctionalInterface
    public interface LicenseGate {
        boolean isLicensed();
    }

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

    public interface OnlineLayerListener {
        void onLayerStateChanged();
    }

    public interface CustomLayersChangedListener {
        void onCustomLayersChanged();
    }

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
            // Null or empty falls back to "1.1.1", so wmsVersion is never null or empty.
            this.wmsVersion = wmsVersion == null || wmsVersion.isEmpty() ? "1.1.1" : wmsVersion;
            this.authUser = authUser;
            this.authPass = authPass;
        }

        boolean hasApiKey() {
            // A key is applied only when both the parameter name and the value are non-empty.
            return keyName != null && !keyName.isEmpty()
                    && apiKey != null && !apiKey.isEmpty();
        }

        /** True when this entry carries a user name and password. */
        public boolean hasAuth() {
            return authUser != null && !authUser.isEmpty()
                    && authPass != null && !authPass.isEmpty();
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("url", url);
            o.put("tilePath", tilePath);
            // Optional fields are written only when non-null, so fromJson's null defaults bring
            // them back as null.
            if (keyName != null) o.put("keyName", keyName);
            if (apiKey != null) o.put("apiKey", apiKey);
            // isWms is written only when true; a missing field reads back as false.
            if (isWms) o.put("isWms", true);
            if (wmsLayer != null) o.put("wmsLayer", wmsLayer);
            // Always written, since the constructor never leaves it null.
            o.put("wmsVersion", wmsVersion);
            if (authUser != null) o.put("authUser", authUser);
            if (authPass != null) o.put("authPass", authPass);
            return o;
        }

        /**
         * id, name, url and tilePath are required: getString throws JSONException if any is
         * missing.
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

    /** Result of a tile test. */
    public interface TileTestCallback {
        void onSuccess();

        void onFailure(String error);
    }

    private final MapLayerManager mapLayerManager;

    private BitmapTileLayer rasterLayer;

    // Extra rasters for the custom (user-configured) layer ids, keyed by id.
    // LinkedHashMap keeps insertion order.
    private final LinkedHashMap<String, BitmapTileLayer> customRasterLayers = new LinkedHashMap<>();

    private BitmapTileLayer hillshadingLayer;
    private BitmapTileLayer gpsTracesLayer;
    private CommunityWaysLayer communityWaysLayer;
    private BitmapTileLayer weatherPrecipLayer;
    private BitmapTileLayer weatherWindLayer;
    private BitmapTileLayer weatherTempLayer;
    private BitmapTileLayer activeFiresLayer;
    private BitmapTileLayer fireDangerLayer;

    /**
     * Both handlers post to the main looper, so refresh runnables run on the UI thread.
     */
    private final Handler fireRefreshHandler = new Handler(Looper.getMainLooper());
    private final Handler weatherRefreshHandler = new Handler(Looper.getMainLooper());

    private boolean buildingsAutoDisabled = false;
    /**
     * Kept in a field because each evaluation of a method reference yields a new object; onDestroy
     * must pass this same instance to removeLayersRebuiltListener.
     */
    private final Runnable onMapLayersRebuilt = this::onMapLayersRebuilt;

    // Re-styles the community ways layer on the main thread.
    private final Handler communityWaysHandler = new Handler(Looper.getMainLooper());
    /**
     * Same reason: removeCallbacks only drops posts made with this exact Runnable instance.
     */
    private final Runnable communityWaysRestyle = this::restyleCommunityWays;

    public void onDestroy() {
        // Pending refreshes are cancelled before the layers are nulled, so no refresh runnable
        // runs against a destroyed layer.
        fireRefreshHandler.removeCallbacks(fireRefreshRunnable);
        weatherRefreshHandler.removeCallbacks(weatherRefreshRunnable);
        if (mapLayerManager != null) {
            mapLayerManager.removeLayersRebuiltListener(onMapLayersRebuilt);
        }
        if (rasterLayer != null) {
            detachAndRemove(rasterLayer);
            rasterLayer = null;
        }
        for (BitmapTileLayer l : customRasterLayers.values()) {
            detachAndRemove(l);
        }
        // Cleared after the loop, not inside it, so the map is not modified while its values are
        // being iterated.
        customRasterLayers.clear();
        if (hillshadingLayer != null) {
            detachAndRemove(hillshadingLayer);
            hillshadingLayer = null;
        }
        if (gpsTracesLayer != null) {
            detachAndRemove(gpsTracesLayer);
            gpsTracesLayer = null;
        }
        // Cancel the queued restyle before detaching, so it cannot run on a detached layer.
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
        // Buildings are restored only if this manager turned them off.
        if (buildingsAutoDisabled) {
            autoDismissBuildings(false);
        }
    }

    /** WMS custom layer: resolves {BBOX} per tile. */
    private static class WmsTileUrlFormatter implements UrlTileSource.TileUrlFormatter {
        private final String template;
        private final boolean useLatLon;
        private final boolean flipAxes;

        WmsTileUrlFormatter(String template) {
            // A null version is passed on, leaving the version decision to isWms130.
            this(template, null);
        }

        WmsTileUrlFormatter(String template, String wmsVersion) {
            this.template = template;
            // 1.1.1 only picks bbox axis order via the CRS name (EPSG:4326 =
            // lon/lat); 1.3.0 obeys the service's advertised axis order, which
            // for EPSG:4326 is lat,lon.
            String asciiUrl = template.toUpperCase(Locale.US);
            // Upper-casing with Locale.US keeps the match locale-independent, and the
            // percent-encoded form is checked too, so the CRS is found whether or not the
            // template's colon was URL-encoded.
            useLatLon = asciiUrl.contains("EPSG:4326") || asciiUrl.contains("EPSG%3A4326");
            // Axes are flipped only when the CRS is EPSG:4326 and isWms130 reports true for this
            // version and template; any other CRS keeps the default order.
            flipAxes = useLatLon && isWms130(wmsVersion, template);
        }

        @Override
        public String formatTilePath(UrlTileSource tileSource, Tile tile) {
            // The box is recomputed for every tile, and every {BBOX} occurrence in the template is
            // replaced.
            return template.replace("{BBOX}",
                    formatBBox(tile.tileX, tile.tileY, tile.zoomLevel, useLatLon, flipAxes));
        }
    }

    /** A WMS layer's name/title tagged with the nesting depth it was seen at. */
    private static class WmsLayerFrame {
        final int depth;
        String name;
        String title;

        WmsLayerFrame(int depth) {
            this.depth = depth;
        }
    }

    /** One <Layer> parsed from a WMS GetCapabilities document. */
    public static class WmsLayer {
        public final String name;
        public final String title;

        public WmsLayer(String name, String title) {
            this.name = name;
            // With no title, or an empty one, the name is shown instead.
            this.title = title != null && !title.isEmpty() ? title : name;
        }
    }

    /** Parsed WMS GetCapabilities result. */
    public static class WmsCapabilities {
        public final String version;              // WMS version
        public final List<WmsLayer> layers;
        public final String preferredFormat;      // preferred image format

        public WmsCapabilities(String version, List<WmsLayer> layers, String preferredFormat) {
            this.version = version;
            this.layers = layers;
            this.preferredFormat = preferredFormat;
        }
    }

    public interface WmsCapabilitiesCallback {
        void onSuccess(WmsCapabilities capabilities);

        void onFailure(String error);
    }

    /** A polygon ring with its fill color. */
    private static final class Fill {
        final double[] ring;
        final int color;

        Fill(double[] ring, int color) {
            this.ring = ring;
            this.color = color;
        }
    }
}
