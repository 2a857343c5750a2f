/*
 * Parses one hub spot from JSON into public fields and offers two display helpers. fromJson
 * accepts several shapes for the same data: vehicle and category may each arrive as an array or a
 * single string, and the timestamp may come from published_at or created_at. Text goes through ns
 * so blank or "null" values are null. The address helper falls back on region and country when no
 * street address is given.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.HubGeo;
import com.renvaren.dmdplayground.hub.HubListUtils;
import com.renvaren.dmdplayground.hub.social.SocialPost;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A spot parsed from the hub JSON.
 */
public class Spot {
    public String id;
    public String title;
    public String description;
    public String userId;
    public String userName;
    public String userAvatar;
    public String thumbnail;
    public double latitude;
    public double longitude;
    /**
     * Filled from the category key. An array is copied element by element with "" for gaps, while
     * a plain string becomes a one-item list without splitting.
     */
    public java.util.List categories = new java.util.ArrayList<>();
    public String mainCategory;
    public String country;
    public String region;
    public String address;
    public String ground;
    /**
     * Read from the singular vehicle key, not vehicles.
     */
    public java.util.List vehicles = new java.util.ArrayList<>();

    public double rating;
    public int reviewCount;
    public int saveCount;
    public int viewCount;
    public long createdAt;

    public String continent;
    public String crowded;
    public String warnings;
    public String youtube;
    public java.util.List videoLinks = new java.util.ArrayList<>();
    public String phone;
    public String website;
    public java.util.List images = new java.util.ArrayList<>();
    public java.util.List bestTimes = new java.util.ArrayList<>();

    public static String ns(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    public static Spot fromJson(JSONObject json) {
        Spot p = new Spot();
        p.id = json.optString("id", "");
        p.title = json.optString("title", "");
        p.description = ns(json.optString("description", null));
        p.userId = ns(json.optString("user_id", null));
        p.userName = ns(json.optString("user_name", null));
        p.userAvatar = ns(json.optString("user_avatar", null));
        p.thumbnail = ns(json.optString("thumbnail", null));
        // Missing coordinates default to 0.
        p.latitude = json.optDouble("latitude", 0);
        p.longitude = json.optDouble("longitude", 0);
        p.mainCategory = ns(json.optString("main_category", null));
        p.country = ns(json.optString("country", null));
        // The raw value is passed rather than a string, so HubGeo.regionValue receives whatever
        // JSON type region holds.
        p.region = HubGeo.regionValue(json.opt("region"));
        p.address = ns(json.optString("address", null));
        p.ground = ns(json.optString("ground", null));
        // An array keeps each non-blank element. Otherwise a comma-separated string is split and
        // trimmed, so "4x4, Quad,,Bike" gives [4x4, Quad, Bike].
        JSONArray vehicleArr = json.optJSONArray("vehicle");
        if (vehicleArr != null) {
            for (int i = 0; i < vehicleArr.length(); i++) {
                String v = ns(vehicleArr.optString(i, null));
                if (v != null) p.vehicles.add(v);
            }
        } else {
            String vStr = ns(json.optString("vehicle", null));
            if (vStr != null) {
                for (String vv : vStr.split(",")) {
                    String trimmed = vv.trim();
                    if (!trimmed.isEmpty()) p.vehicles.add(trimmed);
                }
            }
        }

        p.rating = json.optDouble("rating", 0);
        p.reviewCount = json.optInt("review_count", 0);
        p.saveCount = json.optInt("save_count", 0);
        p.viewCount = json.optInt("view_count", 0);
        JSONArray catArr = json.optJSONArray("category");
        if (catArr != null) {
            for (int i = 0; i < catArr.length(); i++) p.categories.add(catArr.optString(i, ""));
        } else {
            String catStr = ns(json.optString("category", null));
            if (catStr != null) p.categories.add(catStr);
        }
        p.continent = ns(json.optString("continent", null));
        p.crowded = ns(json.optString("crowded", null));
        p.warnings = ns(json.optString("warnings", null));
        p.youtube = ns(json.optString("youtube", null));
        p.videoLinks = HubListUtils.listOrDefault(HubListUtils.optYoutubeList(json), p.youtube);
        p.phone = ns(json.optString("phone", null));
        p.website = ns(json.optString("website", null));
        // Only non-blank image URLs are kept; best_time below is copied without filtering, so it
        // may hold empty strings.
        JSONArray imgArr = json.optJSONArray("images");
        if (imgArr != null) {
            for (int i = 0; i < imgArr.length(); i++) {
                String img = ns(imgArr.optString(i, null));
                if (img != null) p.images.add(img);
            }
        }
        JSONArray bestArr = json.optJSONArray("best_time");
        if (bestArr != null) {
            for (int i = 0; i < bestArr.length(); i++) p.bestTimes.add(bestArr.optString(i, ""));
        }
        // The order is published_at, then created_at, then the current time. The isNull check
        // keeps a missing or JSON-null created_at from being read as text.
        String publishedRaw = json.isNull("published_at") ? "" : json.optString("published_at", "");
        if (publishedRaw.isEmpty() && !json.isNull("created_at")) publishedRaw = json.optString("created_at", "");
        p.createdAt = publishedRaw.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(publishedRaw);
        return p;
    }

    public String getShortDescription() {
        if (description == null) return null;
        // Tags are removed before the 150-character cut, and the ellipsis is appended only when
        // text was actually cut.
        String plain = description.replaceAll("<[^>]*>", "").trim();
        return plain.length() > 150 ? plain.substring(0, 150) + "…" : plain;
    }

    public String getAddress() {
        // A non-empty address is used as is; otherwise HubGeo.formatLocation builds the text from
        // region and country.
        return (address != null && !address.isEmpty()) ? address : HubGeo.formatLocation(region, country);
    }
}
