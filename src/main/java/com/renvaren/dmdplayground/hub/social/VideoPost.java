/*
 * Parses a video entry from JSON into public fields and builds its play and thumbnail links.
 * Missing text fields become null through nullIfEmpty, except id and title, which default to
 * empty. A missing created_at uses the current time. getPlayableUrl prefers a direct video URL and
 * otherwise builds a YouTube watch link from the id; a thumbnail link exists only when a YouTube
 * id is present.
 */
package com.renvaren.dmdplayground.hub.social;

import org.json.JSONObject;

public class VideoPost {
    public String id;
    public String title;
    public String description;
    public String youtubeId;
    public String videoUrl;
    public String category;
    public String community;
    public String userId;
    public String userName;
    public String userAvatar;
    public int viewCount;
    public int likeCount;
    public int commentCount;
    public long createdAt;

    public static VideoPost fromJson(JSONObject obj) {
        VideoPost v = new VideoPost();
        v.id = obj.optString("id", "");
        v.title = obj.optString("title", "");
        v.description = nullIfEmpty(obj.optString("description", null));
        v.youtubeId = nullIfEmpty(obj.optString("youtube_id", null));
        v.videoUrl = nullIfEmpty(obj.optString("video_url", null));
        v.category = nullIfEmpty(obj.optString("category", null));
        v.community = nullIfEmpty(obj.optString("community", null));
        v.userId = nullIfEmpty(obj.optString("user_id", null));
        v.userName = nullIfEmpty(obj.optString("user_name", null));
        v.userAvatar = nullIfEmpty(obj.optString("user_avatar", null));
        // Counts are stored as sent, with no floor at 0.
        v.viewCount = obj.optInt("view_count", 0);
        v.likeCount = obj.optInt("like_count", 0);
        v.commentCount = obj.optInt("comment_count", 0);
        String ts = obj.optString("created_at", "");
        v.createdAt = ts.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(ts);
        return v;
    }

    public static String nullIfEmpty(String s) {
        // Treats the literal text "null" like a missing value, since optString can produce it for
        // a JSON null.
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    public String getPlayableUrl() {
        if (videoUrl != null && !videoUrl.isEmpty()) return videoUrl;
        if (youtubeId != null && !youtubeId.isEmpty()) return "https://www.youtube.com/watch?v=" + youtubeId;
        return null;
    }

    public String getThumbnailUrl() {
        if (youtubeId != null && !youtubeId.isEmpty()) return "https://img.youtube.com/vi/" + youtubeId + "/hqdefault.jpg";
        return null;
    }
}
