/*
 * Holds one downloaded map's metadata and status flags, and turns it to and from a JSONObject so
 * the list of entries can be stored and reloaded. Local file names are derived from the last
 * segment of the download URL, passed through MapFileNaming together with the path. The POI,
 * geocode and speed-camera names are then made from that map name by swapping a trailing .map for
 * a new suffix. The file-missing and file-damaged flags are never written by toJson, so they
 * always come back false after a reload.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载地图条目模型类
 */
public class DownloadedMapEntry {
    private String id;
    private String country;
    private String continent;
    private String path;
    private String date;
    private long size;
    private String url;
    private boolean load;
    private boolean downloading;
    private boolean updateAvailable;
    private boolean updating;
    /**
     * Read together with updateAvailable by needsRedownload, so setting either one marks the entry
     * for download again.
     */
    private boolean sidecarsMissing;

    // Checksum of each on-disk file.
    private String mapChecksum = "";
    private String poiChecksum = "";
    private String geocodeChecksum = "";
    private String speedcamerasChecksum = "";

    private boolean retired;
    /**
     * Starts as "", and both the getter and the setter turn null into "", so callers can compare
     * it without a null check.
     */
    private String replacedBy = "";

    // Runtime-only state; not written by toJson.
    private transient boolean fileMissing;
    private transient boolean fileDamaged;

    /**
     * Used by fromJson, which sets every stored field afterwards; when called directly, the String
     * fields other than the checksums and replacedBy stay null.
     */
    public DownloadedMapEntry() {
    }

    public DownloadedMapEntry(String id, String country, String continent, String path,
                              String date, long size, String url) {
        this.id = id;
        this.country = country;
        this.continent = continent;
        this.path = path;
        this.date = date;
        this.size = size;
        this.url = url;
        // These assignments only repeat the field defaults; the checksums, retired and replacedBy
        // keep their initial values.
        this.load = false;
        this.downloading = false;
        this.updateAvailable = false;
        this.updating = false;
        this.sidecarsMissing = false;
    }

    // Constructor without a path.
    public DownloadedMapEntry(String id, String country, String continent,
                              String date, long size, String url) {
        // Leaves path null, and getFileName then passes that null on to MapFileNaming.apply.
        this(id, country, continent, null, date, size, url);
    }

    /**
     * 转换为JSON对象
     */
    public JSONObject toJson() throws JSONException {
        // On org.json, putting a null value removes the key, so a null id or path is left out
        // rather than written as null. For example, an entry built without a path has no "path"
        // key, and fromJson later reads it back as "".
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
     * 从JSON对象创建实例
     */
    public static DownloadedMapEntry fromJson(JSONObject json) throws JSONException {
        // Every read uses an opt method with a default, so missing or mistyped keys give "", 0 or
        // false instead of throwing. Older stored entries without the checksum, retired or
        // replacedBy keys load as well.
        DownloadedMapEntry entry = new DownloadedMapEntry();
        entry.setId(json.optString("id", ""));
        entry.setCountry(json.optString("country", ""));
        entry.setContinent(json.optString("continent", ""));
        entry.setPath(json.optString("path", ""));
        entry.setDate(json.optString("date", ""));
        entry.setSize(json.optLong("size", 0));
        entry.setUrl(json.optString("url", ""));
        entry.setLoad(json.optBoolean("load", false));
        entry.setDownloading(json.optBoolean("downloading", false));
        entry.setUpdateAvailable(json.optBoolean("updateAvailable", false));
        entry.setUpdating(json.optBoolean("updating", false));
        entry.setSidecarsMissing(json.optBoolean("sidecarsMissing", false));
        entry.mapChecksum = json.optString("mapChecksum", "");
        entry.poiChecksum = json.optString("poiChecksum", "");
        entry.geocodeChecksum = json.optString("geocodeChecksum", "");
        entry.speedcamerasChecksum = json.optString("speedcamerasChecksum", "");
        entry.retired = json.optBoolean("retired", false);
        entry.replacedBy = json.optString("replacedBy", "");
        return entry;
    }

    /**
     * Local map file name, normalized by {@link MapFileNaming}.
     */
    public String getFileName() {
        // The file name depends only on the path and the url, so changing either one changes every
        // derived sidecar name.
        return MapFileNaming.apply(path, rawFileName());
    }

    /** The raw URL segment, before name normalization. */
    private String rawFileName() {
        // A null or empty url gives "", and the sidecar getters then return names that are just a
        // suffix, such as ".poi".
        if (url == null || url.isEmpty()) {
            return "";
        }
        int slashIndex = url.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex < url.length() - 1) {
            return url.substring(slashIndex + 1);
        }
        return url;
    }

