package com.renvaren.dmdplayground.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Finds the catalog map files for a country and region, and picks among several
 * candidates the one whose Mapsforge header bounding box contains a position most
 * tightly. The headers are read with ranged requests.
 */
public abstract class MapAreaResolver {

    private static final String TAG = "MapAreaResolver";
    /**
     * The ranged request asks for bytes 0 to 119 inclusive. That is 120 bytes, enough for the
     * magic and all four bounds.
     */
    private static final int HEADER_PROBE_BYTES = 120;
    /**
     * The four int32 bounds occupy offsets 44 to 59, so a header shorter than 44 + 4 * 4 = 60
     * bytes cannot be parsed.
     */
    private static final int MIN_BOUNDS_BYTES = 60;
    /**
     * This is 20 ASCII characters, compared against bytes 0 to 19 of the header.
     */
    private static final String OFFLINE_MAP_HEADER = "mapsforge binary OSM";

    private static final int CONNECT_TIMEOUT_SECONDS = 8;
    private static final int READ_TIMEOUT_SECONDS = 8;

    /** Header bounds per map URL, so each file's header is fetched at most once per run. */
    public static final Map<String, double[]> boundsCache = new ConcurrentHashMap<>();
    /** Country slug to the slug the catalog uses for that country's file, where they differ. */
    public static final Map<String, String> slugAliases = new HashMap<>();
    /** Country slug to the name of the catalog folder holding that country's region files. */
    public static final Map<String, String> countryCodes = new HashMap<>();
    /** Explicit redirects, "country-slug|region-slug" to the catalog file's slug. */
    public static final Map<String, String> regionAliases = new HashMap<>();

    static {
        // USA: region files sit under the "us" folder
        countryCodes.put("united-states", "us");
        countryCodes.put("united-states-of-america", "us");

        slugAliases.put("united-kingdom", "great-britain");
        slugAliases.put("ireland", "ireland-and-northern-ireland");
        slugAliases.put("czechia", "czech-republic");
        slugAliases.put("north-macedonia", "macedonia");
        slugAliases.put("bosnia-and-herzegovina", "bosnia-herzegovina");
        slugAliases.put("turkiye", "turkey");
        // One file covers both islands
        slugAliases.put("guernsey", "guernsey-jersey");
        slugAliases.put("jersey", "guernsey-jersey");
        slugAliases.put("cote-d-ivoire", "ivory-coast");
        slugAliases.put("democratic-republic-of-the-congo", "congo-democratic-republic");
        slugAliases.put("republic-of-the-congo", "congo-brazzaville");
        // A plain "congo" is taken as the Republic of the Congo
        slugAliases.put("congo", "congo-brazzaville");
        slugAliases.put("eswatini", "swaziland");
        slugAliases.put("comoros", "comores");
        slugAliases.put("cabo-verde", "cape-verde");
        // Countries sharing one combined file
        slugAliases.put("senegal", "senegal-and-gambia");
        slugAliases.put("gambia", "senegal-and-gambia");
        slugAliases.put("the-gambia", "senegal-and-gambia");
        slugAliases.put("south-africa", "south-africa-and-lesotho");
        slugAliases.put("haiti", "haiti-and-domrep");
        slugAliases.put("dominican-republic", "haiti-and-domrep");
        slugAliases.put("israel", "israel-and-palestine");
        slugAliases.put("palestinian-territory", "israel-and-palestine");
        slugAliases.put("palestine", "israel-and-palestine");
        slugAliases.put("malaysia", "malaysia-singapore-brunei");
        slugAliases.put("singapore", "malaysia-singapore-brunei");
        slugAliases.put("brunei", "malaysia-singapore-brunei");
        for (String gulfState : new String[]{
                "saudi-arabia", "united-arab-emirates", "qatar", "bahrain", "kuwait", "oman"}) {
            slugAliases.put(gulfState, "gcc-states");
        }
        slugAliases.put("timor-leste", "east-timor");
        slugAliases.put("the-bahamas", "bahamas");
        slugAliases.put("french-polynesia", "polynesie-francaise");
        slugAliases.put("wallis-and-futuna", "wallis-et-futuna");
        slugAliases.put("federated-states-of-micronesia", "micronesia");

        // Regions that have a file of their own outside their country's file
        Map<String, String> redirects = regionAliases;
        redirects.put("united-kingdom|northern-ireland", "ireland-and-northern-ireland");
        redirects.put("spain|canary-islands", "canary-islands");
        redirects.put("portugal|azores", "azores");
    }

