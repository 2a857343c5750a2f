package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local model for a Hub GPX file item.
 * Parses API response fields and keeps normalized accessors.
 */
public class HubGpxFile {
    public enum ShareWindow { OPEN, PENDING, EXPIRED }
    private static final String HUB_BASE_URL = "https://hub.example";

    private String id;
    private String folderId;
    private String title;
    private String description;
    private boolean showOnMap;
    private String color;
    private boolean isPublic;
    private boolean isApproved;
    private double distanceKm;
    private int tracksCount;
    private int routesCount;
    private int waypointsCount;
    private String thumbnail;
    private double firstPointLat;
    private double firstPointLon;
    private String createdAt;
    private String updatedAt;
    private boolean isCommunity;
    private String signatureTrackId;
    private String tripId; // Non-null when this file came from a trip.
    private String ownerId;
    private String shareToken;
    private String ownerName;
    /**
     * This is the hub's own flag. isAvailableAt and shareWindowAt work only from the two gates and
     * never read it.
     */
    private boolean availableNow;
    private boolean isLockedShare;
    // Share gates in epoch seconds; 0 = no gate.
    private long availableFrom = 0L;
    private long accessExpires = 0L;
    // Raw `_modified` value; normalised to epoch seconds by the getter. 0 = unset.
    private long collectedModifiedSeconds = 0L;
    // Catalog metadata.
    private String warnings;
    private String tags;        // free text; "" = none
    private String continent;   // member of HubGpxOptionKeys.CONTINENT
    private String country;
    private String region;      // "" = none
    private List<String> vehicles;  // members of HubGpxOptionKeys.VEHICLE
    private String vehicleRidden;   // "" when not a known vehicle
    private String vehicleMax;      // "" = unset
    private List<String> bestTime;  // members of HubGpxOptionKeys.SEASON
    // Member of HubGpxOptionKeys.DIFFICULTY; "" when the file carries none.
    private String difficulty;
    // Off-road share of the file, 0-100; -1 = not set.
    public static final int OFF_ROAD_NOT_SET = -1;
    private int offRoadPercentage = OFF_ROAD_NOT_SET;
    private String youtube;
    private boolean allowDownload;
    private boolean allowIndex;   // 'Allow to be indexed'
    private String image1Url; // nullable
    private String image2Url; // nullable

