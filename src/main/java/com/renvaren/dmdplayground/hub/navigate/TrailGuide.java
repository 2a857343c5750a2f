/*
 * Models a trail guide and parses it from either of two JSON shapes. fromJson reads the detailed
 * shape, where owner, route data, stats and the current user's completion sit in nested objects,
 * and photos, videos and annotations are arrays. fromJsonSummary reads a flat listing shape with
 * the same values at the top level and leaves media, annotations and completion at their defaults.
 * Both share ns, addTags and parseCreatedAt, and the two display helpers read only summary and
 * distanceKm.
 */
package com.renvaren.dmdplayground.hub.navigate;

import com.renvaren.dmdplayground.hub.social.SocialPost;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trail guide parsed from the hub JSON.
 */
public class TrailGuide {

    public String id;
    public String slug;
    public String gpxId;
    public String title;
    public String summary;
    public String coverUrl;
    /**
     * Holds the same value as coverUrl; both parsers copy it right after reading cover_url.
     */
    public String coverImageUrl;
    public List tags = new ArrayList<>();

    public String ownerId;
    public String ownerName;
    public String ownerAvatar;

    public String country;
    public String continent;
    public String difficulty;
    public double distanceKm;
    public int offRoadPercentage;

    public long createdAt;

    public int collectedCount;
    public int riddenCount;
    public double ratingAvg;
    public int ratingCount;
    public int viewCount;

    public String expertise;
    public String timeRequired;
    public String authoritiesSupport;
    /**
     * Kept as raw JSON objects; null when the key is missing or is not an object.
     */
    public JSONObject project;
    public JSONObject donation;

    /**
     * hasCompletion is set whenever a my_completion object is present, even if all its values are
     * zero or false, so it separates "no record" from "not completed".
     */
    public boolean hasCompletion;
    public boolean completed;
    public long completedAt;
    public double coveragePct;
    public double bestCoveragePct;

    /**
     * firstPhotoUrl starts as the gpx image1_url and is replaced by the first entry of photos when
     * that list is non-empty.
     */
    public String firstPhotoUrl;
    public String secondPhotoUrl;
    public String videoUrl;
    /**
     * photos holds URL strings and annotations holds Annotation objects; only fromJson fills them.
     */
    public final List photos = new ArrayList<>();
    public final List annotations = new ArrayList<>();
    public int tracksCount;
    public int routesCount;
    public int waypointsCount;
    public double firstPointLat;
    public double firstPointLon;

    /**
     * A note with an optional title and body; fromJson keeps one only if at least one of the two
     * is non-blank.
     */
    public static class Annotation {
        public String title;
        public String body;
    }

