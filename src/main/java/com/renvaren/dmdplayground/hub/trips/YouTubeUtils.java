package com.renvaren.dmdplayground.hub.trips;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for accepting a YouTube URL or a bare video id, and for building watch and
 * thumbnail URLs. No network — just a defensive parse of the given text.
 */
public abstract class YouTubeUtils {

    /**
     * Exactly 11 characters from letters, digits, '_' and '-'.
     */
    public static final Pattern VIDEO_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{11}$");

    // Optional scheme, then authority (group 1), path (group 2) and query (group 3).
    public static final Pattern URL_PATTERN = Pattern.compile(
            "^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?"
                    + "([^/?#]+)"
                    + "([^?#]*)"
                    + "(?:\\?([^#]*))?.*$");
    public static final Pattern EMBED_PATH_PATTERN = Pattern.compile(
            "^/(?:embed|shorts|live|v)/([^/?#]+)");

    /**
     * Extract the 11-character video id from a YouTube watch / short / live / embed /
     * youtu.be / music.youtube.com URL, a URL with the id only as a query parameter,
     * or a bare id. Returns null when nothing usable is found.
     */
    public static String extractVideoId(String input) {
        if (input == null) return null;
        String raw = input.trim();
        // Reject blank or overlong input.
        if (raw.isEmpty() || raw.length() > 500) return null;
        // A bare id is tested first so it is never parsed as a host name.
        if (VIDEO_ID_PATTERN.matcher(raw).matches()) {
            return raw;
        }
        Matcher m = URL_PATTERN.matcher(raw);
        if (!m.matches()) {
            return null;
        }
        String host = m.group(1).toLowerCase(Locale.US);
        int at = host.indexOf('@');
        if (at >= 0) host = host.substring(at + 1);   // drop userinfo
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon); // drop port
        if (host.startsWith("www.")) host = host.substring(4);
        else if (host.startsWith("m.")) host = host.substring(2);
        else if (host.startsWith("music.")) host = host.substring(6);
        // Hosts must match exactly; any other subdomain is rejected.
        if (!host.equals("youtube.com") && !host.equals("youtu.be")
                && !host.equals("youtube-nocookie.com")) {
            return null;
        }
        String path = m.group(2) == null ? "" : m.group(2);
        String query = m.group(3) == null ? "" : m.group(3);

        String candidate = null;
        if (host.equals("youtu.be")) {
            candidate = trimSlashes(path);
        } else {
            // A v query parameter takes precedence over the path. The value is not URL-decoded.
            candidate = getQueryParam(query, "v");
            if (candidate == null) {
                Matcher pm = EMBED_PATH_PATTERN.matcher(path);
                if (pm.find()) {
                    candidate = pm.group(1);
                }
            }
        }
        if (candidate == null) return null;
        // Strip any trailing path residue and validate against the id shape.
        int slash = candidate.indexOf('/');
        // Turns youtu.be/ID/extra into ID before the shape check.
        if (slash >= 0) candidate = candidate.substring(0, slash);
        return VIDEO_ID_PATTERN.matcher(candidate).matches() ? candidate : null;
    }

    /** Watch URL for an 11-character video id. */
    public static String watchUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    /** Thumbnail JPEG URL for an 11-character video id. */
    public static String thumbnailUrl(String videoId) {
        return "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }

    public static String trimSlashes(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        // A string made only of slashes becomes "".
        return s.substring(a, b);
    }

    public static String getQueryParam(String query, String name) {
        if (query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // The name must match exactly, and the first matching pair wins.
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                String value = pair.substring(eq + 1);
                // An empty value counts as absent.
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** Whether a video id can be extracted from the input. */
    public static boolean isYouTubeUrl(String input) {
        return extractVideoId(input) != null;
    }
}
