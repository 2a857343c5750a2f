/*
 * Holds one Hub location parsed from a server JSON object, plus device-only state: favorite,
 * ownership, map visibility and synced account. fromJson fills every field. Missing keys get a
 * default: optional text becomes null when the key is missing, JSON null or empty; lists stay
 * empty; numbers become 0; is_owned and show_on_map become true. Derived getters turn stored raw
 * values into sort and display values. Timestamps become epoch millis through two date patterns
 * and repairFutureMillis. The thumbnail becomes an absolute URL, vehicle becomes a list, and
 * category becomes a marker label or a joined string. List getters and setters hand out and keep
 * the same list objects, so a change made through one reference shows in the location.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a hub location with all server-side fields
 */
public class HubLocation {

    /**
     * Hub base URL; relative thumbnail paths are resolved against it.
     */
    private static final String HUB_BASE_URL = "https://hub.navapp.example";

    /** Id prefix for locations that exist only on the device and have no Hub counterpart. */
    public static final String LOCAL_ID_PREFIX = "local:";

    /**
     * Set to "" by fromJson when the JSON has no id, but left null by the no-arg constructor; ids
     * starting with LOCAL_ID_PREFIX mark device-only locations, see isLocalOnly.
     */
    private String id;
    private String title;
    private String description;
    private String shortDescription;
    private String warnings;
    private double latitude;
    private double longitude;
    /**
     * Filled by fromJson in server order with null and empty entries dropped; getFirstCategory and
     * getCategoryString read it.
     */
    private List<String> category = new ArrayList<>();
    private String mainCategory;
    private String ground;
    /**
     * Raw server text that is either a plain value or a JSON array literal; getVehicleList splits
     * it.
     */
    private String vehicle;
    private String crowded;
    private List<String> bestTime = new ArrayList<>();
    private String country;
    private String continent;
    private String address;
    /**
     * Set from HubGeo.regionValue applied to the raw JSON value, not read with optString like the
     * other text fields.
     */
    private String region;
    /**
     * Either an absolute http(s) URL or a path relative to HUB_BASE_URL; getThumbnailUrl resolves
     * it.
     */
    private String thumbnail;
    private List<String> images = new ArrayList<>();
    private String tags;
    private String phone;
    private String website;
    private String youtube;
    private boolean isPublic;
    private boolean isVerified;
    private double rating;
    private int reviewCount;
    private String createdAt;
    /**
     * ISO 8601 text as received; getCreatedAtMillis and getUpdatedAtMillis convert it for sorting.
     */
    private String updatedAt;

    // Local state (not from server)
    private boolean isFavorite = false;
    private boolean isOwned = true;           // false for favorite-only (foreign) locations
    private boolean showOnMap = true;         // user toggle: display this location's favorite pin on the map
    private String syncedAccountId;           // owner account id when synced from another account's cloud copy

    /**
     * Leaves the lists empty, id null, and isOwned and showOnMap true, so a hand-built location
     * starts as an owned pin shown on the map.
     */
    public HubLocation() {}