    public static String ns(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    public static TrailGuide fromJson(JSONObject json) {
        TrailGuide t = new TrailGuide();
        t.id = json.optString("id", "");
        // slug and gpxId go through ns, while id and title default to "".
        t.slug = ns(json.optString("slug", null));
        t.gpxId = ns(json.optString("gpx_id", null));
        t.title = json.optString("title", "");
        t.summary = ns(json.optString("summary", null));
        t.coverUrl = ns(json.optString("cover_url", null));
        t.coverImageUrl = t.coverUrl;
        t.expertise = ns(json.optString("expertise", null));
        t.timeRequired = ns(json.optString("time_required", null));
        t.authoritiesSupport = ns(json.optString("authorities_support", null));
        t.project = json.optJSONObject("project");
        t.donation = json.optJSONObject("donation");

        addTags(t, json.optJSONArray("tags"));
        t.createdAt = parseCreatedAt(json.optString("created_at", ""));

        // Each nested object is optional; when it is absent, its fields keep their defaults of
        // null, 0 or false.
        JSONObject owner = json.optJSONObject("owner");
        if (owner != null) {
            t.ownerId = ns(owner.optString("id", null));
            t.ownerName = ns(owner.optString("name", null));
            t.ownerAvatar = ns(owner.optString("avatar", null));
        }

        JSONObject gpx = json.optJSONObject("gpx");
        if (gpx != null) {
            t.country = ns(gpx.optString("country", null));
            t.continent = ns(gpx.optString("continent", null));
            t.difficulty = ns(gpx.optString("difficulty", null));
            t.distanceKm = gpx.optDouble("distance_km", 0);
            t.offRoadPercentage = gpx.optInt("off_road_percentage", 0);
            t.firstPointLat = gpx.optDouble("first_point_lat", 0);
            t.firstPointLon = gpx.optDouble("first_point_lon", 0);
            t.tracksCount = gpx.optInt("tracks_count", 0);
            t.routesCount = gpx.optInt("routes_count", 0);
            t.waypointsCount = gpx.optInt("waypoints_count", 0);
            t.firstPhotoUrl = ns(gpx.optString("image1_url", null));
        }

        // Photo entries that are not objects or lack a usable url are skipped, so indexes in
        // photos need not match the JSON array.
        JSONArray photosArr = json.optJSONArray("photos");
        if (photosArr != null) {
            for (int i = 0; i < photosArr.length(); i++) {
                JSONObject photo = photosArr.optJSONObject(i);
                if (photo == null) continue;
                String url = ns(photo.optString("url", null));
                if (url != null) t.photos.add(url);
            }
        }
        // This must run after the gpx block, since it overrides the gpx image as the first photo;
        // with only one photo, secondPhotoUrl stays null.
        if (!t.photos.isEmpty()) {
            t.firstPhotoUrl = (String) t.photos.get(0);
            if (t.photos.size() > 1) t.secondPhotoUrl = (String) t.photos.get(1);
        }

        JSONArray videosArr = json.optJSONArray("videos");
        // Only the first video is read, and only when it is a JSON object.
        if (videosArr != null && videosArr.length() > 0) {
            JSONObject video = videosArr.optJSONObject(0);
            if (video != null) t.videoUrl = ns(video.optString("url", null));
        }

        JSONArray annotationsArr = json.optJSONArray("annotations");
        if (annotationsArr != null) {
            for (int i = 0; i < annotationsArr.length(); i++) {
                JSONObject obj = annotationsArr.optJSONObject(i);
                if (obj == null) continue;
                String ann = ns(obj.optString("title", null));
                String body = ns(obj.optString("body", null));
                if (ann == null && body == null) continue;
                Annotation a = new Annotation();
                a.title = ann;
                a.body = body;
                t.annotations.add(a);
            }
        }

        JSONObject stats = json.optJSONObject("stats");
        if (stats != null) {
            t.collectedCount = stats.optInt("collected_count", 0);
            t.riddenCount = stats.optInt("ridden_count", 0);
            t.ratingAvg = stats.optDouble("rating_avg", 0);
            t.ratingCount = stats.optInt("rating_count", 0);
            t.viewCount = stats.optInt("view_count", 0);
        }

        JSONObject completion = json.optJSONObject("my_completion");
        if (completion != null) {
            t.hasCompletion = true;
            t.completed = completion.optBoolean("completed", false);
            // completedAt is read as a long and stays 0 when absent.
            t.completedAt = completion.optLong("completed_at", 0);
            t.coveragePct = completion.optDouble("coverage_pct", 0);
            t.bestCoveragePct = completion.optDouble("best_coverage_pct", 0);
        }
        return t;
    }

    /**
     * Reads owner, route and stats values from top-level keys such as owner_id and distance_km
     * instead of from nested objects.
     */
    public static TrailGuide fromJsonSummary(JSONObject json) {
        TrailGuide t = new TrailGuide();
        t.id = json.optString("id", "");
        t.slug = ns(json.optString("slug", null));
        t.gpxId = ns(json.optString("gpx_id", null));
        t.title = json.optString("title", "");
        t.summary = ns(json.optString("summary", null));
        t.coverUrl = ns(json.optString("cover_url", null));
        t.coverImageUrl = t.coverUrl;

        t.ownerId = ns(json.optString("owner_id", null));
        t.ownerName = ns(json.optString("owner_name", null));
        t.ownerAvatar = ns(json.optString("owner_avatar", null));

        t.country = ns(json.optString("country", null));
        t.continent = ns(json.optString("continent", null));
        t.difficulty = ns(json.optString("difficulty", null));
        t.distanceKm = json.optDouble("distance_km", 0);
        t.offRoadPercentage = json.optInt("off_road_percentage", 0);

        t.collectedCount = json.optInt("collected_count", 0);
        t.riddenCount = json.optInt("ridden_count", 0);
        t.ratingAvg = json.optDouble("rating_avg", 0);
        t.ratingCount = json.optInt("rating_count", 0);
        t.viewCount = json.optInt("view_count", 0);

        addTags(t, json.optJSONArray("tags"));
        t.createdAt = parseCreatedAt(json.optString("created_at", ""));
        return t;
    }

    /**
     * An empty, null or "null" string gives the current time; any other text is handed to
     * SocialPost.parseDate.
     */
    public static long parseCreatedAt(String s) {
        return ns(s) == null ? System.currentTimeMillis() : SocialPost.parseDate(s);
    }

    /**
     * Appends non-blank tags to t.tags in order, so calling it twice duplicates them; a null array
     * is ignored.
     */
    public static void addTags(TrailGuide t, JSONArray tagsArr) {
        if (tagsArr == null) return;
        for (int i = 0; i < tagsArr.length(); i++) {
            String tag = ns(tagsArr.optString(i, null));
            if (tag != null) t.tags.add(tag);
        }
    }

    public String getPlainSummary() {
        if (summary == null) return null;
        // Markup is stripped before truncating to 150 characters plus "…".
        String plain = summary.replaceAll("<[^>]*>", "").trim();
        return plain.length() > 150 ? plain.substring(0, 150) + "…" : plain;
    }

    public String getDistanceText() {
        // Non-positive distances give null, including the 0 default left when no route data was
        // parsed.
        if (distanceKm <= 0) return null;
        return UnitUtils.formatDistance(distanceKm);
    }
}
