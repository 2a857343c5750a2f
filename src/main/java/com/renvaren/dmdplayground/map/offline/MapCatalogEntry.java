/*
 * Holds one map entry parsed from the server catalog: identifiers, date and size, per-file
 * download info, a link to the matching local OfflineMap, and volatile download state. fromJson
 * builds an entry from a catalog object and fills url and size from the "files.map" block when the
 * top-level values are empty. The map, poi, geocode and speed-camera URL getters each check a base
 * prefix, then explicit file info, then a name built beside the top-level .map url. Change
 * detection compares this entry's date with the linked map's, so setLinkedMap must be called
 * first.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map entry from the server catalog.
 */
public class MapCatalogEntry {
    public static final String basePrefix = null;
    public String id;
    public String country;
    public String continent;
    public String path;
    public String date;
    public long fileSize;
    public String url;
    public MapFileInfo mapFile;
    public MapFileInfo poiFile;
    public MapFileInfo geocodeFile;
    public MapFileInfo speedCamerasFile;
    public String grid;
    public boolean bundled;
    public OfflineMap linkedMap;
    /**
     * These three fields are volatile, so writes from one thread are visible to readers on others;
     * copyFrom leaves them untouched.
     */
    public volatile boolean downloading;
    public volatile int progress;
    public volatile String sourceUrl;

    /**
     * Immutable file descriptor; parseFileInfo builds one only for a non-empty url, with size 0
     * and checksum "" when those keys are missing.
     */
    public static class MapFileInfo {
        public final String url;
        public final long size;
        public final String checksum;

        public MapFileInfo(String url, long size, String checksum) {
            this.url = url;
            this.size = size;
            this.checksum = checksum;
        }
    }

    public static MapCatalogEntry fromJson(JSONObject obj) {
        MapCatalogEntry e = new MapCatalogEntry();
        // Uses "id" as a string when present, else readId on "_id". Example:
        // {"_id":{"$oid":"abc"}} gives "abc".
        e.id = obj.optString("id", readId(obj, "_id"));
        e.country = obj.optString("country", "");
        e.continent = obj.optString("continent", "");
        e.path = obj.optString("path", "");
        e.date = obj.optString("date", "");
        // filesize is read as text and parsed, so "2048" and " 2048 " give 2048, while non-numeric
        // text gives 0.
        e.fileSize = parseSize(obj.optString("filesize", "0"));
        e.url = obj.optString("url", "");
        e.grid = obj.optString("grid", "");

        JSONObject files = obj.optJSONObject("files");
        if (files != null) {
            e.mapFile = parseFileInfo(files.optJSONObject("map"));
            e.poiFile = parseFileInfo(files.optJSONObject("poi"));
            // Catalog naming: geocode_db (with underscore), consistent with map/poi/speedcameras_db
            e.geocodeFile = parseFileInfo(files.optJSONObject("geocode_db"));
            e.speedCamerasFile = parseFileInfo(files.optJSONObject("speedcameras_db"));
            // Top-level values win; the map file fills in the url only when it is empty and the
            // size only when it is zero or negative.
            if (e.mapFile != null) {
                if (e.url == null || e.url.isEmpty()) e.url = e.mapFile.url;
                if (e.fileSize <= 0) e.fileSize = e.mapFile.size;
            }
        }

        return e;
    }

    public static MapFileInfo parseFileInfo(JSONObject fileObj) {
        if (fileObj == null) return null;
        String url = fileObj.optString("url", "");
        long size = fileObj.optLong("size", 0L);
        String checksum = fileObj.optString("checksum", "");
        if (url.isEmpty()) return null;
        return new MapFileInfo(url, size, checksum);
    }

    /**
     * raw must be non-null, since only NumberFormatException is caught; fromJson always passes an
     * optString result.
     */
    public static long parseSize(String raw) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Priority is id, then path, then url, then country, the same order as uniqueKey. Example:
     * empty id with path "de/x.map" gives "path:de/x.map"; null when all four are empty.
     */
    public String getKey() {
        if (id != null && !id.isEmpty()) return "id:" + id;
        if (path != null && !path.isEmpty()) return "path:" + path;
        if (url != null && !url.isEmpty()) return "url:" + url;
        if (country != null && !country.isEmpty()) return "country:" + country;
        return null;
    }