    /**
     * Parse from JSON object (from API response)
     */
    public static HubLocation fromJson(JSONObject json) {
        HubLocation location = new HubLocation();

        // id and title fall back to "" rather than null, unlike the other text fields, which go
        // through optStringOrNull.
        location.id = json.optString("id", "");
        location.title = json.optString("title", "");
        location.description = optStringOrNull(json, "description");
        location.shortDescription = optStringOrNull(json, "short_description");
        location.warnings = optStringOrNull(json, "warnings");
        // Missing coordinates become 0.0, which cannot be told apart from a real point at latitude
        // 0, longitude 0.
        location.latitude = json.optDouble("latitude", 0.0);
        location.longitude = json.optDouble("longitude", 0.0);

        // Parse category (array), skipping null and empty entries
        JSONArray categoryArray = json.optJSONArray("category");
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                String cat = categoryArray.optString(i, null);
                if (cat != null && !cat.isEmpty()) {
                    location.category.add(cat);
                }
            }
        }

        location.mainCategory = optStringOrNull(json, "main_category");
        location.ground = optStringOrNull(json, "ground");
        location.vehicle = optStringOrNull(json, "vehicle");
        location.crowded = optStringOrNull(json, "crowded");

        // Parse best_time (array)
        JSONArray bestTimeArray = json.optJSONArray("best_time");
        if (bestTimeArray != null) {
            for (int i = 0; i < bestTimeArray.length(); i++) {
                String time = bestTimeArray.optString(i, null);
                if (time != null && !time.isEmpty()) {
                    location.bestTime.add(time);
                }
            }
        }

        location.country = optStringOrNull(json, "country");
        location.continent = optStringOrNull(json, "continent");
        location.address = optStringOrNull(json, "address");
        // opt passes the raw value of any JSON type, so the conversion is left to HubGeo.
        location.region = HubGeo.regionValue(json.opt("region"));
        location.thumbnail = optStringOrNull(json, "thumbnail");

        // Parse images (array)
        JSONArray imagesArray = json.optJSONArray("images");
        if (imagesArray != null) {
            for (int i = 0; i < imagesArray.length(); i++) {
                String image = imagesArray.optString(i, null);
                if (image != null && !image.isEmpty()) {
                    location.images.add(image);
                }
            }
        }

        location.tags = optStringOrNull(json, "tags");
        location.phone = optStringOrNull(json, "phone");
        location.website = optStringOrNull(json, "website");
        location.youtube = optStringOrNull(json, "youtube");
        location.isPublic = json.optBoolean("is_public", false);
        location.isVerified = json.optBoolean("is_verified", false);
        // Although isFavorite is local state, a server object that carries is_favorite sets it
        // here.
        location.isFavorite = json.optBoolean("is_favorite", false);
        // is_owned and show_on_map default to true when absent
        location.isOwned = json.optBoolean("is_owned", true);
        // rating and review_count become 0.0 and 0 when absent, the same as a location with no
        // reviews.
        location.rating = json.optDouble("rating", 0.0);
        location.reviewCount = json.optInt("review_count", 0);
        // Timestamps may be JSON null; optStringOrNull keeps them null instead of the literal "null".
        location.createdAt = optStringOrNull(json, "created_at");
        location.updatedAt = optStringOrNull(json, "updated_at");
        location.showOnMap = json.optBoolean("show_on_map", true);

        return location;
    }

    /**
     * Get the first category for map marker (prefer main_category if set)
     */
    public String getFirstCategory() {
        // mainCategory wins over the list: with mainCategory "Cave" and category ["Peak"] the
        // result is "Cave"; with neither set the result is "Other", which
        // HubLocationCategories.canonical turns into the private Other value.
        if (mainCategory != null && !mainCategory.isEmpty()) {
            return mainCategory;
        }
        if (!category.isEmpty()) {
            return category.get(0);
        }
        return "Other";
    }

    /**
     * Parse updatedAt string to milliseconds since epoch for sorting.
     * Handles ISO 8601 with an offset or a trailing 'Z'; returns 0 when missing or unparsable.
     */
    public long getUpdatedAtMillis() {
        // 0 makes a location with no timestamp sort as the oldest.
        if (updatedAt == null || updatedAt.isEmpty()) return 0;
        try {
            // A new formatter on each call means no formatter state is shared between calls; the
            // XXX pattern accepts an offset such as +02:00 as well as a trailing Z.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            java.util.Date date = sdf.parse(updatedAt);
            return date != null ? repairFutureMillis(date.getTime()) : 0;
        } catch (Exception e) {
            // Reached only when the first parse throws; this pattern treats Z as literal text.
            try {
                java.text.SimpleDateFormat fallback = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                java.util.Date date = fallback.parse(updatedAt);
                return date != null ? repairFutureMillis(date.getTime()) : 0;
            } catch (Exception e2) {
                // Any text that neither pattern can parse gives 0, the same as a missing value.
                return 0;
            }
        }
    }

    /** Values more than a day ahead of the device clock are divided by 1000; if that is still too far
     *  ahead, 0 (oldest) is returned. */
    static long repairFutureMillis(long millis) {
        // 86_400_000 ms is one day. Example with now = 1,000,000,000,000: an input of
        // 1,000,000,000,000,000 divides to 1,000,000,000,000, which is within the limit and is
        // returned. An input of 5,000,000,000,000,000 divides to 5,000,000,000,000, still too far
        // ahead, so 0 is returned.
        long oneDayAhead = System.currentTimeMillis() + 86_400_000L;
        if (millis <= oneDayAhead) return millis;
        long asSeconds = millis / 1000L;
        return asSeconds <= oneDayAhead ? asSeconds : 0;
    }

    /**
     * Same two-pattern parse and future repair as getUpdatedAtMillis, applied to createdAt; a
     * change to the patterns belongs in both methods.
     */
    public long getCreatedAtMillis() {
        if (createdAt == null || createdAt.isEmpty()) return 0;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            java.util.Date date = sdf.parse(createdAt);
            return date != null ? repairFutureMillis(date.getTime()) : 0;
        } catch (Exception e) {
            try {
                java.text.SimpleDateFormat fallback = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                java.util.Date date = fallback.parse(createdAt);
                return date != null ? repairFutureMillis(date.getTime()) : 0;
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    /**
     * Get full thumbnail URL (prepend base URL if relative)
     */
    public String getThumbnailUrl() {
        // The literal text "null" is also rejected, since it can reach the field through
        // setThumbnail.
        if (thumbnail == null || thumbnail.isEmpty() || "null".equals(thumbnail)) {
            return null;
        }
        // Any value starting with "http" counts as absolute, https included, and is returned
        // unchanged.
        if (thumbnail.startsWith("http")) {
            return thumbnail;
        }
        // Plain concatenation, so a relative path needs a leading slash: "/img/a.jpg" becomes
        // HUB_BASE_URL + "/img/a.jpg".
        return HUB_BASE_URL + thumbnail;
    }

    /**
     * Returns the string value for the key, or null when the key is missing, JSON null or empty.
     */
    private static String optStringOrNull(JSONObject json, String key) {
        // has and isNull are checked before optString so a JSON null never becomes text; a null
        // json object also yields null.
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        String value = json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Parse vehicle field - can be a JSON array string like '["Adventure"]' or plain string
     * @return List of vehicle types (empty list if null/empty)
     */
    public java.util.List<String> getVehicleList() {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (vehicle == null || vehicle.isEmpty()) return result;

        // Example: '["Adventure","Offroad"]' gives two entries; a valid array whose entries are
        // all empty gives an empty list.
        if (vehicle.startsWith("[")) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(vehicle);
                for (int i = 0; i < arr.length(); i++) {
                    String v = arr.optString(i, null);
                    if (v != null && !v.isEmpty()) {
                        result.add(v);
                    }
                }
                return result;
            } catch (Exception ignored) {
            }
        }

        // Reached for plain text and for malformed array text such as "[Adventure", which is
        // returned whole as the single entry.
        result.add(vehicle);
        return result;
    }

    /**
     * Get category as comma-separated string for search/display
     * @return Comma-separated category string
     */
    public String getCategoryString() {
        // Example: ["Cave", "Peak"] gives "Cave, Peak"; an empty list gives "".
        if (category.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < category.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(category.get(i));
        }
        return sb.toString();
    }

    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getShortDescription() { return shortDescription; }
    public String getWarnings() { return warnings; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    /**
     * List getters return the field itself, not a copy.
     */
    public List<String> getCategory() { return category; }
    public String getMainCategory() { return mainCategory; }
    public String getGround() { return ground; }
    public String getVehicle() { return vehicle; }
    public String getCrowded() { return crowded; }
    public List<String> getBestTime() { return bestTime; }
    public String getCountry() { return country; }
    public String getContinent() { return continent; }
    public String getAddress() { return address; }
    public String getRegion() { return region; }
    public String getThumbnail() { return thumbnail; }
    public List<String> getImages() { return images; }
    public String getTags() { return tags; }
    public String getPhone() { return phone; }
    public String getWebsite() { return website; }
    public String getYoutube() { return youtube; }
    public boolean isPublic() { return isPublic; }
    public boolean isVerified() { return isVerified; }
    public double getRating() { return rating; }
    public int getReviewCount() { return reviewCount; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
    public void setWarnings(String warnings) { this.warnings = warnings; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    /**
     * List setters store the given list reference as is.
     */
    public void setCategory(List<String> category) { this.category = category; }
    public void setMainCategory(String mainCategory) { this.mainCategory = mainCategory; }
    public void setGround(String ground) { this.ground = ground; }
    public void setVehicle(String vehicle) { this.vehicle = vehicle; }
    public void setCrowded(String crowded) { this.crowded = crowded; }
    public void setBestTime(List<String> bestTime) { this.bestTime = bestTime; }
    public void setCountry(String country) { this.country = country; }
    public void setContinent(String continent) { this.continent = continent; }
    public void setAddress(String address) { this.address = address; }
    public void setRegion(String region) { this.region = region; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public void setImages(List<String> images) { this.images = images; }
    public void setTags(String tags) { this.tags = tags; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setWebsite(String website) { this.website = website; }
    public void setYoutube(String youtube) { this.youtube = youtube; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public void setVerified(boolean isVerified) { this.isVerified = isVerified; }
    public void setRating(double rating) { this.rating = rating; }
    public void setReviewCount(int reviewCount) { this.reviewCount = reviewCount; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    // Local state getters/setters
    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean favorite) { isFavorite = favorite; }

    public boolean isOwned() { return isOwned; }
    public void setOwned(boolean owned) { isOwned = owned; }

    public boolean isShowOnMap() { return showOnMap; }
    public void setShowOnMap(boolean showOnMap) { this.showOnMap = showOnMap; }

    public String getSyncedAccountId() { return syncedAccountId; }
    public void setSyncedAccountId(String syncedAccountId) { this.syncedAccountId = syncedAccountId; }

    /** True when this location's id carries the local-only prefix (no Hub counterpart). */
    public boolean isLocalOnly() {
        // A null id, as left by the no-arg constructor, counts as not local-only.
        return id != null && id.startsWith(LOCAL_ID_PREFIX);
    }
}
