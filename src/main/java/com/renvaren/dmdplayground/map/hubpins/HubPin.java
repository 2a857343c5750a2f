package com.renvaren.dmdplayground.map.hubpins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable map-pin model of the online pin layers. Parsed leniently from the
 * server's JSON so extra or missing fields fail soft.
 */
public final class HubPin {

    /**
     * Layer the pin was requested for; filtering maps its subtypes through this layer's
     * matchCategory.
     */
    public final HubPinCategory category;
    /** Server id. */
    public final String id;
    /** Display name; empty when unknown. */
    public final String title;
    public final double latitude;
    public final double longitude;
    /** Raw subtypes as sent by the server, without duplicates. */
    public final List categories;
    public final String mainCategory;
    /** Country the pin belongs to; may be null. */
    public final String country;
    /** Absolute thumbnail URL (relative server paths resolved against the pin server). */
    public final String thumbnailUrl;

    public HubPin(HubPinCategory category, String id, String title, double lat, double lng,
                  List categories, String mainCategory, String country, String thumbnailUrl) {
        this.category = category;
        this.id = id;
        this.title = title != null ? title : "";
        this.latitude = lat;
        this.longitude = lng;
        // unmodifiableList wraps the given list instead of copying it, so later changes to the
        // caller's list show through.
        this.categories = categories != null ? Collections.unmodifiableList(categories) : Collections.emptyList();
        String main = normalize(mainCategory);
        // An absent or blank main_category falls back to the first parsed subtype, or null when
        // there is none.
        this.mainCategory = main != null ? main : (!this.categories.isEmpty() ? (String) this.categories.get(0) : null);
        this.country = normalize(country);
        this.thumbnailUrl = resolveThumbnailUrl(thumbnailUrl);
    }

    public static String normalize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // The literal text "null" counts as missing, so " null ", "" and null all become null.
        return (trimmed.isEmpty() || "null".equals(trimmed)) ? null : trimmed;
    }

    /** Parses one pin; returns null for entries without a valid id + coordinate. */
    public static HubPin fromJson(HubPinCategory category, JSONObject obj) {
        String safeId = normalize(obj.optString("id", null));
        if (safeId == null) {
            return null;
        }
        double lat = obj.optDouble("latitude", Double.NaN);
        double lng = obj.optDouble("longitude", Double.NaN);
        // Bounds are inclusive (±90, ±180). A missing or non-numeric coordinate reads as NaN and
        // is rejected, and so is exactly 0,0.
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180
                || (lat == 0 && lng == 0)) {
            return null;
        }
        return new HubPin(category,
                         safeId,
                         obj.optString("title", ""),
                         lat, lng,
                         parseCategories(obj.opt("category")),
                         normalize(obj.optString("main_category", null)),
                         normalize(obj.optString("country", null)),
                         obj.optString("thumbnail", null));
    }

    /** True when the response carries a {@code has_more} field. */
    public static boolean hasMore(String json) {
        try {
            if (json != null && new JSONObject(json).has("has_more")) {
                return true;
            }
        } catch (Exception e) {
            // ignore: treated as "no more"
        }
        return false;
    }

    /** Parses a {@code {"items": [...]}} response, skipping invalid entries. */
    public static List fromJsonArray(HubPinCategory category, String json) {
        List out = new ArrayList();
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JSONArray items = new JSONObject(json).optJSONArray("items");
            if (items == null) {
                return out;
            }
            // Non-object entries and pins rejected by fromJson are skipped without stopping the
            // loop.
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.optJSONObject(i);
                HubPin pin = obj != null ? fromJson(category, obj) : null;
                if (pin != null) {
                    out.add(pin);
                }
            }
        } catch (Exception e) {
            // ignore: malformed bodies yield the pins parsed so far
        }
        return out;
    }

    /**
     * {@code category} may arrive as a JSON-encoded list string, as a real array
     * or as a plain string.
     */
    public static List parseCategories(Object raw) {
        List out = new ArrayList();
        Object value = raw;
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Text starting with "[" that fails to parse stays a String, matches neither branch
            // below and yields an empty list.
            if (text.startsWith("[")) {
                try {
                    value = new JSONArray(text);
                } catch (Exception ignored) {
                    value = text;
                }
            } else {
                String single = normalize(text);
                if (single != null) {
                    out.add(single);
                }
                return out;
            }
        }
        // Blank entries and duplicates are dropped and first-seen order is kept, e.g.
        // ["Cave","Cave"," "] gives [Cave]. Values of any other type give an empty list.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String item = normalize(array.optString(i, null));
                if (item != null && !out.contains(item)) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    /** Thumbnails may arrive as relative server paths; other non-http values yield null. */
    public static String resolveThumbnailUrl(String raw) {
        String value = normalize(raw);
        if (value == null) {
            return null;
        }
        // The scheme check is case-sensitive.
        if (value.startsWith("https://") || value.startsWith("http://")) {
            return value;
        }
        // Paths starting with "/" get the pin server origin prepended. Any other text, such as a
        // bare file name, returns null.
        if (value.startsWith("/")) {
            return "https://pins.example" + value;
        }
        return null;
    }
}
