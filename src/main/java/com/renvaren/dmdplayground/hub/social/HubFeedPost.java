/*
 * Turns one feed JSON object into a record of public fields and formats the record's age for
 * display. fromJson reads each key with an opt default, folds missing, empty or "null" strings
 * into null through jsonNullish, and passes the text fields through decodeContent. It reads
 * created_at as epoch seconds or, failing that, through parseIsoDate. decodeContent uses Android's
 * HTML renderer only when a known tag appears, and otherwise makes one entity pass. getTimeAgo
 * later compares createdAt, always in milliseconds, against the current clock.
 */
package com.renvaren.dmdplayground.hub.social;

import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Single feed item, parsed manually from JSON.
 */
public class HubFeedPost {

    public String id;
    public String type;
    public String userId;
    public String userName;
    public String userAvatar;
    public String country;
    public String content;
    public String image;
    public String referenceId;
    public String referenceType;
    public String referenceTitle;
    public String referenceThumbnail;
    public String description;
    public int likeCount;
    public int commentCount;
    public long createdAt;
    public boolean isLiked;
    public boolean isOwn;
    public boolean isAwardPost;

    /**
     * A null type counts as a post; fromJson leaves type null when the key is absent or holds JSON
     * null.
     */
    public boolean isPost() {
        return type == null || "post".equals(type);
    }

    public static HubFeedPost fromJson(JSONObject obj) {
        HubFeedPost p = new HubFeedPost();
        p.id = obj.optString("id", "");
        // isNull is true for both a missing key and a JSON null, so either case stores null here.
        p.type = obj.isNull("type") ? null : obj.optString("type", "post");
        p.userId = obj.optString("user_id", "");
        p.userName = obj.optString("user_name", "");
        // A JSON null comes back from optString as the text "null", so jsonNullish folds that, an
        // empty string and a missing key into null.
        p.userAvatar = jsonNullish(obj.optString("user_avatar", null));
        p.content = decodeContent(jsonNullish(obj.optString("content", null)));
        p.image = jsonNullish(obj.optString("image", null));
        p.referenceId = jsonNullish(obj.optString("reference_id", null));
        p.referenceType = jsonNullish(obj.optString("reference_type", null));
        p.referenceTitle = decodeContent(jsonNullish(obj.optString("reference_title", null)));
        p.referenceThumbnail = jsonNullish(obj.optString("reference_thumbnail", null));
        p.description = decodeContent(jsonNullish(obj.optString("description", null)));
        p.country = jsonNullish(obj.optString("country", null));
        p.likeCount = obj.optInt("like_count", 0);
        p.commentCount = obj.optInt("comment_count", 0);
        p.isLiked = obj.optBoolean("is_liked", false);
        p.isOwn = obj.optBoolean("is_own", false);
        // Posts by the "system" user are treated as award posts too.
        p.isAwardPost = obj.optBoolean("is_award_post", false) || "system".equals(p.userId);
        // optString also renders a JSON number as its decimal text, so numeric and string
        // timestamps both reach the parse below.
        String createdStr = obj.optString("created_at", "");
        if (!createdStr.isEmpty()) {
            try {
                // A numeric value is read as seconds, for example "1500" becomes 1500000 ms.
                p.createdAt = Long.parseLong(createdStr) * 1000L;
            } catch (NumberFormatException e) {
                p.createdAt = parseIsoDate(createdStr);
            }
        } else {
            // With no timestamp the post counts as created now, so getTimeAgo shows "now".
            p.createdAt = System.currentTimeMillis();
        }
        return p;
    }

    /**
     * Text may arrive as HTML or with escaped entities. When markup tags are
     * present the text is rendered to plain text; otherwise only entities are
     * decoded, so plain text such as "3 < 5" stays unchanged.
     */
    static String decodeContent(String raw) {
        if (raw == null) return null;
        // With neither '<' nor '&' there is nothing to decode, so the same string is returned.
        if (raw.indexOf('<') < 0 && raw.indexOf('&') < 0) return raw;
        // find() means a single known tag anywhere sends the whole text to the HTML renderer; trim
        // drops whitespace left around the result, such as line breaks from block tags.
        if (SYNTH_TAG.matcher(raw).find()) {
            return Html.fromHtml(raw.replace("\r\n", "\n"),
                    Html.FROM_HTML_MODE_COMPACT).toString().trim();
        }
        return decodeEntityPass(raw);
    }