    /**
     * The country folder of a catalog entry, taken from its path: the
     * second-to-last segment for paths of three or more segments, the first
     * segment of a two-segment path unless it is a continent, else empty.
     */
    public static String regionOf(MapCatalogEntry entry) {
        // A null path becomes "". Splitting "" gives one empty part, so the result is "".
        String region = entry.getPath() != null ? entry.getPath() : "";
        String[] parts = region.split("/");
        // For example, "europe/germany/bayern.map" gives "germany", and "a/b/c/d.map" gives "c".
        if (parts.length >= 3) return parts[parts.length - 2];
        // "germany/x.map" gives "germany", but "europe/x.map" gives "" because the first segment
        // is a continent.
        if (parts.length == 2 && !isContinent(parts[0])) return parts[0];
        return "";
    }

    public static void collectByName(List<MapCatalogEntry> c, String wanted,
                                     List<MapCatalogEntry> out) {
        for (MapCatalogEntry entry : c) {
            if (entry != null && wanted.equals(entry.getCountry())) out.add(entry);
        }
    }

    /**
     * Catalog entries for a country and region, tried in this order:
     *
     * <ol>
     *   <li>an explicit country/region redirect,</li>
     *   <li>the country's own file(s) without a country folder,</li>
     *   <li>any entry named like the country,</li>
     *   <li>the entries in the country's folder, narrowed to the one named by
     *       the region (or by its leading part) when exactly one fits,</li>
     *   <li>files without a country folder whose name starts with the country slug.</li>
     * </ol>
     */
    public static List<MapCatalogEntry> findMatches(List<MapCatalogEntry> catalog,
                                                    String country2Slug, String region2Slug) {
        List<MapCatalogEntry> matches = new ArrayList<>();
        // A null region is allowed, since normalizeSlug turns it into "".
        if (catalog == null || country2Slug == null || country2Slug.trim().isEmpty()) return matches;

        String countrySlug = normalizeSlug(country2Slug);
        String regionSlug = normalizeSlug(region2Slug);

        // 1. explicit redirect
        String redirect = regionAliases.get(countrySlug + "|" + regionSlug);
        if (redirect != null) {
            collectByName(catalog, redirect, matches);
            // If the redirect target is not in the catalog, matches is still empty and the normal
            // steps run.
            if (!matches.isEmpty()) return matches;
        }

        // 2. whole-country file of this country
        String resolved = slugAliases.getOrDefault(countrySlug, countrySlug);
        for (MapCatalogEntry entry : catalog) {
            if (entry == null || !resolved.equals(entry.getCountry())) continue;
            if (regionOf(entry).isEmpty()) matches.add(entry);
        }
        if (matches.isEmpty()) {
            // 3. any entry with the country's name
            collectByName(catalog, resolved, matches);
        }
        if (matches.isEmpty()) {
            // 4. entries in the country's folder
            String country = countryCodes.getOrDefault(countrySlug, countrySlug);
            List<MapCatalogEntry> inCountry = new ArrayList<>();
            for (MapCatalogEntry entry : catalog) {
                if (entry != null && country.equals(regionOf(entry))) inCountry.add(entry);
            }
            if (!inCountry.isEmpty()) {
                if (!regionSlug.isEmpty()) {
                    // The region slug may start with the file's name ("name-more")
                    for (MapCatalogEntry entry : inCountry) {
                        String state = entry.getCountry() != null ? entry.getCountry() : "";
                        // For example, a file named "new-york" fits the region "new-york" and also
                        // "new-york-city". It does not fit "newyorkshire".
                        if (state.equals(regionSlug) || regionSlug.startsWith(state + "-")) {
                            matches.add(entry);
                        }
                    }
                    // Only a single fit narrows the list. With zero or several fits the whole
                    // folder is returned, and resolveAsync chooses among those files by header
                    // bounds.
                    if (matches.size() == 1) return matches;
                    matches.clear();
                }
                // A non-empty country folder always ends the search here, so step 5 is only
                // reached when the folder is empty.
                return inCountry;
            }
            // 5. files whose name starts with the country slug
            for (MapCatalogEntry entry : catalog) {
                String c = entry != null && entry.getCountry() != null ? entry.getCountry() : "";
                // For example, the slug "foo" picks "foo-north" but neither "foobar" nor "foo"
                // itself. Only files without a country folder count.
                if (c.startsWith(resolved + "-") && regionOf(entry).isEmpty()) matches.add(entry);
            }
        }
        return matches;
    }