    /**
     * Build model from API JSON object.
     *
     * @param obj source JSONObject
     * @return parsed model
     */
    public static HubGpxFile fromJson(JSONObject obj) {
        // obj must not be null: the direct optBoolean/optDouble calls below dereference it,
        // although the opt* helpers accept null.
        HubGpxFile file = new HubGpxFile();
        file.id = optStringOrEmpty(obj, "id");
        file.folderId = optStringOrNull(obj, "folder_id");
        file.title = optStringOrEmpty(obj, "title");
        file.description = optStringOrEmpty(obj, "description");
        file.showOnMap = obj.optBoolean("show_on_map", false);
        file.color = optStringOrEmpty(obj, "color");
        file.isPublic = obj.optBoolean("is_public", false);
        file.isApproved = obj.optBoolean("is_approved", false);
        // Missing numbers read as 0, so a file without first_point_lat/lon reports 0,0, which
        // looks the same as a real point at 0,0.
        file.distanceKm = obj.optDouble("distance_km", 0.0);
        file.tracksCount = obj.optInt("tracks_count", 0);
        file.routesCount = obj.optInt("routes_count", 0);
        file.waypointsCount = obj.optInt("waypoints_count", 0);
        file.thumbnail = optStringOrNull(obj, "thumbnail");
        file.firstPointLat = obj.optDouble("first_point_lat", 0.0);
        file.firstPointLon = obj.optDouble("first_point_lon", 0.0);
        file.createdAt = optStringOrNull(obj, "created_at");
        // created_at takes precedence; _created is read only when created_at is missing, null or
        // "".
        if (file.createdAt == null) {
            file.createdAt = optStringOrNull(obj, "_created");
        }
        file.updatedAt = optStringOrNull(obj, "updated_at");
        // updated_at takes precedence over _modified. A numeric _modified comes back as digits,
        // which computeUpdatedAtMillis accepts as a 10- or 13-digit epoch.
        if (file.updatedAt == null) {
            file.updatedAt = optStringOrNull(obj, "_modified");
        }
        file.isCommunity = obj.optBoolean("is_community", false);
        file.signatureTrackId = optStringOrNull(obj, "signature_track_id");
        file.tripId = optStringOrNull(obj, "trip_id");
        file.ownerId = optStringOrNull(obj, "owner_id");
        file.shareToken = optStringOrEmpty(obj, "share_token");
        file.ownerName = optStringOrEmpty(obj, "owner_name");
        file.availableNow = obj.optBoolean("available_now", false);
        // Either flag marks the file as locked, and canShareGpxFile then refuses sharing whatever
        // allow_download says.
        file.isLockedShare = obj.optBoolean("locked", false) || obj.optBoolean("shared", false);
        // Share gates; absent/0 → ungated.
        file.availableFrom = obj.optLong("available_from", 0L);
        file.accessExpires = obj.optLong("access_expires", 0L);
        // _modified is read a second time, here as a number. A date string in that field gives the
        // fallback 0 here but still feeds updatedAt above.
        file.collectedModifiedSeconds = obj.optLong("_modified", 0L);
        // Catalog metadata.
        file.warnings = optStringOrEmpty(obj, "warnings");
        file.tags = optStringOrEmpty(obj, "tags");
        file.continent = optStringOrEmpty(obj, "continent");
        file.country = optStringOrEmpty(obj, "country");
        String regionCanonical = HubGeo.regionValue(obj.opt("region"));
        // regionValue may return null; the field is never null after parsing.
        file.region = regionCanonical == null ? "" : regionCanonical;
        file.vehicles = readStringList(obj, "vehicles");
        // Ridden vehicle is kept only when it is a known vehicle, else cleared.
        file.vehicleRidden = HubVehicleCascade.index(optStringOrEmpty(obj, "vehicle_ridden")) >= 0
                ? optStringOrEmpty(obj, "vehicle_ridden") : "";
        // Present vehicle_max is normalised against ridden; absent falls back to the
        // largest of the vehicles list.
        if (obj.has("vehicle_max")) {
            // This needs the filtered vehicleRidden from above, so the ridden assignment must stay
            // before this one.
            file.vehicleMax = HubVehicleCascade.normalisedMax(file.vehicleRidden, optStringOrEmpty(obj, "vehicle_max"));
        } else {
            // Only valid because vehicles was already read at the top of the vehicle block.
            file.vehicleMax = HubVehicleCascade.largestOf(file.vehicles);
        }
        file.bestTime = readStringList(obj, "best_time");
        file.difficulty = optStringOrEmpty(obj, "difficulty");
        file.offRoadPercentage = parseOffRoadPercentage(obj);
        file.youtube = optStringOrEmpty(obj, "youtube");
        file.allowDownload = obj.optBoolean("allow_download", false);
        file.allowIndex = obj.optBoolean("allow_index", false);
        file.image1Url = optStringOrNull(obj, "image1_url");
        file.image2Url = optStringOrNull(obj, "image2_url");
        return file;
    }

    /** optString without the literal "null": nulls/missing → "". */
    private static String optStringOrEmpty(JSONObject obj, String key) {
        return (obj == null || !obj.has(key) || obj.isNull(key)) ? "" : obj.optString(key, "");
    }

