package com.renvaren.dmdplayground.map;
import android.os.Handler;
import android.os.Looper;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

// Builds the tile sources for each online map layer and tests tile and WMS endpoints and capabilities.
public class OnlineLayerManager {

    private TileCacheManager tileCacheManager;

    private String appsNoRideCql = "";

    private final TileFailureBackoff weatherTileBackoff = new TileFailureBackoff();

    private OkHttpClient.Builder defaultHttpBuilder;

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

    /**
     * Returns null for any layer without a case here, so callers must handle a null source. Each
     * cache path format matches the order of the placeholders in that layer's tilePath.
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
                                buildHttpClientBuilder("us_topo", false, TileCacheManager.TilePathFormat.ZYX)))
                        .build();
            case ESRI_SATELLITE:
                return BitmapTileSource.builder()
                        .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(2)
                        .zoomMax(19)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("esri_satellite", false, TileCacheManager.TilePathFormat.ZYX)
                                        .addInterceptor(createSupersampleInterceptor(8, 19, TileCacheManager.TilePathFormat.ZYX))))
                        .build();
            case SWEDEN_LANTMATERIET:
                OkHttpClient.Builder swedenHttp = buildHttpClientBuilder("sweden_lantmateriet", false, TileCacheManager.TilePathFormat.ZXY);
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
                                buildHttpClientBuilder("australia_geoscience", false, TileCacheManager.TilePathFormat.ZYX)))
                        .build();
            case NORWAY_KARTVERKET:
                return BitmapTileSource.builder()
                        .url("https://cache.kartverket.no/v1/wmts/1.0.0/toporaster/default/webmercator")
                        .tilePath("/{Z}/{Y}/{X}.png")
                        .zoomMin(2)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("norway_kartverket", false, TileCacheManager.TilePathFormat.ZYX)))
                        .build();
            case CZECH_ZM50:
                return BitmapTileSource.builder()
                        .url("https://ags.cuzk.cz/arcgis1/rest/services/ZTM_WM/MapServer/tile")
                        .tilePath("/{Z}/{Y}/{X}")
                        .zoomMin(6)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("czech_zm50", false, TileCacheManager.TilePathFormat.ZYX)))
                        .build();
            case FRANCE_IGN:
                return BitmapTileSource.builder()
                        .url("https://data.geopf.fr/wmts")
                        .tilePath("?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2&STYLE=normal&FORMAT=image/png&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}")
                        .zoomMin(2)
                        .zoomMax(18)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder("france_ign", false, TileCacheManager.TilePathFormat.ZXY)))
                        .build();
            case HILLSHADING:
                // OkHttp runs application interceptors in the order they are added. The User-Agent
                // header and the over-zoom rewrite therefore happen before the caching interceptor
                // sees the request.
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
                                TileCacheManager.TilePathFormat.ZXY));
                // Without a cache manager, hillshading tiles are fetched with no caching
                // interceptor at all.
                if (tileCacheManager != null) {
                    http.addInterceptor(tileCacheManager.createCachingInterceptor("hillshading",
                            TileCacheManager.TilePathFormat.ZXY));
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
                                buildHttpClientBuilder("gps_traces", false, TileCacheManager.TilePathFormat.ZXY)))
                        .build();
            case WEATHER_PRECIPITATION:
                // The backoff interceptor is added before the enhance interceptor, so it runs
                // first on each request.
                OkHttpClient.Builder precipHttp = buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.ZXY)
                        .addInterceptor(weatherTileBackoff.interceptor())
                        .addInterceptor(createPrecipEnhanceInterceptor());
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=precipitation_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(precipHttp))
                        .build();
            // All three weather layers share the single weatherTileBackoff instance, so its state
            // covers all three layers together.
            case WEATHER_WIND:
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=wind_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.ZXY)
                                        .addInterceptor(weatherTileBackoff.interceptor())))
                        .build();
            case WEATHER_TEMPERATURE:
                return BitmapTileSource.builder()
                        .url("https://weather.example/api/weather-tile.php")
                        .tilePath("?layer=temp_new&z={Z}&x={X}&y={Y}")
                        .zoomMin(2)
                        .zoomMax(8)
                        .httpFactory(new OkHttpEngine.OkHttpFactory(
                                buildHttpClientBuilder(null, true, TileCacheManager.TilePathFormat.ZXY)
                                        .addInterceptor(weatherTileBackoff.interceptor())))
                        .build();
            case ACTIVE_FIRES:
                // The TIME value is fixed when the source is built. A source kept past UTC
                // midnight keeps asking for the previous day until it is rebuilt.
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
                // tilePath is empty because the formatter supplies the whole query, with {BBOX}
                // filled per tile.
                firesSource.setUrlFormatter(new WmsTileUrlFormatter(firesWmsBase));
                return firesSource;
            case FIRE_DANGER:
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
            // appsNoRideCql is read only here, so changing the filter takes effect only after the
            // source is rebuilt.
            case APPS_NORIDE_PT: {
                String cqlParam = "";
                try {
                    // URLEncoder uses form encoding, so spaces in the filter become '+'. If
                    // encoding throws, the request goes out with an empty CQL_FILTER.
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
     * A new SimpleDateFormat is made per call because instances are not thread-safe. Locale.US
     * keeps the digits ASCII, and UTC keeps the day independent of the device time zone.
     */
    private static String utcDateToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public interface TileTestCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Same as the full overload, with no basic-auth credentials.
     */
    public void testTileSource(String baseUrl, String tilePath,
                               String apiKeyParam, String apiKeyValue,
                               TileTestCallback callback) {
        testTileSource(baseUrl, tilePath, apiKeyParam, apiKeyValue, null, null, callback);
    }

