/*
 * Builds an article record from a JSON object, copying snake_case keys into public fields. Absent
 * text, JSON nulls and the literal "null" become null through s(). Timestamps are parsed into
 * epoch milliseconds with SocialPost.parseDate. formatDate, location and youtubeVideoId then
 * derive display values from the parsed fields, preferring the publish time over the creation
 * time.
 */
package com.renvaren.dmdplayground.hub.social;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** An article parsed from JSON. */
public class Article {
    public String articleId;
    public String title;
    public String excerpt;
    public String thumbnail;
    public String category;
    public String community;
    public String author;
    public String authorId;
    public String authorAvatar;
    public int viewCount;
    public int commentCount;
    /** Timestamps in epoch milliseconds. */
    public long createdAtMillis;
    public long publishedAtMillis;

    // Full-detail fields.
    public String content;
    public String content2;
    public String image2;
    public String youtubeLink;
    public String continent;
    public String country;
    public String authorBio;
    public String writerDisclosure;

    /**
     * Null, empty and the literal text "null" all collapse to null, so callers test a single case
     * for absence.
     */
    public static String s(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    public static Article fromJson(JSONObject o) {
        Article a = new Article();
        // id and title default to "" rather than null, unlike the other text fields.
        a.articleId = o.optString("id", "");
        a.title = o.optString("title", "");
        a.excerpt = s(o.optString("excerpt", null));
        a.thumbnail = s(o.optString("thumbnail", null));
        a.category = s(o.optString("category", null));
        a.community = s(o.optString("community", null));
        a.author = s(o.optString("author", null));
        a.authorId = s(o.optString("author_id", null));
        a.authorAvatar = s(o.optString("author_avatar", null));
        a.viewCount = o.optInt("view_count", 0);
        a.commentCount = o.optInt("comment_count", 0);
        a.content = s(o.optString("content", null));
        a.content2 = s(o.optString("content2", null));
        a.image2 = s(o.optString("image2", null));
        a.youtubeLink = s(o.optString("youtube_link", null));
        a.continent = s(o.optString("continent", null));
        a.country = s(o.optString("country", null));
        a.authorBio = s(o.optString("author_bio", null));
        a.writerDisclosure = s(o.optString("writer_disclosure", null));

        String ca = o.optString("created_at", "");
        // A missing created_at becomes the parse time. An unparsable one also ends up as the
        // current time, because parseDate falls back to now.
        a.createdAtMillis = ca.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(ca);
        String pa = o.optString("published_at", "");
        // 0 means not published; formatDate reads 0 as absent and uses createdAtMillis instead.
        a.publishedAtMillis = pa.isEmpty() ? 0L : SocialPost.parseDate(pa);
        return a;
    }

    /** e.g. "Jul 15, 2024" — from publish date, falling back to created date. */
    public String formatDate() {
        long t = publishedAtMillis > 0 ? publishedAtMillis : createdAtMillis;
        // No time zone is set on the formatter, so the date follows the device default zone.
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(t));
    }

    /** "Europe · Spain", or null. */
    public String location() {
        if (continent == null && country == null) return null;
        StringBuilder sb = new StringBuilder();
        if (continent != null) sb.append(continent);
        // The separator is added only when both parts are present, so a lone country gives just
        // "Spain".
        if (continent != null && country != null) sb.append(" · ");
        if (country != null) sb.append(country);
        return sb.toString();
    }

    /** Extract an 11-char YouTube video id from a URL or a bare id, or null. */
    public String youtubeVideoId() {
        if (youtubeLink == null || youtubeLink.isEmpty()) return null;
        Matcher m = Pattern.compile(
                "(?:watch\\?v=|youtu\\.be/|embed/)([\\w-]{11})").matcher(youtubeLink);
        if (m.find()) return m.group(1);
        // With no URL marker, a value of exactly 11 word or hyphen characters is taken as the id
        // itself.
        if (youtubeLink.matches("[\\w-]{11}")) return youtubeLink;
        return null;
    }
}
