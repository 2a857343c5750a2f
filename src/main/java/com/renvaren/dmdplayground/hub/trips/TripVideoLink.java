package com.renvaren.dmdplayground.hub.trips;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiny, dependency-free YouTube reference parser for the per-trip video
 * link. A reference is EITHER a bare 11-char video id OR a watch URL; both
 * reduce to the id.
 *
 * <p>Anything that isn't a YouTube host, or doesn't yield a well-formed
 * id, parses to {@code null}. No network, no exceptions.
 */
public final class TripVideoLink {

    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    /**
     * Group 1 is the authority (user info and port included), group 2 the path, group 3 the query.
     * The scheme is optional, so "youtu.be/abcdefghijk" also matches.
     */
    private static final Pattern URL = Pattern.compile(
            "^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?([^/?#]+)([^?#]*)(?:\\?([^#]*))?.*$");
    private static final Pattern PATH_ID = Pattern.compile(
            "^/(?:embed|shorts|live|v)/([^/?#]+)");

    private TripVideoLink() {
    }

    /**
     * The video id for {@code input} (a bare id or a YouTube URL), or null
     * when it isn't a YouTube id/URL we recognise.
     */
    public static String parseId(String input) {
        if (input == null) {
            return null;
        }
        String s = input.trim();
        // Inputs longer than 500 characters are rejected before any regex work.
        if (s.isEmpty() || s.length() > 500) {
            return null;
        }
        // Bare id.
        if (ID.matcher(s).matches()) {
            return s;
        }
        Matcher m = URL.matcher(s);
        if (!m.matches()) {
            return null;
        }
        // Lowercased, then user info and port are stripped. "m.youtube.com:443" reduces to
        // "youtube.com".
        String host = m.group(1).toLowerCase(Locale.US);
        int at = host.indexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        } else if (host.startsWith("m.")) {
            host = host.substring(2);
        } else if (host.startsWith("music.")) {
            host = host.substring(6);
        }
        if (!(host.equals("youtube.com")
                || host.equals("youtu.be")
                || host.equals("youtube-nocookie.com"))) {
            return null;
        }
        String path = m.group(2) == null ? "" : m.group(2);
        String query = m.group(3) == null ? "" : m.group(3);
        String candidate;
        if (host.equals("youtu.be")) {
            // For youtu.be the id is the path without surrounding slashes: "/abcdefghijk/" gives
            // "abcdefghijk".
            candidate = trimSlashes(path);
        } else {
            // The v query parameter takes precedence. The /embed, /shorts, /live and /v paths are
            // tried only when it is absent or empty.
            candidate = param(query, "v");
            if (candidate == null) {
                Matcher p = PATH_ID.matcher(path);
                candidate = p.find() ? p.group(1) : null;
            }
        }
        if (candidate == null) {
            return null;
        }
        // Keeps only the first path segment, for example "abcdefghijk/extra" gives "abcdefghijk".
        int slash = candidate.indexOf('/');
        if (slash >= 0) {
            candidate = candidate.substring(0, slash);
        }
        // The final 11-character check rejects percent-escapes, over-long values and any other
        // leftover.
        return ID.matcher(candidate).matches() ? candidate : null;
    }

    public static boolean isValid(String input) {
        return parseId(input) != null;
    }

    /** The canonical watch URL for an id. */
    public static String watchUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    /** The public YouTube thumbnail for an id. */
    public static String thumbUrl(String videoId) {
        return "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
    }

    private static String trimSlashes(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == '/') {
            a++;
        }
        while (b > a && s.charAt(b - 1) == '/') {
            b--;
        }
        return s.substring(a, b);
    }

    private static String param(String query, String key) {
        if (query.isEmpty()) {
            return null;
        }
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                String v = kv.substring(eq + 1);
                // An empty value counts as absent, which lets parseId fall back to the path forms.
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }
}