    public static volatile OkHttpClient httpClient;

    public static OkHttpClient getHttpClient() {
        // The field is volatile, so other threads see the client fully built. The second check
        // inside the lock stops two threads from both building it.
        if (httpClient == null) {
            synchronized (MapAreaResolver.class) {
                if (httpClient == null) {
                    // Own client derived from the shared one, with 8 s timeouts
                    httpClient = HttpClientHolder.getClient().newBuilder()
                            .authenticator(Authenticator.NONE)
                            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /** Reads the start of a map file with a ranged request and parses its bounds; null on failure. */
    public static double[] readBoundsFromHeader(String mapUrl) {
        if (mapUrl == null || mapUrl.isEmpty()) return null;
        // The URL passes through MapUrlTokens.appendToken before the request. The cache key is the
        // URL without it.
        Request req = new Request.Builder()
                .url(MapUrlTokens.appendToken(mapUrl))
                .header("Range", "bytes=0-" + (HEADER_PROBE_BYTES - 1))
                .build();
        try (Response response = getHttpClient().newCall(req).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            byte[] buf = new byte[HEADER_PROBE_BYTES];
            InputStream in = body.byteStream();
            int read = 0;
            // A single read may return fewer bytes than asked. The loop stops at 120 bytes or at
            // end of stream, so it reads no further even if the whole file is sent.
            while (read < buf.length) {
                int n = in.read(buf, read, buf.length - read);
                if (n < 0) break;
                read += n;
            }
            // A short read leaves zeros after the data. Anything under 60 bytes is rejected
            // instead of being parsed into bogus bounds.
            return read >= MIN_BOUNDS_BYTES ? parseHeaderBounds(buf) : null;
        } catch (Exception e) {
            // Network, HTTP and parse exceptions all end up here, logged at debug level and
            // returned as null.
            Log.d(TAG, "header read failed for " + mapUrl + ": " + e.getMessage());
            return null;
        }
    }

    public static double[] cachedBounds(String url) {
        if (url == null || url.isEmpty()) return null;
        double[] bounds = boundsCache.get(url);
        if (bounds == null) {
            bounds = readBoundsFromHeader(url);
            // Failures are not cached, so a later call for the same URL tries the header again.
            if (bounds != null) boundsCache.put(url, bounds);
        }
        return bounds;
    }

    public interface AreaCallback {
        /** Delivered on the main thread; {@code null} when no candidate was chosen. */
        void onResolved(MapCatalogEntry chosen);
    }

    /**
     * Picks, among the candidates, the one whose header bounding box contains
     * the position with the smallest area. A single candidate is delivered as
     * is; several are probed on a worker thread. Delivers {@code null} for an
     * empty list, for more than 16 candidates, or when no box contains the
     * position.
     */
    public static void resolveAsync(List<MapCatalogEntry> candidates, double lat, double lon,
                                    AreaCallback cb) {
        // This caps one resolution at 16 header requests. The callback is posted even for
        // immediate answers, so it never runs inside this call.
        if (candidates == null || candidates.isEmpty() || candidates.size() > 16) {
            ExecutorHolder.mainHandler.post(() -> cb.onResolved(null));
            return;
        }
        if (candidates.size() == 1) {
            // A single candidate is returned without probing, even if the position lies outside
            // its box.
            MapCatalogEntry single = candidates.get(0);
            ExecutorHolder.mainHandler.post(() -> cb.onResolved(single));
            return;
        }
        // The worker uses this copy, so later changes to the caller's list don't affect it.
        List<MapCatalogEntry> snapshot = new ArrayList<>(candidates);
        ExecutorHolder.executor.execute(() -> {
            List<double[]> boxes = new ArrayList<>();
            // Null bounds stay in the list to keep indices aligned with snapshot. containsPoint
            // rejects them.
            for (MapCatalogEntry entry : snapshot) boxes.add(cachedBounds(entry.getMapUrl()));
            int best = findSmallestContaining(boxes, lat, lon);
            MapCatalogEntry chosen = best >= 0 ? snapshot.get(best) : null;
            ExecutorHolder.mainHandler.post(() -> cb.onResolved(chosen));
        });
    }

    /** Worker thread for header reads and the main-thread handler for results. */
    public abstract static class ExecutorHolder {
        /**
         * A single thread runs resolutions one at a time in the order submitted.
         */
        public static final ExecutorService executor = Executors.newSingleThreadExecutor();
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    }

    // --- pure helpers ----------------------------------------

    public static String normalizeSlug(String value) {
        if (value == null) return "";
        // Strip accents, lower-case, and join runs of other characters with single dashes
        String n = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        // For example, "Côte d'Ivoire" becomes "cote d'ivoire" and then "cote-d-ivoire". Leading
        // and trailing dashes are dropped.
        return n.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    private static final String[] CONTINENTS = {
            "europe", "asia", "africa", "north-america", "south-america",
            "central-america", "australia-oceania"};

    public static boolean isContinent(String s) {
        for (String c : CONTINENTS) if (c.equals(s)) return true;
        return false;
    }

    public static boolean containsPoint(double[] bounds, double lat, double lon) {
        // The order is [minLat, minLon, maxLat, maxLon] as parseHeaderBounds returns it. Points on
        // an edge count as inside.
        return bounds != null && lat >= bounds[0] && lat <= bounds[2]
                && lon >= bounds[1] && lon <= bounds[3];
    }

    /**
     * Index of the candidate whose bounding box contains the position with the
     * smallest area; {@code -1} when no bounding box matches.
     */
    public static int findSmallestContaining(List<double[]> bounds, double lat, double lon) {
        int best = -1;
        double bestArea = Double.MAX_VALUE;
        for (int i = 0; i < bounds.size(); i++) {
            double[] b = bounds.get(i);
            if (!containsPoint(b, lat, lon)) continue;
            // The area is in square degrees without latitude correction. For example, a box
            // spanning 2° of latitude by 3° of longitude has area 6.
            double area = (b[2] - b[0]) * (b[3] - b[1]);
            // The comparison is strict, so on a tie the earlier candidate wins.
            if (area < bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    /**
     * Mapsforge header layout: magic[20], header_size uint32 at 20,
     * version uint32 at 24, file_size uint64 at 28, then minLat/minLon/maxLat/
     * maxLon as int32 at 44 (degree * 1e6). Returns null unless the magic matches.
     */
    public static double[] parseHeaderBounds(byte[] header) {
        if (header == null || header.length < MIN_BOUNDS_BYTES) return null;
        String magic = new String(header, 0, OFFLINE_MAP_HEADER.length(), StandardCharsets.US_ASCII);
        if (!OFFLINE_MAP_HEADER.equals(magic)) return null;
        double[] bounds = new double[4];
        for (int i = 0; i < 4; i++) {
            // The offsets read are 44, 48, 52 and 56.
            int offset = 44 + i * 4;
            // The value is big-endian and signed, so southern and western coordinates come out
            // negative. For example, a raw value of -122419415 gives -122.419415.
            int raw = ((header[offset] & 0xff) << 24)
                    | ((header[offset + 1] & 0xff) << 16)
                    | ((header[offset + 2] & 0xff) << 8)
                    | (header[offset + 3] & 0xff);
            bounds[i] = raw / 1e6;
        }
        return bounds;
    }

}