    /** Nulls/missing/empty → null. */
    private static String optStringOrNull(JSONObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null;
        // An empty string is reported as null too, so callers test a single null case.
        String v = obj.optString(key, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * Reads a JSON array of strings, or a single bare string, into a list;
     * missing or null yields an empty list.
     */
    private static List<String> readStringList(JSONObject obj, String key) {
        List<String> out = new ArrayList<>();
        // Missing or JSON null gives a fresh empty list, never null.
        if (obj == null || !obj.has(key) || obj.isNull(key)) return out;
        Object raw = obj.opt(key);
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            for (int i = 0; i < arr.length(); i++) {
                String v = arr.optString(i, null);
                // Array entries are kept untrimmed; only empty ones are skipped.
                if (v != null && !v.isEmpty()) out.add(v);
            }
        } else if (raw instanceof String) {
            // A bare string is trimmed, so "  Summer " becomes "Summer" and a blank string gives
            // an empty list.
            String v = ((String) raw).trim();
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    // --- 'Off Road Percentage' parse ---

    /**
     * The value may arrive as a JSON number, a numeric string, or junk —
     * only a non-negative number is accepted (capped at 100); anything else
     * is "not set".
     */
    static int parseOffRoadPercentage(JSONObject obj) {
        if (obj == null || !obj.has("off_road_percentage") || obj.isNull("off_road_percentage")) {
            return OFF_ROAD_NOT_SET;
        }
        Object raw = obj.opt("off_road_percentage");
        double value;
        if (raw instanceof Number) {
            value = ((Number) raw).doubleValue();
        } else if (raw instanceof String) {
            String s = ((String) raw).trim();
            if (s.isEmpty()) return OFF_ROAD_NOT_SET;
            try { value = Double.parseDouble(s); } catch (NumberFormatException nfe) { return OFF_ROAD_NOT_SET; }
        } else {
            return OFF_ROAD_NOT_SET;
        }
        // -0.0 passes this check and becomes 0. Positive infinity is capped to 100.
        if (Double.isNaN(value) || value < 0) return OFF_ROAD_NOT_SET;
        // The cast truncates toward zero: "42.7" gives 42, 150 gives 100 and "abc" gives -1.
        return (int) Math.min(100, value);
    }

    /**
     * Write the two rating fields into a metadata object. A negative
     * off-road percentage is written as JSON null.
     *
     * @param metadata  metadata object being assembled
     * @param difficulty raw selection (maybe null)
     * @param offRoadPercentage 0-100, or OFF_ROAD_NOT_SET → JSON null
     */
    public static void putRatings(org.json.JSONObject metadata, String difficulty, int offRoadPercentage)
            throws org.json.JSONException {
        // A null difficulty is written as "" and anything else is trimmed, so "  Hard " is sent as
        // "Hard".
        metadata.put("difficulty", difficulty == null ? "" : difficulty.trim());
        if (offRoadPercentage >= 0) {
            metadata.put("off_road_percentage", Math.min(100, offRoadPercentage));
        } else {
            metadata.put("off_road_percentage", JSONObject.NULL);
        }
    }

    /**
     * Get hub file id.
     *
     * @return file id
     */
    public String getId() {
        return id;
    }

    /**
     * Owning folder id. May be null.
     */
    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Get file title for hub.
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get hub description.
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Flag: show file on hub map.
     *
     * @return true/false
     */
    public boolean isShowOnMap() {
        return showOnMap;
    }

    /**
     * Get displayed color.
     *
     * @return hex or hub color string
     */
    public String getColor() {
        return color;
    }

    /**
     * Flag: public file.
     *
     * @return true/false
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Flag: approved file.
     *
     * @return true/false
     */
    public boolean isApproved() {
        return isApproved;
    }

    /**
     * Distance in kilometers.
     *
     * @return distance km
     */
    public double getDistanceKm() {
        return distanceKm;
    }

    /**
     * Tracks count.
     *
     * @return count
     */
    public int getTracksCount() {
        return tracksCount;
    }

    /**
     * Routes count.
     *
     * @return count
     */
    public int getRoutesCount() {
        return routesCount;
    }

    /**
     * Waypoints count.
     *
     * @return count
     */
    public int getWaypointsCount() {
        return waypointsCount;
    }

    /**
     * Thumbnail URL/path as the API returns it.
     *
     * @return thumbnail string
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * First point latitude.
     *
     * @return lat
     */
    public double getFirstPointLat() {
        return firstPointLat;
    }

    /**
     * First point longitude.
     *
     * @return lon
     */
    public double getFirstPointLon() {
        return firstPointLon;
    }

    /**
     * Creation time string.
     *
     * @return created at
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Update time string.
     *
     * @return updated at
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Flag: community file.
     *
     * @return true/false
     */
    public boolean isCommunity() {
        return isCommunity;
    }

    /**
     * Owner identifier (owner_id in API response).
     *
     * @return owner id string
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Share token.
     *
     * @return share token string, never null
     */
    public String getShareToken() {
        // The setter can store null, so the null check here keeps the "never null" promise.
        return shareToken == null ? "" : shareToken;
    }

    /**
     * Owner display name.
     *
     * @return owner name string, never null
     */
    public String getOwnerName() {
        return ownerName == null ? "" : ownerName;
    }

    /**
     * Availability flag from hub metadata.
     *
     * @return true if currently available
     */
    public boolean isAvailableNow() {
        return availableNow;
    }

    /**
     * Lock state from hub metadata (locked or shared).
     *
     * @return true when locked or shared
     */
    public boolean isLockedShare() {
        return isLockedShare;
    }

    /**
     * Locked files are never shareable; community files only when download is allowed.
     *
     * @return false when the GPX file must not be shared
     */
    public boolean canShareGpxFile() {
        // The lock check comes first, so a locked community file stays unshareable even when
        // download is allowed.
        if (isLockedShare) return false;
        return !isCommunity || allowDownload;
    }

    /** Epoch seconds from which the share becomes available; 0 = no gate. */
    public long getAvailableFrom() {
        return availableFrom;
    }

    /** Epoch seconds at which the share expires; 0 = no expiry. */
    public long getAccessExpires() {
        return accessExpires;
    }

    /**
     * The `_modified` value in epoch seconds; millisecond values are scaled down.
     * 0 = unset.
     */
    public long getCollectedModifiedSeconds() {
        // The raw value is scaled on every read, so both a seconds value and a milliseconds value
        // come out as seconds.
        return toEpochSeconds(collectedModifiedSeconds);
    }

    /**
     * @return true when a non-empty share token is set
     */
    public boolean hasShareToken() {
        return shareToken != null && !shareToken.isEmpty();
    }

    /**
     * Signature track id, or null.
     */
    public String getSignatureTrackId() {
        return signatureTrackId;
    }

    /**
     * Trip id when this file came from a trip, or null.
     */
    public String getTripId() {
        return tripId;
    }

    /** @return true for files that came from a trip */
    public boolean isFromTrip() {
        return tripId != null && !tripId.isEmpty();
    }
    public void setSignatureTrackId(String signatureTrackId) {
        this.signatureTrackId = signatureTrackId;
    }
    /** @return true once a signature-track id is known for this file */
    public boolean hasSignatureTrack() {
        return signatureTrackId != null && !signatureTrackId.isEmpty();
    }

    /** Cached result of parsing updatedAt. */
    private boolean updatedAtMillisCached;
    private long updatedAtMillisValue;

    public long getUpdatedAtMillis() {
        // The cache also holds a 0 from a failed parse, so the warning is logged only once until
        // setUpdatedAt clears the cache.
        if (updatedAtMillisCached) return updatedAtMillisValue;
        updatedAtMillisValue = computeUpdatedAtMillis();
        updatedAtMillisCached = true;
        return updatedAtMillisValue;
    }

    private long computeUpdatedAtMillis() {
        if (updatedAt == null || updatedAt.isEmpty()) {
            Log.w("HubGpxFile", "getUpdatedAtMillis: missing/empty updated_at (id=" + id + ")");
            return 0;
        }
        // Exactly 10 digits are read as epoch seconds: "1700000000" gives 1700000000000.
        // Digit-only values skip repairFutureMillis.
        if (updatedAt.matches("\\d{10}")) {
            try {
                long sec = Long.parseLong(updatedAt);
                return sec * 1000L;
            } catch (Exception ignored) {
            }
        }
        // Exactly 13 digits are read as epoch milliseconds. Any other all-digit length fails every
        // date pattern below and ends as 0.
        if (updatedAt.matches("\\d{13}")) {
            try {
                return Long.parseLong(updatedAt);
            } catch (Exception ignored) {
            }
        }
        // SimpleDateFormat.parse may stop before the end of the text. The patterns with an offset
        // therefore come first, so the plain ones cannot match a value and drop its offset. Values
        // without an offset are read as UTC.
        String[] patterns = new String[]{
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(updatedAt);
                // Only values parsed from a date string pass through the future-date repair.
                if (d != null) return repairFutureMillis(d.getTime());
            } catch (Exception ignored) {
            }
        }
        Log.w("HubGpxFile", "getUpdatedAtMillis: unparseable '" + updatedAt + "' (id=" + id + ")");
        return 0;
    }

    /**
     * Repairs a timestamp that lies far in the future, assuming it carries three
     * extra digits: it is divided by 1000 and truncated to whole seconds.
     *
     * @param millis raw parsed epoch milliseconds
     * @return repaired epoch milliseconds, the input when not far in the future,
     *         or 0 when still far in the future after the repair
     */
    public static long repairFutureMillis(long millis) {
        // Example: 1_700_000_000_123_456 divides to 1_700_000_000_123 and is truncated to
        // 1_700_000_000_000.
        if (!isFarFutureMillis(millis)) return millis;
        long seconds = millis / 1000L;
        if (isFarFutureMillis(seconds)) return 0L;
        return seconds - seconds % 1000L;
    }

    /** True when more than 24 h ahead of the current clock. */
    public static boolean isFarFutureMillis(long millis) {
        // 86_400_000 ms is 24 hours. The result depends on the device clock.
        return millis > System.currentTimeMillis() + 86_400_000L;
    }

    /**
     * Values above 1e11 are treated as epoch milliseconds and scaled to seconds.
     *
     * @param raw possibly-millisecond epoch value
     * @return epoch seconds
     */
    public static long toEpochSeconds(long raw) {
        // The threshold is 1e11. As seconds that is far past any real date, but as milliseconds it
        // falls in 1973. So 1_700_000_000_000 becomes 1_700_000_000, while 1_700_000_000 and
        // exactly 1e11 are unchanged.
        return raw > 100_000_000_000L ? raw / 1000L : raw;
    }

    /**
     * State of the share at the given epoch second: EXPIRED after access_expires,
     * PENDING when not available, otherwise OPEN.
     */
    public ShareWindow shareWindowAt(long nowSeconds) {
        // Expiry must be checked first, because isAvailableAt is also false after expiry and would
        // otherwise report PENDING.
        if (isExpiredAt(nowSeconds)) return ShareWindow.EXPIRED;
        return isAvailableAt(nowSeconds) ? ShareWindow.OPEN : ShareWindow.PENDING;
    }

    /**
     * Share availability at a given epoch second: not before available_from and
     * not at or after access_expires (each gate ignored when 0).
     */
    public boolean isAvailableAt(long nowSeconds) {
        // A negative gate counts as no gate. At exactly availableFrom the share is open, and at
        // exactly accessExpires it is closed.
        if (availableFrom > 0 && nowSeconds < availableFrom) return false;
        return accessExpires <= 0 || nowSeconds < accessExpires;
    }

    /**
     * True once access_expires is set and reached.
     */
    public boolean isExpiredAt(long nowSeconds) {
        return accessExpires > 0 && nowSeconds >= accessExpires;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setApproved(boolean isApproved) {
        this.isApproved = isApproved;
    }

    public void setDistanceKm(double distanceKm) {
        this.distanceKm = distanceKm;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

    public void setRoutesCount(int routesCount) {
        this.routesCount = routesCount;
    }

    public void setWaypointsCount(int waypointsCount) {
        this.waypointsCount = waypointsCount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setFirstPointLat(double firstPointLat) {
        this.firstPointLat = firstPointLat;
    }

    public void setFirstPointLon(double firstPointLon) {
        this.firstPointLon = firstPointLon;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        // Clears the cached millis so the next getUpdatedAtMillis parses the new value.
        this.updatedAtMillisCached = false;
    }

    public void setCommunity(boolean community) {
        isCommunity = community;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setAvailableNow(boolean availableNow) {
        this.availableNow = availableNow;
    }

    public void setLockedShare(boolean lockedShare) {
        isLockedShare = lockedShare;
    }

    /** Epoch seconds from which the share becomes available; 0 = no gate. */
    public void setAvailableFrom(long epochSeconds) {
        this.availableFrom = epochSeconds;
    }

    /** Epoch seconds at which the share expires; 0 = no expiry. */
    public void setAccessExpires(long epochSeconds) {
        this.accessExpires = epochSeconds;
    }

    public String getWarnings() { return warnings; }
    public void setWarnings(String warnings) { this.warnings = warnings; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public String getContinent() { return continent; }
    public void setContinent(String continent) { this.continent = continent; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    /** @return region, "" when absent */
    public String getRegion() { return region; }
    /** null is stored as "". */
    public void setRegion(String region) { this.region = region == null ? "" : region; }
    /** Members of HubGpxOptionKeys.VEHICLE. Never null. */
    public List<String> getVehicles() {
        // The setter accepts null, so the list is recreated here. The live list is returned, so
        // changes made by the caller stick.
        if (vehicles == null) vehicles = new ArrayList<>();
        return vehicles;
    }
    public void setVehicles(List<String> vehicles) { this.vehicles = vehicles; }
    /** @return ridden vehicle, "" when absent */
    public String getVehicleRidden() { return vehicleRidden == null ? "" : vehicleRidden; }
    /** Unknown vehicles are stored as "". */
    public void setVehicleRidden(String vehicleRidden) {
        this.vehicleRidden = HubVehicleCascade.index(vehicleRidden) < 0 ? "" : vehicleRidden;
    }
    /** @return max vehicle, "" = unset */
    public String getVehicleMax() { return vehicleMax == null ? "" : vehicleMax; }
    /** Unknown vehicles are stored as "". */
    public void setVehicleMax(String vehicleMax) {
        this.vehicleMax = HubVehicleCascade.index(vehicleMax) < 0 ? "" : vehicleMax;
    }
    /** Members of HubGpxOptionKeys.SEASON. Never null. */
    public List<String> getBestTime() {
        if (bestTime == null) bestTime = new ArrayList<>();
        return bestTime;
    }
    public void setBestTime(List<String> bestTime) { this.bestTime = bestTime; }
    /** Difficulty selection; member of HubGpxOptionKeys.DIFFICULTY. "" = none. */
    public String getDifficulty() { return difficulty == null ? "" : difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }
    /** @return true when a non-blank difficulty is set */
    public boolean hasDifficulty() { return difficulty != null && !difficulty.trim().isEmpty(); }
    /**
     * Off Road Percentage, 0-100, or OFF_ROAD_NOT_SET. "Not set" is not the
     * same as 0.
     */
    public int getOffRoadPercentage() { return offRoadPercentage; }
    /** Caps at 100; negative → OFF_ROAD_NOT_SET. */
    public void setOffRoadPercentage(int offRoadPercentage) {
        // Example: 150 is stored as 100, and any negative value as OFF_ROAD_NOT_SET.
        this.offRoadPercentage = offRoadPercentage < 0 ? OFF_ROAD_NOT_SET : Math.min(100, offRoadPercentage);
    }
    /** @return true when a percentage is set */
    public boolean hasOffRoadPercentage() { return offRoadPercentage >= 0; }
    public String getYoutube() { return youtube; }
    public void setYoutube(String youtube) { this.youtube = youtube; }
    public boolean isAllowDownload() { return allowDownload; }
    public void setAllowDownload(boolean allowDownload) { this.allowDownload = allowDownload; }
    /** 'Allow to be indexed' opt-in. */
    public boolean isAllowIndex() { return allowIndex; }
    public void setAllowIndex(boolean allowIndex) { this.allowIndex = allowIndex; }
    /** Catalog image URLs, or null. */
    public String getImage1Url() { return image1Url; }
    public void setImage1Url(String image1Url) { this.image1Url = image1Url; }
    public String getImage2Url() { return image2Url; }
    public void setImage2Url(String image2Url) { this.image2Url = image2Url; }
}
