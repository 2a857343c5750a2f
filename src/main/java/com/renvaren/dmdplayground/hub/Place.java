/*
 * Holds one Hub place record and turns the raw strings of a Hub JSON object into display-ready
 * values. fromJson fills the public fields from the JSON keys, and the derived getters work on
 * those fields on each call: a main-category fallback, a vehicle list, absolute image URLs and
 * epoch milliseconds. The youtube field and the photos list share state. setPhotos copies the
 * first photo into youtube, and setYoutube puts its value back into the first photo slot. The list
 * fields start as empty lists, and the category getters rely on categories being non-null.
 */
package com.renvaren.dmdplayground.hub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Place {
    public String placeId;
    public String title;
    public String description;
    public String shortDescription;
    public String warnings;
    public double latitude;
    public double longitude;
    public String mainCategory;
    public String ground;
    public String vehicle;
    public String crowded;
    public String country;
    public String continent;
    public String address;
    public String region;
    public String thumbnail;
    /**
     * When set through setImageUrls or parseImageUrls this has exactly six entries, one per image
     * slot, and getImageUrl indexes it by slot minus one; null means no slot array, and
     * getImageUrl then falls back to the thumbnail and images.
     */
    public String[] imageUrls;
    public String tags;
    public String phone;
    public String website;
    public String youtube;
    /**
     * Kept in step with youtube: setPhotos copies element 0 into youtube, and setYoutube replaces
     * element 0; null means no photo list, and setYoutube then leaves it untouched.
     */
    public List photos;
    public double rating;
    public int reviewCount;
    public String createdAt;
    public String updatedAt;
    public String folderId;
    public boolean verified;
    public boolean isPublic;
    public String note;
    public List categories = new ArrayList();
    public List bestTimes = new ArrayList();
    public List images = new ArrayList();
    public boolean favorite = false;
    /**
     * Defaults to true, matching the is_owned default in fromJson, so a place built without JSON
     * counts as owned.
     */
    public boolean owned = true;
    public boolean showOnMap = true;

    public String getId() {
        return placeId;
    }

    public void setId(String id) {
        this.placeId = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }

    /**
     * Main category as stored, without the fallback applied by
     * {@link #getMainCategory()}, which uses the first category or
     * {@code Other}.
     */
    public String getRawMainCategory() {
        return mainCategory;
    }

    /**
     * Falls back in three steps: a non-empty stored value, then the first entry of categories,
     * then Other; for example null with categories ["Beach"] gives Beach. categories must not be
     * null here.
     */
    public String getMainCategory() {
        if (mainCategory != null && !mainCategory.isEmpty()) {
            return mainCategory;
        }

        if (!categories.isEmpty()) {
            return (String) categories.get(0);
        }

        return "Other";
    }

    public void setGround(String ground) {
        this.ground = ground;
    }

    public String getGround() {
        return ground;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getVehicle() {
        return vehicle;
    }

    /**
     * The vehicle string holds either a JSON array or a single value. For example ["4x4","van"]
     * yields two entries, van yields [van], and null or empty yields an empty list.
     */
    public List getVehicles() {
        List out = new ArrayList();
        if (vehicle == null || vehicle.isEmpty()) {
            return out;
        }

        // A string that starts with a bracket but is not valid JSON throws inside the try, and the
        // catch lets it fall through to be returned whole as a single entry.
        if (vehicle.startsWith("[")) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(vehicle);
                for (int i = 0; i < arr.length(); i++) {
                    // Null and empty array elements are dropped, so a JSON array of only empty
                    // strings gives an empty list.
                    String v = arr.optString(i, null);
                    if (v != null && !v.isEmpty()) {
                        out.add(v);
                    }
                }
                return out;
            } catch (Exception ignore) {
            }
        }

        out.add(vehicle);
        return out;
    }

    public void setCrowded(String crowded) {
        this.crowded = crowded;
    }

    public String getCrowded() {
        return crowded;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getContinent() {
        return continent;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        // The literal text null is treated like a missing value, as JSON payloads may carry it as
        // a string.
        if (thumbnail == null || thumbnail.isEmpty() || "null".equals(thumbnail)) {
            return null;
        }

        // Relative paths get the fixed host prefix, so /a.jpg becomes the prefix followed by
        // /a.jpg; anything starting with http is kept as is.
        return thumbnail.startsWith("http")
                ? thumbnail
                : "https://places.example" + thumbnail;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite() {
        return website;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getRating() {
        return rating;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns 0 for a null, empty or unparseable value, so callers that sort by this can treat 0
     * as unknown. The format with an offset pattern is tried first, and the one with a literal Z
     * only if it throws. The result goes through normalizeTimestamp.
     */
    public long getCreatedAtMillis() {
        if (createdAt == null || createdAt.isEmpty()) {
            return 0L;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            java.util.Date d = sdf.parse(createdAt);
            return (d == null) ? 0L : normalizeTimestamp(d.getTime());
        } catch (Exception ignore) {
            // fall through
        }

        try {
            SimpleDateFormat sdfZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
            java.util.Date d = sdfZ.parse(createdAt);
            return (d == null) ? 0L : normalizeTimestamp(d.getTime());
        } catch (Exception ignore) {
            return 0L;
        }
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Same parsing rules as getCreatedAtMillis, with the second format nested in the first catch;
     * any failure in both gives 0.
     */
    public long getUpdatedAtMillis() {
        if (updatedAt == null || updatedAt.isEmpty()) {
            return 0L;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
            java.util.Date d = sdf.parse(updatedAt);
            return (d == null) ? 0L : normalizeTimestamp(d.getTime());
        } catch (Exception ignore) {
            try {
                SimpleDateFormat sdfZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                java.util.Date d = sdfZ.parse(updatedAt);
                return (d == null) ? 0L : normalizeTimestamp(d.getTime());
            } catch (Exception inner) {
                return 0L;
            }
        }
    }

    public void setFolderId(String folderId) {
        // An empty id is stored as null, so getFolderId never returns an empty string after this
        // setter.
        this.folderId = (folderId == null || folderId.isEmpty()) ? null : folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * Stores the given list by reference, so later changes to the caller's list show up in
     * getMainCategory and getCategoryLabel.
     */
    public void setCategories(List categories) {
        this.categories = categories;
    }

    public List getCategories() {
        return categories;
    }

    public void setBestTimes(List bestTimes) {
        this.bestTimes = bestTimes;
    }

    public List getBestTimes() {
        return bestTimes;
    }

    public void setImages(List images) {
        this.images = images;
    }

    public List getImages() {
        return images;
    }

    public void setImageUrls(String[] imageUrls) {
        // Any array whose length is not six is dropped to null, which keeps the slot indexing in
        // getImageUrl within bounds and makes hasImages report false.
        this.imageUrls = imageUrls != null && imageUrls.length == 6 ? imageUrls : null;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public boolean hasImages() {
        return imageUrls != null;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public String getWarnings() {
        return warnings;
    }

    /**
     * With a photo list present, the old first photo is removed and the trimmed non-blank value
     * takes its place. For example photos [a, b] and setYoutube(" v ") give [v, b] before the list
     * goes through HubListUtils.distinctTrimmed. A blank value removes the first photo without a
     * replacement. With photos null, only the field changes.
     */
    public void setYoutube(String youtube) {
        this.youtube = youtube;
        if (photos != null) {
            List merged = new ArrayList(photos);
            if (!merged.isEmpty()) {
                merged.remove(0);
            }
            if (youtube != null && !youtube.trim().isEmpty()) {
                merged.add(0, youtube.trim());
            }
            photos = HubListUtils.distinctTrimmed(merged);
        }
    }

    public String getYoutube() {
        return youtube;
    }

    /**
     * Store a full photo list.
     *
     * <p>The first photo is mirrored into {@code youtube}.</p>
     */
    public void setPhotos(List photos) {
        // A null list keeps youtube unchanged, while an empty list sets youtube to the empty
        // string.
        this.photos = photos == null ? null : HubListUtils.distinctTrimmed(photos);
        if (this.photos != null) {
            youtube = this.photos.isEmpty() ? "" : (String) this.photos.get(0);
        }
    }

    public List getPhotos() {
        return photos;
    }

    /**
     * Delegates to HubListUtils.listOrDefault with the photo list and the youtube value.
     */
    public List getGalleryPhotos() {
        return HubListUtils.listOrDefault(photos, youtube);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public boolean isOwned() {
        return owned;
    }

    /**
     * Return the categories joined with commas, for display.
     */
    public String getCategoryLabel() {
        // categories must not be null; ["Beach", "Camp"] yields Beach, Camp, and each element is
        // cast to String.
        if (categories.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append((String) categories.get(i));
        }
        return sb.toString();
    }

    /**
     * Local places carry ids prefixed with {@code local:}.
     */
    public boolean isLocal() {
        return placeId != null && placeId.startsWith("local:");
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }

    public boolean isShowOnMap() {
        return showOnMap;
    }

    /**
     * Resolve the absolute URL of image slot 1..6. Without an image URL array,
     * slot 1 is the thumbnail and slot 2 the first image that differs from it.
     */
    public String getImageUrl(int imageSlot) {
        // Slots outside 1 to 6 return null right away. Without an image URL array, slots 3 to 6
        // also end up null, because only slots 1 and 2 have a fallback.
        if (imageSlot < 1 || imageSlot > 6) return null;

        String url = null;
        if (imageUrls != null) {
            // A slot entry may be null, and the check below turns it into a null result without
            // any fallback to the thumbnail.
            url = imageUrls[imageSlot - 1];
        } else if (imageSlot == 1) {
            url = getThumbnailUrl();
        } else if (imageSlot == 2) {
            // Example: thumbnail /a.jpg and images [/a.jpg, /b.jpg]. The first image matches the
            // prefixed thumbnail and is skipped, so slot 2 resolves to the prefix followed by
            // /b.jpg.
            String thumb = getThumbnailUrl();
            if (images != null) {
                for (Iterator it = images.iterator(); it.hasNext(); ) {
                    String s = (String) it.next();
                    if (s == null || s.isEmpty()) continue;
                    // Slot 2 skips the image equal to the thumbnail, so the first two slots don't
                    // show the same picture. The image is prefixed like the thumbnail URL before
                    // the comparison.
                    if (thumb != null && thumb.equals(s.startsWith("http") ? s : "https://places.example" + s)) continue;
                    url = s;
                    break;
                }
            }
        }

        // Same empty and literal-null checks and the same prefixing as getThumbnailUrl, applied to
        // whichever source was picked.
        if (url == null || url.isEmpty() || "null".equals(url)) return null;

        return url.startsWith("http")
                ? url
                : "https://places.example" + url;
    }


    public static String[] parseImageUrls(JSONObject object) {
        // The presence of image3_url alone decides whether the response carries per-slot URLs;
        // without that key the result is null and getImageUrl uses the thumbnail and images
        // instead.
        if (object == null || !object.has("image3_url")) {
            return null;
        }

        String[] out = new String[6];
        for (int i = 0; i < 6; i++) {
            // Missing, JSON-null, empty and literal null values all become null entries, so the
            // array always has six entries but any of them may be null.
            out[i] = optNonEmptyString(object, "image" + (i + 1) + "_url");
            if ("null".equals(out[i])) {
                out[i] = null;
            }
        }
        return out;
    }

    /**
     * Returns null for a null object, a missing key, a JSON null or an empty string; the literal
     * text null is returned unchanged here.
     */
    public static String optNonEmptyString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        String value = object.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Reads a value as epoch milliseconds when it is no more than one day past the current time.
     * Larger values are tried as microseconds. For example, with now near 1.7e12, an input of
     * 1.7e15 is over the limit and 1.7e15 / 1000 = 1.7e12 is returned. A value too large under
     * both readings gives 0.
     */
    public static long normalizeTimestamp(long t) {
        long now = System.currentTimeMillis();
        long oneDay = 1000L * 60L * 60L * 24L * 1L;

        // Plausible ms epoch?
        if (t <= now + oneDay) return t;

        // Otherwise assume microseconds
        long asMs = t / 1000L;
        if (asMs <= now + oneDay) return asMs;

        // Unknown -> treat as invalid
        return 0L;
    }

    /**
     * Parse a Hub place from JSON. Missing optional strings are kept as null.
     */
    public static Place fromJson(JSONObject o) {
        // o must not be null, since the optString call on it would throw NullPointerException.
        Place p = new Place();

        // Unlike the optional strings below, id and title default to the empty string rather than
        // null, so isLocal and callers see a non-null id for any parsed place.
        p.placeId = o.optString("id", "");
        p.title = o.optString("title", "");
        p.description = optNonEmptyString(o, "description");
        p.shortDescription = optNonEmptyString(o, "short_description");
        p.warnings = optNonEmptyString(o, "warnings");
        p.latitude = o.optDouble("latitude", 0.0D);
        p.longitude = o.optDouble("longitude", 0.0D);
        p.mainCategory = optNonEmptyString(o, "main_category");
        p.ground = optNonEmptyString(o, "ground");
        p.vehicle = optNonEmptyString(o, "vehicle");
        p.crowded = optNonEmptyString(o, "crowded");
        p.country = optNonEmptyString(o, "country");
        p.continent = optNonEmptyString(o, "continent");
        p.address = optNonEmptyString(o, "address");
        // The raw region value, of whatever JSON type, is passed to HubGeo.regionValue.
        p.region = HubGeo.regionValue(o.opt("region"));
        p.thumbnail = optNonEmptyString(o, "thumbnail");
        p.imageUrls = parseImageUrls(o);
        p.tags = optNonEmptyString(o, "tags");
        p.phone = optNonEmptyString(o, "phone");
        p.website = optNonEmptyString(o, "website");
        p.youtube = optNonEmptyString(o, "youtube");
        // photos comes from HubListUtils.optYoutubeList, and youtube is set directly above, so
        // fromJson does not apply the mirroring done by setPhotos.
        p.photos = HubListUtils.optYoutubeList(o);
        p.isPublic = o.optBoolean("is_public", false);
        p.verified = o.optBoolean("is_verified", false);
        p.favorite = o.optBoolean("is_favorite", false);
        // is_owned and show_on_map default to true when absent, unlike the other flags, which
        // default to false.
        p.owned = o.optBoolean("is_owned", true);
        p.rating = o.optDouble("rating", 0.0D);
        p.reviewCount = o.optInt("review_count", 0);
        p.createdAt = optNonEmptyString(o, "created_at");
        p.updatedAt = optNonEmptyString(o, "updated_at");
        p.showOnMap = o.optBoolean("show_on_map", true);

        p.folderId = optNonEmptyString(o, "folder_id");
        if (p.folderId != null && p.folderId.isEmpty()) {
            p.folderId = null;
        }

        // Entries are appended to the list created by the field initializer; null and empty
        // entries are skipped, so [Beach, ""] gives [Beach]. A key that is missing or not an array
        // leaves the list empty.
        org.json.JSONArray cats = o.optJSONArray("category");
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                String category = cats.optString(i, null);
                if (category != null && !category.isEmpty()) {
                    p.categories.add(category);
                }
            }
        }

        // Same filtering as categories: only non-empty strings are kept, in array order.
        org.json.JSONArray bt = o.optJSONArray("best_time");
        if (bt != null) {
            for (int i = 0; i < bt.length(); i++) {
                String bestTime = bt.optString(i, null);
                if (bestTime != null && !bestTime.isEmpty()) {
                    p.bestTimes.add(bestTime);
                }
            }
        }

        // Image entries are stored as given, relative or absolute; prefixing happens later in
        // getImageUrl.
        org.json.JSONArray imgs = o.optJSONArray("images");
        if (imgs != null) {
            for (int i = 0; i < imgs.length(); i++) {
                String image = imgs.optString(i, null);
                if (image != null && !image.isEmpty()) {
                    p.images.add(image);
                }
            }
        }

        return p;
    }
}