    public static String uniqueKey(String id, String path, String url, String country) {
        if (id != null && !id.isEmpty()) return "id:" + id;
        if (path != null && !path.isEmpty()) return "path:" + path;
        if (url != null && !url.isEmpty()) return "url:" + url;
        if (country != null && !country.isEmpty()) return "country:" + country;
        return null;
    }

    /**
     * Takes the last path segment of the map URL, so ".../de/berlin.map" gives "berlin.map"; a URL
     * ending in "/" or containing no slash is returned whole.
     */
    public final String fileName() {
        String mapUrl = getMapUrl();
        if (mapUrl == null || mapUrl.isEmpty()) return "";
        int slash = mapUrl.lastIndexOf('/');
        if (slash >= 0 && slash < mapUrl.length() - 1) {
            return mapUrl.substring(slash + 1);
        }
        return mapUrl;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isActive() {
        return linkedMap != null && !linkedMap.isDownloading();
    }

    public boolean isRetired() {
        return linkedMap != null && linkedMap.isDownloading();
    }

    public boolean isBundled() {
        return bundled;
    }

    /**
     * Also true when the linked map reports missing sidecars, even if the dates match.
     */
    public boolean needsUpdate() {
        if (hasChanged()) return true;
        return linkedMap != null && linkedMap.isSidecarsMissing();
    }

    /**
     * Copies only the download-related fields; country, continent, grid, linkedMap and the
     * download state stay as they are, and a null argument changes nothing.
     */
    public void copyFrom(MapCatalogEntry updated) {
        if (updated == null) return;
        this.id = updated.id;
        this.url = updated.url;
        this.fileSize = updated.fileSize;
        this.date = updated.date;
        this.path = updated.path;
        this.mapFile = updated.mapFile;
        this.poiFile = updated.poiFile;
        this.geocodeFile = updated.geocodeFile;
        this.speedCamerasFile = updated.speedCamerasFile;
        this.bundled = updated.bundled;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setLinkedMap(OfflineMap linkedMap) {
        this.linkedMap = linkedMap;
    }

    /**
     * False when unlinked or when either date is null; otherwise an exact string comparison, so
     * any textual difference, even in whitespace, counts as a change.
     */
    public boolean hasChanged() {
        if (linkedMap == null || linkedMap.getDate() == null || this.date == null) {
            return false;
        }
        return !this.date.equals(linkedMap.getDate());
    }

    public String getCountry() { return country; }
    public String getContinent() { return continent; }
    public String getPath() { return path; }
    public String getId() { return id; }
    public String getDate() { return date; }
    public String getUrl() { return url; }
    public long getFileSize() { return fileSize; }
    public String getSourceUrl() { return sourceUrl; }
    public int getProgress() { return progress; }

    /**
     * Example: "europe/germany/berlin.map" gives "germany", while "germany/berlin.map" has only
     * two parts and gives null. A leading slash adds an empty first part, so "/europe/x.map" gives
     * "europe".
     */
    public String getRegion() {
        if (path == null || path.isEmpty()) return null;
        String[] parts = path.split("/");
        if (parts.length >= 3) return parts[1];
        return null;
    }

    /**
     * Lowercases with the root locale and replaces only spaces, so "United Kingdom" becomes
     * "united_kingdom".
     */
    public final String countryKey() {
        if (country == null || country.isEmpty()) return "";
        return country.toLowerCase(java.util.Locale.ROOT).replace(" ", "_");
    }

    public static boolean hasBasePrefix() {
        return basePrefix != null && !basePrefix.isEmpty();
    }

    /**
     * Order: base prefix, then the map file's url, then the top-level url, which may be empty.
     */
    public String getMapUrl() {
        if (hasBasePrefix() && country != null && !country.isEmpty()) {
            return basePrefix + countryKey() + ".map";
        }
        if (mapFile != null && !mapFile.url.isEmpty()) return mapFile.url;
        return url;
    }

    public String getGeocodeUrl() {
        if (bundled) {
            return geocodeFile != null ? geocodeFile.url : "";
        }
        if (hasBasePrefix() && country != null && !country.isEmpty()) {
            return basePrefix + countryKey() + ".geocode.db";
        }
        if (geocodeFile != null && !geocodeFile.url.isEmpty()) return geocodeFile.url;
        if (url != null && url.endsWith(".map")) {
            String dir = url.substring(0, url.lastIndexOf('/') + 1);
            return dir + countryKey() + ".geocode.db";
        }
        return "";
    }

    /**
     * Unlike geocode, the derived poi URL swaps the ".map" suffix, so ".../berlin.map" gives
     * ".../berlin.poi"; a url without that suffix is returned as is, and null becomes "".
     */
    public String getPoiUrl() {
        if (bundled) {
            return poiFile != null ? poiFile.url : "";
        }
        if (hasBasePrefix() && country != null && !country.isEmpty()) {
            return basePrefix + countryKey() + ".poi";
        }
        if (poiFile != null && !poiFile.url.isEmpty()) return poiFile.url;
        if (url != null && url.endsWith(".map")) {
            return url.substring(0, url.length() - 4) + ".poi";
        }
        return url != null ? url : "";
    }

    /**
     * Bundled entries always get ""; otherwise the derivation matches geocode, with the country
     * key placed in the map url's directory.
     */
    public String getSpeedCamerasUrl() {
        if (bundled) return "";
        if (hasBasePrefix() && country != null && !country.isEmpty()) {
            return basePrefix + countryKey() + ".speedcameras.db";
        }
        if (speedCamerasFile != null && !speedCamerasFile.url.isEmpty()) return speedCamerasFile.url;
        if (url != null && url.endsWith(".map")) {
            String dir = url.substring(0, url.lastIndexOf('/') + 1);
            return dir + countryKey() + ".speedcameras.db";
        }
        return "";
    }

    /**
     * Delegates to MapNameUtils.resolvePath with the path and fileName(); the three name methods
     * below swap a trailing ".map" for their own suffix or append it.
     */
    public String getBaseName() {
        return MapNameUtils.resolvePath(path, fileName());
    }

    public String geocodeName() {
        String b = getBaseName();
        // Example: "berlin.map" becomes "berlin.geocode.db", and "berlin" also becomes
        // "berlin.geocode.db".
        if (b.endsWith(".map")) {
            return b.substring(0, b.length() - 4) + ".geocode.db";
        }
        return b + ".geocode.db";
    }

    public String speedCamerasName() {
        String b = getBaseName();
        if (b.endsWith(".map")) {
            return b.substring(0, b.length() - 4) + ".speedcameras.db";
        }
        return b + ".speedcameras.db";
    }

    public String poiName() {
        String b = getBaseName();
        if (b.endsWith(".map")) {
            return b.substring(0, b.length() - 4) + ".poi";
        }
        return b + ".poi";
    }

    /**
     * The checksum getters return "" when no file info was parsed.
     */
    public String getMapChecksum() {
        return mapFile != null ? mapFile.checksum : "";
    }

    public String getGeocodeChecksum() {
        return geocodeFile != null ? geocodeFile.checksum : "";
    }

    public String getPoiChecksum() {
        return poiFile != null ? poiFile.checksum : "";
    }

    public String getSpeedCamerasChecksum() {
        return speedCamerasFile != null ? speedCamerasFile.checksum : "";
    }

    public MapFileInfo getMapFile() { return mapFile; }
    public MapFileInfo getPoiFile() { return poiFile; }
    public MapFileInfo getGeocodeFile() { return geocodeFile; }
    public MapFileInfo getSpeedCamerasFile() { return speedCamerasFile; }
    public OfflineMap getLinkedMap() { return linkedMap; }

    /**
     * Read id from obj, handling BSON format {"$oid":"xxx"} or plain string.
     */
    public static String readId(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return "";
        }

        Object raw = obj.opt(key);
        if (raw == null) {
            return "";
        }

        if (raw instanceof String) {
            String value = ((String) raw).trim();
            // A string holding JSON object text is parsed for "$oid", so "{\"$oid\":\"abc\"}"
            // gives "abc"; unparseable text such as "{oops", or an object without "$oid", gives
            // back the trimmed string.
            if (value.startsWith("{")) {
                try {
                    JSONObject parsed = new JSONObject(value);
                    String oid = parsed.optString("$oid", "").trim();
                    if (!oid.isEmpty()) {
                        return oid;
                    }
                } catch (JSONException ignored) {
                    // Not valid JSON, keep original string.
                }
            }
            return value;
        }

        // A nested object without a non-empty "$oid" is returned as its JSON text.
        if (raw instanceof JSONObject) {
            String oid = ((JSONObject) raw).optString("$oid", "").trim();
            if (!oid.isEmpty()) {
                return oid;
            }
            return raw.toString();
        }

        // Numbers and other JSON values fall back to toString, so 42 gives "42".
        return raw.toString();
    }

}
