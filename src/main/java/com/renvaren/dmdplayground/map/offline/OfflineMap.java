/*
 * Holds one offline map's catalog data: its id, country, location, URL, size, date, download and
 * update state flags, per-file checksums and retirement info. toJson and fromJson round-trip the
 * persisted fields. The transient flags (active, selected, fileMissing, swapPending) are never
 * written by toJson, so they reset to false after a reload. File and sidecar names are derived
 * from path and url rather than stored, so changing either changes every derived path.
 */
package com.renvaren.dmdplayground.map.offline;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMap {
    public String id;
    public String country;
    public String continent;
    public String path;
    public String date;
    public long size;
    public String url;
    public boolean load;
    public boolean downloading;
    public boolean updateAvailable;
    public boolean updating;
    // The .map file exists locally but its sidecar files (.poi, .geocode.db, .speedcameras.db) are missing.
    public boolean sidecarsMissing;
    /**
     * Checksums start as empty strings. setChecksums and fromJson turn null or absent values into
     * empty strings, so callers going through them can test isEmpty without a null check.
     */
    public String mapChecksum = "";
    public String poiChecksum = "";
    public String geocodeChecksum = "";
    public String speedcamerasChecksum = "";
    // The map is no longer published; "replacedBy" names its successor, if any.
    public boolean retired;
    public String replacedBy = "";

    // Transient fields, not serialized
    public transient boolean active;
    public transient boolean selected;

    /**
     * Used by fromJson, which then assigns every persisted field itself.
     */
    public OfflineMap() {
    }

    /**
     * Sets the five state flags to false explicitly. retired keeps its default false, and
     * replacedBy and the checksums keep their empty-string initializers.
     */
    public OfflineMap(String id, String country, String continent, String path, String date, long size, String url) {
        this.id = id;
        this.country = country;
        this.continent = continent;
        this.path = path;
        this.date = date;
        this.size = size;
        this.url = url;
        this.load = false;
        this.downloading = false;
        this.updateAvailable = false;
        this.updating = false;
        this.sidecarsMissing = false;
    }

    /**
     * True when either an update is available or sidecars are missing; retired, fileMissing and
     * swapPending do not count here.
     */
    public boolean needsAttention() {
        return updateAvailable || sidecarsMissing;
    }

    public final String getFileName() {
        if (url == null || url.isEmpty()) {
            return "";
        }
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash < 0 || lastSlash >= url.length() - 1) {
            return url;
        }
        return url.substring(lastSlash + 1);
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getContinent() {
        return continent;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getFullPath() {
        // Every sidecar path getter below derives from this value, so it depends on both path and
        // url being set.
        return MapNameUtils.joinPath(path, getFileName());
    }

    public String getMapChecksum() {
        return mapChecksum;
    }

    public String getPoiChecksum() {
        return poiChecksum;
    }

    public String getGeocodeChecksum() {
        return geocodeChecksum;
    }

    public String getSpeedcamerasChecksum() {
        return speedcamerasChecksum;
    }

    public String getReplacedBy() {
        // The field is public and could be assigned null directly, so this getter still normalises
        // it to an empty string.
        return replacedBy == null ? "" : replacedBy;
    }

    public boolean isRetired() {
        return retired;
    }

    public void setRetired(boolean retired) {
        this.retired = retired;
    }

    /** Shown in the map list: the map's file is gone from the folder. */
    public transient boolean fileMissing;
    /** Shown in the map list: a downloaded file waits to be swapped in. */
    public transient boolean swapPending;

    public boolean isFileMissing() { return fileMissing; }

    public void setFileMissing(boolean fileMissing) { this.fileMissing = fileMissing; }

    public boolean isSwapPending() { return swapPending; }

    public void setSwapPending(boolean swapPending) { this.swapPending = swapPending; }

    /** File names of the sidecars in the map folder, as MapCatalogEntry names them. */
    public String poiName() { return sidecarName(".poi"); }

    public String geocodeName() { return sidecarName(".geocode.db"); }

    public String speedCamerasName() { return sidecarName(".speedcameras.db"); }

    /**
     * Builds on resolvePath rather than the joinPath used by getFullPath. It strips ".map" only
     * when present: a base of "de.map" gives "de.poi", but "de.bin" gives "de.bin.poi".
     */
    private String sidecarName(String ext) {
        String b = MapNameUtils.resolvePath(path, getFileName());
        return (b.endsWith(".map") ? b.substring(0, b.length() - 4) : b) + ext;
    }

    /**
     * Same suffix swap as sidecarName, applied to getFullPath: a full path ending "europe/de.map"
     * becomes "europe/de.poi". The geocode and speed-camera getters below follow the same rule
     * with their own extensions.
     */
    public String getPoiPath() {
        String fullPath = getFullPath();
        if (fullPath.endsWith(".map")) {
            return fullPath.substring(0, fullPath.length() - 4) + ".poi";
        }
        return fullPath + ".poi";
    }

    public String getGeocodeDbPath() {
        String fullPath = getFullPath();
        if (fullPath.endsWith(".map")) {
            return fullPath.substring(0, fullPath.length() - 4) + ".geocode.db";
        }
        return fullPath + ".geocode.db";
    }

    public String getSpeedcamerasPath() {
        String fullPath = getFullPath();
        if (fullPath.endsWith(".map")) {
            return fullPath.substring(0, fullPath.length() - 4) + ".speedcameras.db";
        }
        return fullPath + ".speedcameras.db";
    }

    public boolean isLoad() {
        return load;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isSidecarsMissing() {
        return sidecarsMissing;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSelected() {
        return selected;
    }

    // Setters
    public void setId(String id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Each null argument is stored as an empty string, keeping the checksum fields non-null for
     * toJson and the getters.
     */
    public void setChecksums(String mapChecksum, String poiChecksum, String geocodeChecksum,
                             String speedcamerasChecksum) {
        this.mapChecksum = mapChecksum == null ? "" : mapChecksum;
        this.poiChecksum = poiChecksum == null ? "" : poiChecksum;
        this.geocodeChecksum = geocodeChecksum == null ? "" : geocodeChecksum;
        this.speedcamerasChecksum = speedcamerasChecksum == null ? "" : speedcamerasChecksum;
    }

    public void setReplacedBy(String replacedBy) {
        this.replacedBy = replacedBy == null ? "" : replacedBy;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setSidecarsMissing(boolean sidecarsMissing) {
        this.sidecarsMissing = sidecarsMissing;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // JSON serialization
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("country", country);
        json.put("continent", continent);
        json.put("path", path);
        json.put("date", date);
        json.put("size", size);
        json.put("url", url);
        json.put("load", load);
        json.put("downloading", downloading);
        json.put("updateAvailable", updateAvailable);
        json.put("updating", updating);
        json.put("sidecarsMissing", sidecarsMissing);
        json.put("mapChecksum", mapChecksum);
        json.put("poiChecksum", poiChecksum);
        json.put("geocodeChecksum", geocodeChecksum);
        json.put("speedcamerasChecksum", speedcamerasChecksum);
        json.put("retired", retired);
        json.put("replacedBy", replacedBy);
        return json;
    }

    /**
     * Each missing key falls back to a default (empty string, 0 or false), so a partial or older
     * record still loads. The transient flags stay false.
     */
    public static OfflineMap fromJson(JSONObject json) {
        OfflineMap mapItem = new OfflineMap();
        mapItem.id = json.optString("id", "");
        mapItem.country = json.optString("country", "");
        mapItem.continent = json.optString("continent", "");
        mapItem.path = json.optString("path", "");
        mapItem.date = json.optString("date", "");
        mapItem.size = json.optLong("size", 0);
        mapItem.url = json.optString("url", "");
        mapItem.load = json.optBoolean("load", false);
        mapItem.downloading = json.optBoolean("downloading", false);
        mapItem.updateAvailable = json.optBoolean("updateAvailable", false);
        mapItem.updating = json.optBoolean("updating", false);
        mapItem.sidecarsMissing = json.optBoolean("sidecarsMissing", false);
        mapItem.mapChecksum = json.optString("mapChecksum", "");
        mapItem.poiChecksum = json.optString("poiChecksum", "");
        mapItem.geocodeChecksum = json.optString("geocodeChecksum", "");
        mapItem.speedcamerasChecksum = json.optString("speedcamerasChecksum", "");
        mapItem.retired = json.optBoolean("retired", false);
        mapItem.replacedBy = json.optString("replacedBy", "");
        return mapItem;
    }

    /**
     * Format file size in human-readable format
     */
    public static String formatSize(long sizeBytes) {
        // Picks the largest unit the size reaches, with thresholds in powers of 1024: 1572864
        // bytes gives "1.5 MB", and 2048 gives "2 KB". String.format uses the default locale, so
        // the decimal separator can be a comma.
        if (sizeBytes >= 1024 * 1024 * 1024) {
            return String.format("%.2f GB", sizeBytes / (1024.0 * 1024 * 1024));
        } else if (sizeBytes >= 1024 * 1024) {
            return String.format("%.1f MB", sizeBytes / (1024.0 * 1024));
        } else {
            return String.format("%.0f KB", sizeBytes / 1024.0);
        }
    }
}