    /**
     * 根据地图文件名生成对应的POI文件名
     * 规则：将地图文件名中的.map替换为.poi
     */
    public String getPoiFileName() {
        String fileName = getFileName();
        // The check is case-sensitive, so "germany.map" becomes "germany.poi", while "germany.MAP"
        // becomes "germany.MAP.poi".
        if (fileName.endsWith(".map")) {
            return fileName.substring(0, fileName.length() - 4) + ".poi";
        } else {
            return fileName + ".poi";
        }
    }

    /**
     * Country filename slug (lowercase, spaces as underscores), e.g. "New Zealand" →
     * "new_zealand".
     */
    private String getCountryBaseName() {
        // Locale.ROOT keeps the lowercasing the same on every device, since locale-specific rules
        // such as Turkish dotless i would otherwise change the slug.
        if (country == null || country.isEmpty()) {
            return "";
        }
        return country.toLowerCase(Locale.ROOT).replace(" ", "_");
    }

    /**
     * 根据地图文件名生成对应的Geocode文件名
     * 规则：将地图文件名中的 .map 替换为 .geocode.db
     */
    public String getGeocodeFileName() {
        String fileName = getFileName();
        // "france.map" becomes "france.geocode.db", and a name without .map just gets the suffix
        // added, as in "france.zip.geocode.db".
        if (fileName.endsWith(".map")) {
            return fileName.substring(0, fileName.length() - 4) + ".geocode.db";
        } else {
            return fileName + ".geocode.db";
        }
    }

    /**
     * 根据地图文件名生成对应的 Speed Cameras 文件名
     * 规则：将地图文件名中的 .map 替换为 .speedcameras.db
     */
    public String getSpeedcamerasFileName() {
        String fileName = getFileName();
        // Uses the same replace-or-append rule as the POI and geocode names, so all three sidecar
        // names stay in step with getFileName.
        if (fileName.endsWith(".map")) {
            return fileName.substring(0, fileName.length() - 4) + ".speedcameras.db";
        } else {
            return fileName + ".speedcameras.db";
        }
    }

    /**
     * 格式化文件大小显示
     */
    public static String formatFileSize(long size) {
        // Uses binary units, and each threshold is inclusive. For example, 1,572,864 bytes gives
        // "1.5 MB" and 300 bytes gives "0 KB". The 1024 * 1024 * 1024 product still fits in an
        // int. String.format uses the default locale, so the decimal separator can be a comma.
        if (size >= 1024 * 1024 * 1024) {
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        } else if (size >= 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.0f KB", size / 1024.0);
        }
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isSidecarsMissing() {
        return sidecarsMissing;
    }

    public void setSidecarsMissing(boolean sidecarsMissing) {
        this.sidecarsMissing = sidecarsMissing;
    }

    /** True when an update is available or sidecar files are missing. */
    public boolean needsRedownload() {
        // The retired, file-missing and file-damaged flags are not taken into account here.
        return updateAvailable || sidecarsMissing;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isRetired() {
        return retired;
    }

    public void setRetired(boolean retired) {
        this.retired = retired;
    }

    public String getReplacedBy() {
        // The null check is kept even though the setter and fromJson already keep this field
        // non-null.
        return replacedBy != null ? replacedBy : "";
    }

    public void setReplacedBy(String replacedBy) {
        this.replacedBy = replacedBy != null ? replacedBy : "";
    }

    public boolean isFileMissing() {
        return fileMissing;
    }

    public void setFileMissing(boolean fileMissing) {
        this.fileMissing = fileMissing;
    }

    public boolean isFileDamaged() {
        return fileDamaged;
    }

    public void setFileDamaged(boolean fileDamaged) {
        this.fileDamaged = fileDamaged;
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

    /** Records the checksum of each on-disk file; null is stored as "". */
    public void setChecksums(String mapChecksum, String poiChecksum,
                             String geocodeChecksum, String speedcamerasChecksum) {
        this.mapChecksum = mapChecksum != null ? mapChecksum : "";
        this.poiChecksum = poiChecksum != null ? poiChecksum : "";
        this.geocodeChecksum = geocodeChecksum != null ? geocodeChecksum : "";
        this.speedcamerasChecksum = speedcamerasChecksum != null ? speedcamerasChecksum : "";
    }
}
