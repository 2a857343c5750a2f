/*
 * Holds one hub GPX entry's metadata, filled from a JSON object by fromJson and then read or
 * edited through getters and setters. fromJson reads each key through null-tolerant opt helpers.
 * It picks fallback keys for the two timestamps and stores -1 for counts and percentages that are
 * absent, and the has* methods test for that -1. Access timing is judged in epoch seconds by
 * isAvailableAt, isExpiredAt and getAccessState. updatedAt is turned into milliseconds on the
 * first call to getUpdatedAtMillis. YouTube links are kept both as a single url and as a list,
 * which the two setters keep in step through HubListUtils.
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpxShare {
    /**
     * Access phases returned by getAccessState, where EXPIRED is tested before PENDING.
     */
    public enum AccessState {
        OPEN, PENDING, EXPIRED;

        /**
         * Builds a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static AccessState[] all() {
            return new AccessState[]{OPEN, PENDING, EXPIRED};
        }
    }

    /**
     * Compares against the current clock in milliseconds plus one day (86,400,000 ms), so a
     * present-day value in seconds is far below the limit and only millisecond-sized or larger
     * values can count as far future.
     */
    static public boolean isFarFuture(long epochSecondsOrMillis) {
        return epochSecondsOrMillis > System.currentTimeMillis() + 86400000L;
    }

    /**
     * Values above 100,000,000,000 are taken as milliseconds and divided by 1000, and smaller ones
     * pass through as seconds; e.g. 1,700,000,000,123 gives 1,700,000,000, while 1,700,000,000 is
     * returned unchanged.
     */
    static public long toEpochSeconds(long unixMillis) {
        return unixMillis > 100000000000L ? unixMillis / 1000L : unixMillis;
    }

    /**
     * Returns -1 for a missing, JSON-null, unreadable or negative value, so callers can tell
     * unknown from a real count of 0; e.g. 3 stays 3 and -2 becomes -1.
     */
    static public int optCount(JSONObject json, String src) {
        if (!json.has(src) || json.isNull(src)) {
            return -1;
        }
        int v = json.optInt(src, -1);
        return v < 0 ? -1 : v;
    }

    /**
     * Every key is read with a default, so a sparse object still yields a usable entry; string
     * fields come back as "" or null depending on which opt helper reads them.
     */
    public static GpxShare fromJson(JSONObject json) {
        GpxShare entry = new GpxShare();
        entry.hubId = optStringOrEmpty(json, "id");
        entry.folderId = optNullableString(json, "folder_id");
        entry.title = optStringOrEmpty(json, "title");
        entry.description = optStringOrEmpty(json, "description");
        entry.showOnMap = json.optBoolean("show_on_map", false);
        entry.color = optStringOrEmpty(json, "color");
        entry.isPublic = json.optBoolean("is_public", false);
        entry.isApproved = json.optBoolean("is_approved", false);
        entry.distanceKm = json.optDouble("distance_km", 0);
        entry.tracksCount = json.optInt("tracks_count", 0);
        entry.routesCount = json.optInt("routes_count", 0);
        entry.waypointsCount = json.optInt("waypoints_count", 0);
        entry.thumbnail = optNullableString(json, "thumbnail");
        entry.firstPointLat = json.optDouble("first_point_lat", 0);
        entry.firstPointLon = json.optDouble("first_point_lon", 0);
        // Falls back to "_created" only when "created_at" is missing, null or empty.
        entry.createdAt = optNullableString(json, "created_at");
        if (entry.createdAt == null) {
            entry.createdAt = optNullableString(json, "_created");
        }
        // The same "_modified" key is also read as a number into modifiedAt below;
        // parseUpdatedAtMillis accepts 10- or 13-digit strings, so a numeric value can still serve
        // as updatedAt.
        entry.updatedAt = optNullableString(json, "updated_at");
        if (entry.updatedAt == null) {
            entry.updatedAt = optNullableString(json, "_modified");
        }
        entry.isCommunity = json.optBoolean("is_community", false);
        entry.signatureTrackId = optNullableString(json, "signature_track_id");
        entry.tripId = optNullableString(json, "trip_id");
        entry.ownerId = optNullableString(json, "owner_id");
        entry.shareToken = optStringOrEmpty(json, "share_token");
        entry.ownerName = optStringOrEmpty(json, "owner_name");
        entry.availableNow = json.optBoolean("available_now", false);
        // Either "locked" or "shared" marks the entry as locked.
        entry.locked = json.optBoolean("locked", false) || json.optBoolean("shared", false);
        entry.availableFrom = json.optLong("available_from", 0L);
        entry.accessExpires = json.optLong("access_expires", 0L);
        entry.modifiedAt = json.optLong("_modified", 0L);
        entry.warnings = optStringOrEmpty(json, "warnings");
        entry.tags = optStringOrEmpty(json, "tags");
        entry.continent = optStringOrEmpty(json, "continent");
        entry.country = optStringOrEmpty(json, "country");
        // HubGeo.regionValue may return null, which is stored as "" so region keeps its non-null
        // default.
        String regionVal = HubGeo.regionValue(json.opt("region"));
        entry.region = regionVal != null ? regionVal : "";
        entry.vehicles = optStringList(json, "vehicles");
        String ridden = optStringOrEmpty(json, "vehicle_ridden");
        // The ridden type is kept only when VehicleTypes.indexOfType finds it; an unknown or empty
        // value becomes "".
        entry.vehicleRidden = VehicleTypes.indexOfType(ridden) >= 0 ? ridden : "";
        // With an explicit vehicle_max key, the stored value comes from VehicleTypes.higherType
        // applied to the ridden type and that value; without the key it is taken from the vehicles
        // list by highestType.
        if (json.has("vehicle_max")) {
            entry.vehicleMax = VehicleTypes.higherType(entry.vehicleRidden, optStringOrEmpty(json, "vehicle_max"));
        } else {
            entry.vehicleMax = VehicleTypes.highestType(entry.vehicles);
        }
        entry.bestTimes = optStringList(json, "best_time");
        entry.difficulty = optStringOrEmpty(json, "difficulty");
        // Unlike the plain opt calls, this accepts numbers or numeric strings and stores -1 when
        // no usable value exists.
        entry.offRoadPercentage = parseOffRoadPercent(json);
        entry.youtubeUrl = optStringOrEmpty(json, "youtube");
        // The list stays null when the youtubes array is absent, which getAllYoutubeUrls uses to
        // fall back to youtubeUrl.
        entry.youtubeUrls = HubListUtils.optYoutubeList(json);
        entry.allowDownload = json.optBoolean("allow_download", false);
        entry.allowIndex = json.optBoolean("allow_index", false);
        // Two image slots by default; any key for a later slot unlocks all six.
        entry.imageSlots = 2;
        for (int i = 0; i < 6; i++) {
            String key = "image" + (i + 1) + "_url";
            // Every slot is overwritten, with null when the key is missing or empty, so no stale
            // URL survives.
            entry.imageUrls[i] = optNullableString(json, key);
            // has is true even for a key holding JSON null, so a null image3_url still unlocks six
            // slots.
            if (i >= 2 && json.has(key)) {
                entry.imageSlots = 6;
            }
        }
        entry.routeSketch = optNullableString(json, "route_sketch");
        // Present values are clamped into 0 to 100, e.g. 140 becomes 100 and -5 becomes 0; only a
        // missing or null key leaves -1.
        entry.unpavedPct = json.has("unpaved_pct") && !json.isNull("unpaved_pct")
                ? Math.max(0, Math.min(100, json.optInt("unpaved_pct", -1))) : -1;
        entry.unpavedMatchedKm = json.has("unpaved_matched_km") && !json.isNull("unpaved_matched_km")
                ? json.optDouble("unpaved_matched_km", -1) : -1;
        entry.unpavedKm = json.has("unpaved_km") && !json.isNull("unpaved_km")
                ? json.optDouble("unpaved_km", -1) : -1;
        // NaN is replaced by -1 so the getters return the same value as for a missing key instead
        // of NaN.
        if (Double.isNaN(entry.unpavedMatchedKm)) {
            entry.unpavedMatchedKm = -1;
        }
        if (Double.isNaN(entry.unpavedKm)) {
            entry.unpavedKm = -1;
        }

        entry.attachmentCount = optCount(json, "attachment_count");
        entry.photoPins = optCount(json, "photo_pins");

        // Only a match on the notes field sets matchSnippet; other matches leave it null, and a
        // notes match without a snippet gives "".
        JSONObject match = json.optJSONObject("match");
        if (match != null && "notes".equals(match.optString("field"))) {
            String snippet = optNullableString(match, "snippet");
            entry.matchSnippet = snippet != null ? snippet : "";
        }
        return entry;
    }

    /**
     * Returns "" for a null object, a missing key or JSON null, so callers never get null; other
     * value types come back in their string form.
     */
    public static String optStringOrEmpty(JSONObject json, String src) {
        if (json == null || !json.has(src) || json.isNull(src)) {
            return "";
        }
        return json.optString(src, "");
    }

    /**
     * Yields null instead of "" and also maps an empty string to null, so a null check alone means
     * no value.
     */
    public static String optNullableString(JSONObject json, String src) {
        if (json == null || !json.has(src) || json.isNull(src)) {
            return null;
        }
        String v = json.optString(src, null);
        return v == null || v.isEmpty() ? null : v;
    }

    public int getRoutesCount() {
        return routesCount;
    }

    public int getWaypointsCount() {
        return waypointsCount;
    }

    /**
     * True whenever the count is known, including 0; -1 from optCount or setPinCounts means
     * unknown.
     */
    public boolean hasAttachments() {
        return attachmentCount >= 0;
    }

    public int getAttachmentCount() {
        // An unknown count of -1 is reported as 0.
        return Math.max(0, attachmentCount);
    }

    public int getPhotoPins() {
        return Math.max(0, photoPins);
    }

    /**
     * A negative attachment count means unknown. A negative photo count becomes -1 only when
     * attachments are also unknown, otherwise 0; e.g. (3, -1) stores 3 and 0, while (-1, -1)
     * stores -1 and -1.
     */
    public void setPinCounts(int attachments, int photos) {
        attachmentCount = attachments < 0 ? -1 : attachments;
        photoPins = photos < 0 ? (attachments < 0 ? -1 : 0) : photos;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region == null ? "" : region;
    }

    /**
     * Replaces null with an empty list and stores it, so items added through the returned list are
     * kept.
     */
    public List<String> getBestTimes() {
        if (bestTimes == null) {
            bestTimes = new ArrayList<>();
        }
        return bestTimes;
    }

    public void setBestTimes(List<String> bestTimes) {
        this.bestTimes = bestTimes;
    }

    public String getRouteSketch() {
        return routeSketch;
    }

    public void setRouteSketch(String routeSketch) {
        this.routeSketch = routeSketch;
    }

    public boolean hasUnpavedPct() {
        return unpavedPct >= 0;
    }

    public int getUnpavedPct() {
        return unpavedPct;
    }

    public double getUnpavedKm() {
        return unpavedKm;
    }

    public boolean hasUnpavedMatched() {
        return unpavedMatchedKm >= 0;
    }

    public double getUnpavedMatchedKm() {
        return unpavedMatchedKm;
    }

    public void setUnpavedStats(int pct, double km, double matchedKm) {
        // A negative pct becomes -1 and larger values are capped at 100, but the two distances are
        // stored exactly as given.
        unpavedPct = pct < 0 ? -1 : Math.min(100, pct);
        unpavedKm = km;
        unpavedMatchedKm = matchedKm;
    }

    /**
     * Skips null and empty slots, so list positions do not match slot numbers; e.g. slots [a,
     * null, c] give [a, c].
     */
    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>(6);
        for (String url : imageUrls) {
            if (url != null && !url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Returns slot 1 as stored, which may be null even when later slots hold URLs.
     */
    public String getFirstImageUrl() {
        return imageUrls[0];
    }

    /**
     * Indices are 1-based to match the imageN_url keys; anything outside 1 to 6 gives null here
     * and is ignored by setImageUrl.
     */
    public String getImageUrl(int index) {
        if (index < 1 || index > 6) {
            return null;
        }
        return imageUrls[index - 1];
    }

    public void setImageUrl(int index, String url) {
        if (index >= 1 && index <= 6) {
            imageUrls[index - 1] = url;
        }
    }

    public int getImageSlots() {
        return imageSlots;
    }

    /**
     * Accepts a JSON number or a numeric string, truncates toward zero and caps at 100; e.g.
     * "42.7" gives 42 and 250 gives 100. A missing, null, blank, non-numeric, NaN or negative
     * value, or any other type, gives -1.
     */
    public static int parseOffRoadPercent(JSONObject json) {
        if (json == null || !json.has("off_road_percentage") || json.isNull("off_road_percentage")) {
            return -1;
        }
        Object raw = json.opt("off_road_percentage");
        double value;
        if (raw instanceof Number) {
            value = ((Number) raw).doubleValue();
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.isEmpty()) {
                return -1;
            }
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
        if (Double.isNaN(value) || value < 0) {
            return -1;
        }
        return (int) Math.min(100, value);
    }

    /**
     * A negative percentage writes JSON null so the key is cleared rather than left out;
     * difficulty is trimmed, and null is sent as "".
     */
    public static void putDifficultyAndOffRoad(JSONObject json, String difficulty, int offRoadPercentage) throws JSONException {
        json.put("difficulty", difficulty == null ? "" : difficulty.trim());
        if (offRoadPercentage >= 0) {
            json.put("off_road_percentage", Math.min(100, offRoadPercentage));
        } else {
            json.put("off_road_percentage", JSONObject.NULL);
        }
    }

    /**
     * Accepts either an array or a single string, so a one-value field still yields a list; array
     * entries are kept as read while a lone string is trimmed. Empty entries are dropped, and
     * other types give an empty list, never null.
     */
    public static List<String> optStringList(JSONObject json, String src) {
        List<String> values = new ArrayList<>();
        if (json == null || !json.has(src) || json.isNull(src)) {
            return values;
        }
        Object raw = json.opt(src);
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            for (int i = 0; i < array.length(); i++) {
                String v = array.optString(i, null);
                if (v != null && !v.isEmpty()) {
                    values.add(v);
                }
            }
        } else if (raw instanceof String) {
            String v = ((String) raw).trim();
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
        return values;
    }

    public String title;
    public String description;
    public String hubId;
    public String folderId;
    public boolean showOnMap;
    public String updatedAt;
    public String createdAt;
    public String signatureTrackId;
    public String tripId;
    public String warnings;
    public String ownerId;
    public String shareToken;
    public String ownerName;
    public boolean availableNow;
    public boolean locked;
    /**
     * availableFrom and accessExpires are compared with epoch seconds by the access methods, and a
     * value of 0 or less means no bound.
     */
    public long availableFrom = 0;
    public long accessExpires = 0;
    /**
     * Raw _modified number in seconds or milliseconds; getModifiedAt converts it to seconds.
     */
    public long modifiedAt = 0;
    public boolean isPublic;
    public boolean isApproved;
    public double distanceKm;
    public int tracksCount;
    public int routesCount;
    public int waypointsCount;
    public String thumbnail;
    public String color;
    public double firstPointLat;
    public double firstPointLon;
    public boolean isCommunity;
    public String tags;
    public String continent;
    public String region = "";
    public String country;
    public List<String> vehicles;
    public String vehicleRidden = "";
    public String vehicleMax = "";
    public String difficulty;
    /**
     * -1 marks no value, otherwise the value lies in 0 to 100.
     */
    public int offRoadPercentage = -1;
    public List<String> bestTimes;
    public String routeSketch;
    /**
     * -1 marks a missing value for each of the three unpaved stats, which the has* methods test.
     */
    public int unpavedPct = -1;
    public double unpavedKm = -1;
    public double unpavedMatchedKm = -1;
    public String youtubeUrl;
    public List<String> youtubeUrls;
    public boolean allowDownload;
    public boolean allowIndex;
    /**
     * Holds image1_url to image6_url in order; the array reference is final and only its slots
     * change.
     */
    public final String[] imageUrls = new String[6];
    /**
     * fromJson resets this to 2 and raises it to 6 only when a key for a slot beyond the second
     * appears.
     */
    public int imageSlots = 6;
    /**
     * -1 means unknown, as produced by optCount and setPinCounts.
     */
    public int attachmentCount = -1;
    public int photoPins = -1;
    public String matchSnippet;
    /**
     * Both are set by getUpdatedAtMillis, and setUpdatedAt clears the flag. Once the flag is set,
     * the cached value is returned without reparsing.
     */
    public boolean updatedAtCached = false;
    public long updatedAtMillisCache = 0;

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public List<String> getYoutubeUrls() {
        return youtubeUrls;
    }

    /**
     * Prefers the list, deduplicated and capped, even when it is empty; only a null list falls
     * back to the single youtubeUrl.
     */
    public List<String> getAllYoutubeUrls() {
        return HubListUtils.listOrDefault(youtubeUrls, youtubeUrl);
    }

    public boolean isAllowDownload() {
        return allowDownload;
    }

    public void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public boolean isAllowIndex() {
        return allowIndex;
    }

    public void setAllowIndex(boolean allowIndex) {
        this.allowIndex = allowIndex;
    }

    /**
     * Replaces the first list element with the new url, or only removes it when the new url is
     * blank, then deduplicates; e.g. [a, b] with c gives [c, b] and with "" gives [b]. A null list
     * stays null.
     */
    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
        if (youtubeUrls != null) {
            List<String> merged = new ArrayList<>(youtubeUrls);
            if (!merged.isEmpty()) {
                merged.remove(0);
            }
            if (youtubeUrl != null && !youtubeUrl.trim().isEmpty()) {
                merged.add(0, youtubeUrl.trim());
            }
            youtubeUrls = HubListUtils.distinctTrimmed(merged);
        }
    }

    /**
     * Stores a deduplicated copy of at most five entries and sets youtubeUrl to its first item, or
     * "" when it is empty; passing null clears the list but keeps youtubeUrl.
     */
    public void setYoutubeUrls(List<String> youtubeUrls) {
        this.youtubeUrls = youtubeUrls == null ? null : HubListUtils.distinctTrimmed(youtubeUrls);
        if (this.youtubeUrls != null) {
            this.youtubeUrl = this.youtubeUrls.isEmpty() ? "" : this.youtubeUrls.get(0);
        }
    }

    public boolean hasTripId() {
        return tripId != null && !tripId.isEmpty();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Locked entries are never accessible; community entries only when download is allowed. */
    public boolean isAccessible() {
        if (locked) {
            return false;
        }
        return !isCommunity || allowDownload;
    }

    public long getAvailableFrom() {
        return availableFrom;
    }

    public void setAvailableFrom(long availableFrom) {
        this.availableFrom = availableFrom;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }

    /**
     * An availableFrom of 0 or less means no start, and an accessExpires of 0 or less means no
     * end. The end is exclusive, so at nowSeconds equal to accessExpires the entry is unavailable.
     */
    public boolean isAvailableAt(long nowSeconds) {
        if (availableFrom > 0 && nowSeconds < availableFrom) {
            return false;
        }
        return accessExpires <= 0 || nowSeconds < accessExpires;
    }

    public boolean isExpiredAt(long nowSeconds) {
        return accessExpires > 0 && nowSeconds >= accessExpires;
    }

    /**
     * Expiry is checked first, so an entry past its end reads EXPIRED even if its start is also
     * later than now; e.g. from 200, expires 100, now 150 gives EXPIRED.
     */
    public AccessState getAccessState(long nowSeconds) {
        if (isExpiredAt(nowSeconds)) {
            return AccessState.EXPIRED;
        }
        if (!isAvailableAt(nowSeconds)) {
            return AccessState.PENDING;
        }
        return AccessState.OPEN;
    }

    /**
     * Converts the stored _modified value to seconds whether it arrived in seconds or in
     * milliseconds.
     */
    public long getModifiedAt() {
        return toEpochSeconds(modifiedAt);
    }

    public double getDistanceKm() {
        return distanceKm;
    }

    public void setDistanceKm(double distanceKm) {
        this.distanceKm = distanceKm;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public double getFirstPointLat() {
        return firstPointLat;
    }

    public double getFirstPointLon() {
        return firstPointLon;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isCommunity() {
        return isCommunity;
    }

    public String getHubId() {
        return hubId;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean isShowOnMap() {
        return showOnMap;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFirstPointLat(double firstPointLat) {
        this.firstPointLat = firstPointLat;
    }

    public void setFirstPointLon(double firstPointLon) {
        this.firstPointLon = firstPointLon;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setApproved(boolean approved) {
        this.isApproved = approved;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setCommunity(boolean community) {
        isCommunity = community;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        this.updatedAtCached = false;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public List<String> getVehicles() {
        if (vehicles == null) {
            vehicles = new ArrayList<>();
        }
        return vehicles;
    }

    public void setVehicles(List<String> vehicles) {
        this.vehicles = vehicles;
    }

    public String getVehicleRiddenType() {
        return vehicleRidden == null ? "" : vehicleRidden;
    }

    public String getVehicleMaxType() {
        return vehicleMax == null ? "" : vehicleMax;
    }

    public void setVehicleRidden(String vehicleRidden) {
        // Unknown types are stored as "", as fromJson does.
        this.vehicleRidden = VehicleTypes.indexOfType(vehicleRidden) < 0 ? "" : vehicleRidden;
    }

    public void setVehicleMax(String vehicleMax) {
        this.vehicleMax = VehicleTypes.indexOfType(vehicleMax) < 0 ? "" : vehicleMax;
    }

    public String getDifficulty() {
        return difficulty == null ? "" : difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public boolean hasDifficulty() {
        return difficulty != null && !difficulty.trim().isEmpty();
    }

    public int getOffRoadPercentage() {
        return offRoadPercentage;
    }

    public void setOffRoadPercentage(int offRoadPercentage) {
        // Negative values become -1 and larger ones are capped at 100, matching
        // parseOffRoadPercent.
        this.offRoadPercentage = offRoadPercentage < 0 ? -1 : Math.min(100, offRoadPercentage);
    }

    public boolean hasOffRoadPercentage() {
        return offRoadPercentage >= 0;
    }

    public String getMatchSnippet() {
        return matchSnippet;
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

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName == null ? "" : ownerName;
    }

    public String getShareToken() {
        return shareToken == null ? "" : shareToken;
    }

    public boolean hasShareToken() {
        return shareToken != null && !shareToken.isEmpty();
    }

    public void setShareToken(String shareToken) {
        this.shareToken = shareToken;
    }

    public String getSignatureTrackId() {
        return signatureTrackId;
    }

    public void setSignatureTrackId(String signatureTrackId) {
        this.signatureTrackId = signatureTrackId;
    }

    public boolean hasSignatureTrack() {
        return signatureTrackId != null && !signatureTrackId.isEmpty();
    }

    /**
     * The result is kept for later calls until setUpdatedAt, including a 0 from a missing or
     * unparseable value.
     */
    public long getUpdatedAtMillis() {
        if (updatedAtCached) {
            return updatedAtMillisCache;
        }
        long ms = parseUpdatedAtMillis();
        updatedAtMillisCache = ms;
        updatedAtCached = true;
        return updatedAtMillisCache;
    }

    /**
     * Tries, in order, an empty check, a 10-digit seconds string multiplied by 1000, a 13-digit
     * milliseconds string, and then the date patterns below; it logs a warning and returns 0 when
     * nothing fits.
     */
    public final long parseUpdatedAtMillis() {
        if (updatedAt == null || updatedAt.isEmpty()) {
            Log.w("HubGpxFile", "getUpdatedAtMillis: missing/empty updated_at (id=" + hubId + ")");
            return 0;
        }
        if (updatedAt.matches("\\d{10}")) {
            try {
                return Long.parseLong(updatedAt) * 1000L;
            } catch (Exception ignored) {
            }
        }
        if (updatedAt.matches("\\d{13}")) {
            try {
                return Long.parseLong(updatedAt);
            } catch (Exception ignored) {
            }
        }
        // Patterns are tried in this order and the first successful parse wins; DateFormat.parse
        // may stop before the end of the text, so an earlier pattern can match the front of a
        // longer string. Patterns without an offset are read as UTC.
        String[] patterns = new String[]{
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                // A new formatter is made for each attempt, so no SimpleDateFormat, which keeps
                // mutable state, is shared.
                DateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = format.parse(updatedAt);
                if (d != null) {
                    return normalizeMillis(d.getTime());
                }
            } catch (Exception ignored) {
            }
        }
        Log.w("HubGpxFile", "getUpdatedAtMillis: unparseable '" + updatedAt + "' (id=" + hubId + ")");
        return 0;
    }

    /**
     * Values no later than now plus a day pass through. Larger ones are divided by 1000: if the
     * result is still too large, 0 is returned, otherwise it is rounded down to a multiple of
     * 1000, e.g. 1,234,567,891,234 becomes 1,234,567,891,000.
     */
    public static long normalizeMillis(long millis) {
        if (!isFarFuture(millis)) {
            return millis;
        }
        long seconds = millis / 1000;
        if (isFarFuture(seconds)) {
            return 0;
        }
        return seconds - (seconds % 1000);
    }

}
