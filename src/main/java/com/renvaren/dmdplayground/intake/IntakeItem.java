package com.renvaren.dmdplayground.intake;

import android.net.Uri;

import java.util.Locale;

/**
 * One unit of external input: either a data URI (a file or a map link) or a
 * plain text payload, together with its MIME type and an optional name.
 */
public final class IntakeItem {
    /**
     * The factory methods set exactly ONE of {@link #uri}/{@link #text}.
     */
    public final Uri uri;
    public final String text;

    /** MIME type; {@code text/plain} for text items, as supplied for URI items. */
    public final String mime;
    /** Optional display name; the factory methods leave it null. */
    public final String name;

    public IntakeItem(Uri uri, String text, String mime, String name) {
        this.uri = uri;
        this.text = text;
        this.mime = mime;
        this.name = name;
    }

    /** A shared text payload. */
    public static IntakeItem ofText(String text) {
        return new IntakeItem(null, text, "text/plain", null);
    }

    /** A URI item with the given MIME type. */
    public static IntakeItem ofUri(Uri uri, String mime) {
        return new IntakeItem(uri, null, mime, null);
    }

    /**
     * {@code true} iff this item's URI scheme is {@code geo},
     * {@code google.navigation} or {@code dmdloc} (case-insensitive).
     */
    public boolean isMapLink() {
        // A null URI covers text items, so they are never map links.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the device locale, so a scheme such as
        // "GEO" still matches under a Turkish locale.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "geo":
            case "google.navigation":
            case "dmdloc":
                return true;
            default:
                return false;
        }
    }

    /** A plain-text item: no URI, text present. */
    public boolean isText() {
        // An item with both fields set counts as a URI item here, and toString prints its uri.
        return uri == null && text != null;
    }

    /** The text or URI string, in that order; {@code null} when neither is set. */
    public String resolveSource() {
        // Text takes precedence when both fields are set.
        if (text != null) {
            return text;
        }
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }

    /** Text goes through {@link #abbreviate} so long payloads stay legible. */
    @Override
    public String toString() {
        return "IntakeItem{"
                + (isText() ? "text=" + abbreviate(text) : "uri=" + uri)
                + ", mime=" + mime + ", name=" + name
                + '}';
    }

    /** Debug-log abbreviation so a long text doesn't flood logcat. */
    public static String abbreviate(String s) {
        if (s == null) {
            return "null";
        }
        int max = 120;
        // Strings of 120 characters or fewer come back unchanged. A 200-character string becomes
        // its first 120 characters plus "…", 121 in total.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