    /**
     * Matches opening, closing or self-closing forms of the listed tags, with attributes after
     * whitespace, in any case. "<BR/>", "</p>" and "<a href=x>" match, while "<abbr>" and "<5" do
     * not, because the name must be followed by whitespace, '/' or '>'.
     */
    private static final Pattern SYNTH_TAG = Pattern.compile(
            "</?(p|br|div|b|i|u|strong|em|a|ul|ol|li|span)(\\s[^>]*)?/?>",
            Pattern.CASE_INSENSITIVE);

    /** One minimal entity-decoding pass (named ones we care about + numeric). */
    private static String decodeEntityPass(String raw) {
        // This is a single pass, so "&amp;lt;" becomes "&lt;", not "<".
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '&') { out.append(c); continue; }
            int semi = raw.indexOf(';', i);
            // A -1 result means there is no semicolon, so the '&' is kept. The length cap stops a
            // distant ';' from forming a name; in "a & b; c" the name would be " b", which matches
            // nothing, so '&' is copied.
            if (semi <= i || semi - i > 10) { out.append(c); continue; }
            String name = raw.substring(i + 1, semi);
            String decoded = null;
            switch (name) {
                case "amp":  decoded = "&"; break;
                case "lt":   decoded = "<"; break;
                case "gt":   decoded = ">"; break;
                case "quot": decoded = "\""; break;
                case "apos": decoded = "'"; break;
                case "nbsp": decoded = " "; break;
                default:
                    try {
                        // Numeric forms work like this: "&#x41;" and "&#65;" both give "A". A bad
                        // number or an invalid code point throws an IllegalArgumentException
                        // (NumberFormatException is a subclass). That leaves decoded null, so the
                        // '&' is copied literally.
                        if (name.startsWith("#x") || name.startsWith("#X")) {
                            decoded = new String(Character.toChars(
                                    Integer.parseInt(name.substring(2), 16)));
                        } else if (name.startsWith("#")) {
                            decoded = new String(Character.toChars(
                                    Integer.parseInt(name.substring(1))));
                        }
                    } catch (IllegalArgumentException ignored) {}
            }
            if (decoded != null) {
                out.append(decoded);
                // Setting i to the semicolon lets the loop's i++ resume just after the entity.
                i = semi;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String jsonNullish(String value) {
        // For example "" , "null" and null all become null, while "none" is kept.
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        return value;
    }

    /** Parse ISO 8601 date string to millis, trying several common formats. */
    public static long parseIsoDate(String iso) {
        // SimpleDateFormat.parse accepts a matching prefix and ignores trailing text. A zone-less
        // pattern placed earlier would read an input with an offset as UTC and drop the offset, so
        // the more specific patterns come first.
        String[] fmts = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
        };
        for (String fmt : fmts) {
            try {
                // A new formatter is made for each attempt, so the static method shares no
                // formatter state between calls.
                SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
                // Only the last two patterns carry no zone field and are read as UTC.
                if (!fmt.contains("X") && !fmt.contains("Z")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date d = sdf.parse(iso);
                if (d != null) return d.getTime();
            } catch (Exception e) {
                // try next format
            }
        }
        // When no pattern fits, the current time is returned, so the post shows as "now".
        return System.currentTimeMillis();
    }

    public String getTimeAgo() {
        // Integer seconds since creation. A createdAt in the future gives a negative delta, which
        // also shows "now".
        long delta = (System.currentTimeMillis() - createdAt) / 1000L;
        if (delta < 60) return "now";
        long minutes = delta / 60;
        // For example, 7200 s gives 120 min, which is not below 60, so the method goes on to the
        // hours step and returns "2h".
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h";
        long days = hours / 24;
        if (days < 30) return days + "d";
        long months = days / 30;
        if (months < 12) return months + "mo";
        // Months are 30-day blocks, so 360 days is 12 months and reaches this line while days /
        // 365 is 0. The max turns that into "1y".
        return Math.max(1L, days / 365) + "y";
    }
}