    /**
     * Runs one request on a new thread and reports the result on the main thread.
     * defaultHttpBuilder must be set before this runs; otherwise the exception is reported through
     * onFailure.
     */
    public void testTileSource(String baseUrl, String tilePath,
                               String apiKeyParam, String apiKeyValue,
                               String username, String password,
                               TileTestCallback callback) {
        new Thread(() -> {
            try {
                String url;
                // WMS templates are recognised only by the {BBOX} placeholder. Anything else is
                // treated as an XYZ template.
                if (tilePath.contains("{BBOX}")) {
                    url = buildWmsTestUrl(baseUrl, tilePath);
                } else {
                    // Uses a fixed sample tile at zoom 5, where each axis has 2^5 = 32 tiles, so
                    // x=16 and y=11 are in range.
                    url = baseUrl + tilePath.replace("{Z}", "5").replace("{X}", "16").replace("{Y}", "11");
                }

                if (apiKeyParam != null && !apiKeyParam.isEmpty()
                        && apiKeyValue != null && !apiKeyValue.isEmpty()) {
                    // Uses '&' if the URL already has a query, otherwise '?'. The key name and
                    // value are appended without URL encoding.
                    url += (url.contains("?") ? "&" : "?") + apiKeyParam + "=" + apiKeyValue;
                }

                OkHttpClient client = defaultHttpBuilder.build();

                Request.Builder reqBuilder = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMDPlayGround/1.0");
                // A null header means no Authorization is sent.
                String auth = basicAuthHeader(username, password);
                if (auth != null) {
                    reqBuilder.header("Authorization", auth);
                }
                Request request = reqBuilder.build();

                Response response = client.newCall(request).execute();
                boolean ok = response.isSuccessful();
                int code = response.code();
                // A missing Content-Type becomes "", which fails the image check below.
                String contentType = response.header("Content-Type", "");
                // The status and header are copied out before closing, because the lambda runs
                // after the response is released.
                response.close();

                new Handler(Looper.getMainLooper()).post(() -> {
                    // Success needs both a 2xx status and an image content type. A 200 response
                    // carrying an error page or XML is reported as "not an image".
                    if (ok && contentType.contains("image")) {
                        callback.onSuccess();
                    } else if (ok) {
                        callback.onFailure("HTTP " + code + " (not an image)");
                    } else {
                        callback.onFailure("HTTP " + code);
                    }
                });
            } catch (Exception e) {
                // getMessage() may be null, so onFailure can receive null.
                new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }

    /**
     * Parsed result of a GetCapabilities response. The layer list is stored as passed in.
     */
    public static class WmsCapabilities {
        public final String version;
        public final List<WmsLayer> layers;
        public final String preferredFormat;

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

    /**
     * Same as the full overload, with no basic-auth credentials.
     */
    public void fetchWmsCapabilities(String baseUrl, WmsCapabilitiesCallback callback) {
        fetchWmsCapabilities(baseUrl, null, null, callback);
    }

    /**
     * Fetches and parses GetCapabilities on a new thread. Every outcome, including parse failures,
     * is posted to the main thread.
     */
    public void fetchWmsCapabilities(String baseUrl, String username, String password,
                                     WmsCapabilitiesCallback callback) {
        new Thread(() -> {
            try {
                String url = baseUrl;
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
                // The response is closed before returning so the connection is released on the
                // error path too.
                if (!response.isSuccessful()) {
                    int code = response.code();
                    response.close();
                    new Handler(Looper.getMainLooper()).post(
                            () -> callback.onFailure("HTTP " + code));
                    return;
                }

                // The body can be read only once. The whole document is held in memory before
                // parsing.
                String xml = response.body().string();
                response.close();

                WmsCapabilities caps = parseWmsCapabilities(xml);
                // A parse result of null and a result with zero layers are both reported as the
                // same failure.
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
     * Strips an XML namespace prefix up to the first colon, e.g. "wms:Layer" becomes "Layer". Tags
     * without a colon, and null, are returned unchanged.
     */
    private static String localName(String tag) {
        if (tag == null) return null;
        int colon = tag.indexOf(':');
        return colon < 0 ? tag : tag.substring(colon + 1);
    }

}
