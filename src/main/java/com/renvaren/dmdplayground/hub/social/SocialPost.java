/*
 * Builds a feed post from a JSON object. Absent text, JSON nulls and the literal "null" become
 * null through s(). HTML in the content, reference title and description is turned into plain text
 * by stripHtml. parseImages collects up to four distinct image URLs. created_at accepts either
 * epoch seconds or a date string read by parseDate, and timeAgo and isPost are helpers over the
 * parsed fields.
 */
package com.renvaren.dmdplayground.hub.social;

import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One feed post parsed from JSON.
 */
public class SocialPost {
    public String postId;
    public String type;          // null is treated as a post
    public String userId;
    public String userName;
    public String userAvatar;
    public String content;
    public String firstImage;
    /**
     * Unmodifiable list of at most four URL strings from parseImages. firstImage mirrors its first
     * entry.
     */
    public List images = Collections.emptyList();

    public String referenceId;
    public String referenceType;
    public String referenceTitle;
    public String referenceThumbnail;
    public String description;
    public String country;

    public int likeCount;
    public int commentCount;
    public boolean liked;
    public boolean own;
    /**
     * Also forced true when the user id is "system".
     */
    public boolean awardPost;

    public long createdAtMillis;

    /** Treats null, empty and the literal "null" as absent. */
    public static String s(String v) {
        return (v == null || v.isEmpty() || "null".equals(v)) ? null : v;
    }

    public static String stripHtml(String in) {
        if (in == null) return null;
        // Text with neither a '<' nor a '&' is returned unchanged.
        if (in.indexOf('<') < 0 && in.indexOf('&') < 0) return in;   // common case: no tags/entities
        // Does it actually contain a known HTML tag? Only tags get the HTML treatment (so literal
        // text like "a < b" is left alone).
        boolean hasTag = Pattern.compile(
                "</?(p|br|div|b|i|u|strong|em|a|ul|ol|li|span)(\\s[^>]*)?/?>",
                Pattern.CASE_INSENSITIVE).matcher(in).find();
        // Only the listed tag names count as HTML. Other angle-bracket text takes the entity-only
        // path below.
        if (hasTag) {
            // Real HTML: fromHtml handles tags + entities. Normalize CRLF first.
            in = in.replace("\r\n", "\n");
            // Compact mode followed by trim drops the leading and trailing whitespace that block
            // tags produce.
            return Html.fromHtml(in, Html.FROM_HTML_MODE_COMPACT)
                    .toString().trim();
        }
        // Entities only: decode them without parsing any tags, so decoded markup stays plain text.
        return decodeEntities(in);
    }

