/*
 * Turns one hub route listing into a flat object of public fields and adds two display helpers.
 * fromJson reads every key with a fallback: text goes through ns so blank or "null" becomes null,
 * numbers default to 0, and allow_download defaults to false. Region, video links and the publish
 * time are passed to HubGeo, HubListUtils and SocialPost. The helpers only read fields that
 * fromJson has set.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.HubListUtils;
import com.renvaren.dmdplayground.hub.HubGeo;
import com.renvaren.dmdplayground.hub.social.SocialPost;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route listing parsed from the hub JSON.
 */
public class RouteSummary {
    public String id;
    public String title;
    public String description;
    public String userId;
    public String userName;
    public String userAvatar;
    public String thumbnail;
    public double distanceKm;
    public int elevation;
    public int offRoadPercentage;
    public String difficulty;
    /**
     * Filled from the vehicles array in order. Entries are not passed through ns, so a missing
     * element is kept as an empty string.
     */
    public List vehicles = new ArrayList<>();

    public String country;
    public String region;

    public double rating;
    public int ratingCount;
    public int saveCount;
    public int downloadCount;
    public int viewCount;
    public int commentCount;

    public long publishedAt;

    public String image1Url;
    public String image2Url;
    /** Optional additional gallery URL images after the first two */
    public final List extraImages = new ArrayList<>();

    /**
     * videoLinks is replaced in fromJson by the result of HubListUtils.listOrDefault over the
     * youtube list and this single youtube value.
     */
    public String youtube;
    public java.util.List videoLinks = new java.util.ArrayList<>();

    public String warnings;
    public String continent;
    public String trackType;
    public int tracksCount;
    public int routesCount;
    public int waypointsCount;
    public boolean allowDownload;

    /**
     * Both stay 0 when the JSON lacks them, so a point at 0,0 cannot be told apart from a missing
     * one.
     */
    public double firstPointLat;
    public double firstPointLon;

    /**
     * Same rule as the other hub models: null, empty or the text "null" all become null.
     */
    public static String ns(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    public static RouteSummary fromJson(JSONObject json) {
        RouteSummary r = new RouteSummary();
        // id and title fall back to "" rather than null, so they are never null after parsing.
        r.id = json.optString("id", "");
        r.title = json.optString("title", "");
        r.description = ns(json.optString("description", null));
        r.userId = ns(json.optString("user_id", null));
        r.userName = ns(json.optString("user_name", null));
        r.userAvatar = ns(json.optString("user_avatar", null));
        r.thumbnail = ns(json.optString("thumbnail", null));
        r.distanceKm = json.optDouble("distance_km", 0);
        r.elevation = json.optInt("elevation", 0);
        r.offRoadPercentage = json.optInt("off_road_percentage", 0);
        r.difficulty = ns(json.optString("difficulty", null));
        r.country = ns(json.optString("country", null));
        // region is passed as the raw value, not via optString, so any JSON type reaches
        // HubGeo.regionValue.
        r.region = HubGeo.regionValue(json.opt("region"));
        r.rating = json.optDouble("rating", 0);
        r.ratingCount = json.optInt("rating_count", 0);
        r.saveCount = json.optInt("save_count", 0);
        r.downloadCount = json.optInt("download_count", 0);
        r.viewCount = json.optInt("view_count", 0);
        r.commentCount = json.optInt("comment_count", 0);
        r.image1Url = ns(json.optString("image1_url", null));
        r.image2Url = ns(json.optString("image2_url", null));
        // Gallery slots image3_url to image6_url are scanned in order and blank ones are skipped,
        // so extraImages holds at most four URLs.
        for (int i = 3; i <= 6; i++) {
            String u = ns(json.optString("image" + i + "_url", null));
            if (u != null && !u.isEmpty()) r.extraImages.add(u);
        }
        r.youtube = ns(json.optString("youtube", null));
        r.videoLinks = HubListUtils.listOrDefault(HubListUtils.optYoutubeList(json), r.youtube);
        r.warnings = ns(json.optString("warnings", null));
        r.continent = ns(json.optString("continent", null));
        r.trackType = ns(json.optString("track_type", null));
        r.tracksCount = json.optInt("tracks_count", 0);
        r.routesCount = json.optInt("routes_count", 0);
        r.waypointsCount = json.optInt("waypoints_count", 0);
        r.allowDownload = json.optBoolean("allow_download", false);
        r.firstPointLat = json.optDouble("first_point_lat", 0);
        r.firstPointLon = json.optDouble("first_point_lon", 0);
        JSONArray va = json.optJSONArray("vehicles");
        if (va != null) {
            for (int i = 0; i < va.length(); i++) r.vehicles.add(va.optString(i, ""));
        }
        // A present published_at is used first. A missing or JSON-null one falls back to
        // created_at, and if both are empty the current time is used.
        String publishedRaw = json.isNull("published_at") ? "" : json.optString("published_at", "");
        if (publishedRaw.isEmpty()) publishedRaw = json.optString("created_at", "");
        r.publishedAt = publishedRaw.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(publishedRaw);
        return r;
    }

    public String getShortDescription() {
        if (description == null) return null;
        // Tags are stripped before truncating, so the 150-character limit counts visible text; a
        // 200-character text becomes its first 150 characters plus "…".
        String plain = description.replaceAll("<[^>]*>", "").trim();
        return plain.length() > 150 ? plain.substring(0, 150) + "…" : plain;
    }

    public String getDistanceText() {
        // Zero or negative distances return null instead of a formatted string.
        if (distanceKm <= 0) return null;
        return UnitUtils.formatDistance(distanceKm);
    }

}
