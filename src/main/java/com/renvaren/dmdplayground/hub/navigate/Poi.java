/*
 * Builds a point of interest from one hub JSON object and offers display helpers over the parsed
 * fields. fromJson reads each key with a fallback and passes most text through ns, so blank or
 * "null" values become Java null. It flattens community and category through joinCategories.
 * getDescription and getLocation then pick the first usable text field at display time, which
 * relies on ns having turned empty strings into null.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.SocialPost;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A hub point of interest parsed from JSON.
 */
public class Poi {
    public String id;
    public String title;
    public String shortDescription;
    public String description;
    public String userId;
    public String userName;
    public String userAvatar;
    public String image1Url;
    public String community;
    public String category;
    public String country;
    public String address;
    public String phone;
    public String website;
    public double latitude;
    public double longitude;
    public double rating;
    public int reviewCount;
    public long createdAt;

    /**
     * Treats null, the empty string and the literal text "null" alike as absent and returns Java
     * null; any other value comes back unchanged.
     */
    public static String ns(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    /** The value may come as a JSON array; flatten it to a single display string. */
    public static String joinCategories(String raw) {
        raw = ns(raw);
        if (raw == null) return null;
        // Only a value starting with '[' is parsed as an array. For example, ["Beach","","Camp"]
        // becomes "Beach · Camp", while [] or an array of blanks gives null.
        if (raw.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(raw);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.length(); i++) {
                    String c = ns(arr.optString(i, null));
                    if (c == null) continue;
                    if (sb.length() > 0) sb.append(" · ");
                    sb.append(c);
                }
                return sb.length() > 0 ? sb.toString() : null;
            } catch (Exception ignored) { }
        }
        return raw;
    }

    public static Poi fromJson(JSONObject json) {
        Poi p = new Poi();
        // id and title fall back to "" rather than null.
        p.id = json.optString("id", "");
        p.title = json.optString("title", "");
        p.shortDescription = ns(json.optString("short_description", null));
        p.description = ns(json.optString("description", null));
        p.userId = ns(json.optString("user_id", null));
        p.userName = ns(json.optString("user_name", null));
        p.userAvatar = ns(json.optString("user_avatar", null));
        p.image1Url = ns(json.optString("image1_url", null));
        p.community = joinCategories(json.optString("community", null));
        p.category = joinCategories(json.optString("category", null));
        p.country = ns(json.optString("country", null));
        p.address = ns(json.optString("address", null));
        p.phone = ns(json.optString("phone", null));
        p.website = ns(json.optString("website", null));
        p.latitude = json.optDouble("latitude", 0);
        p.longitude = json.optDouble("longitude", 0);
        p.rating = json.optDouble("rating", 0);
        p.reviewCount = json.optInt("review_count", 0);
        String createdAt = json.optString("created_at", "");
        // A missing or empty created_at gives the current time instead of a parsed date.
        p.createdAt = createdAt.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(createdAt);
        return p;
    }

    public String getDescription() {
        String text = shortDescription != null ? shortDescription : description;
        // Tags are removed by regex, so "<p>Hi</p> " becomes "Hi"; text that is only markup yields
        // "" rather than null.
        return text != null ? text.replaceAll("<[^>]*>", "").trim() : null;
    }

    public String getLocation() {
        return (address != null && !address.isEmpty()) ? address : country;
    }
}