    /** Decode a conservative set of HTML entities (named + numeric). */
    public static String decodeEntities(String in) {
        StringBuilder sb = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); ) {
            char c = in.charAt(i);
            if (c == '&') {
                int semi = in.indexOf(';', i);
                // An entity must close with ';' within 10 characters of the '&'. For example,
                // "&amp;" has its ';' 4 characters on. Otherwise the '&' is copied literally and
                // scanning continues with the next character.
                if (semi > i && semi - i <= 10) {
                    String ent = in.substring(i + 1, semi);
                    String rep = null;
                    switch (ent) {
                        case "lt":   rep = "<"; break;
                        case "gt":   rep = ">"; break;
                        case "amp":  rep = "&"; break;
                        case "quot": rep = "\""; break;
                        case "apos": rep = "'"; break;
                        // A non-breaking space is decoded to an ordinary space.
                        case "nbsp": rep = " "; break;
                        default:
                            // Numeric refs such as "&#65;" and "&#x41;" both give "A". A bad
                            // number or a code point outside Unicode throws
                            // IllegalArgumentException (NumberFormatException is one), so rep
                            // stays null and the text stays raw.
                            try {
                                if (ent.startsWith("#x") || ent.startsWith("#X")) {
                                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                                } else if (ent.startsWith("#")) {
                                    rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                                }
                            } catch (IllegalArgumentException ignored) { /* leave raw */ }
                            break;
                    }
                    // On a match the scan jumps past the ';'. An unknown name such as "&foo;"
                    // leaves rep null, so the '&' is copied as is.
                    if (rep != null) { sb.append(rep); i = semi + 1; continue; }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public static SocialPost fromJson(JSONObject o) {
        SocialPost p = new SocialPost();
        p.postId = o.optString("id", "");
        // A missing key and a JSON null both give null here, because isNull is true for both.
        // isPost treats null as a post.
        p.type = o.isNull("type") ? null : o.optString("type", "post");
        // User id and name default to "" rather than null.
        p.userId = o.optString("user_id", "");
        p.userName = o.optString("user_name", "");
        p.userAvatar = s(o.optString("user_avatar", null));
        // Post and reference text are converted from HTML to plain text.
        p.content = stripHtml(s(o.optString("content", null)));
        // The single "image" value is used only when the array yields no usable URL.
        p.images = parseImages(o.optJSONArray("images"), s(o.optString("image", null)));
        p.firstImage = p.images.isEmpty() ? null : (String) p.images.get(0);
        p.referenceId = s(o.optString("reference_id", null));
        p.referenceType = s(o.optString("reference_type", null));
        p.referenceTitle = stripHtml(s(o.optString("reference_title", null)));
        p.referenceThumbnail = s(o.optString("reference_thumbnail", null));
        p.description = stripHtml(s(o.optString("description", null)));
        p.country = s(o.optString("country", null));
        p.likeCount = o.optInt("like_count", 0);
        p.commentCount = o.optInt("comment_count", 0);
        p.liked = o.optBoolean("is_liked", false);
        p.own = o.optBoolean("is_own", false);
        p.awardPost = o.optBoolean("is_award_post", false) || "system".equals(p.userId);

        String ca = o.optString("created_at", "");
        if (!ca.isEmpty()) {
            try {
                // A purely numeric created_at is read as epoch seconds: "1700000000" becomes
                // 1700000000000 ms.
                p.createdAtMillis = Long.parseLong(ca) * 1000L;
            } catch (NumberFormatException e) {
                // Any other text goes to parseDate, which falls back to the current time.
                p.createdAtMillis = parseDate(ca);
            }
        } else {
            p.createdAtMillis = System.currentTimeMillis();
        }
        return p;
    }

    public static List parseImages(JSONArray arr, String legacyImage) {
        List urls = new ArrayList<>();
        if (arr != null) {
            // Scanning stops once four URLs are kept. Blank and duplicate entries are skipped and
            // do not count toward the four.
            for (int i = 0; i < arr.length() && urls.size() < 4; i++) {
                String u = s(arr.optString(i, null));
                if (u != null && !urls.contains(u)) urls.add(u);
            }
        }
        if (urls.isEmpty() && legacyImage != null) urls.add(legacyImage);
        return Collections.unmodifiableList(urls);
    }

    /** Parse RFC3339 / ISO timestamps; falls back to now on failure. */
    public static long parseDate(String s) {
        // Patterns are tried in order, most specific first, and the first one that parses wins.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                // Patterns without X or Z are read as UTC. Those with X take the offset from the
                // string itself.
                if (!p.contains("X") && !p.contains("Z")) {
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // A parse failure throws and is swallowed, moving on to the next pattern.
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) { }
        }
        return System.currentTimeMillis();
    }

    /** e.g. "2h", "3d", "5mo", "now". */
    public String timeAgo() {
        // A creation time in the future gives a negative difference, which shows as "now".
        long diff = System.currentTimeMillis() - createdAtMillis;
        long s = diff / 1000L;
        if (s < 60) return "now";
        long m = s / 60;
        if (m < 60) return m + "m";
        long h = m / 60;
        if (h < 24) return h + "h";
        long d = h / 24;
        if (d < 30) return d + "d";
        // Months are 30-day blocks and years 365-day blocks. At 360 days, mo is 12, so the years
        // branch runs and max lifts 360 / 365 = 0 to "1y".
        long mo = d / 30;
        if (mo < 12) return mo + "mo";
        return Math.max(1L, d / 365) + "y";
    }

    public boolean isPost() {
        // A null type or "post" counts as a post; any other type does not.
        return type == null || "post".equals(type);
    }
}
