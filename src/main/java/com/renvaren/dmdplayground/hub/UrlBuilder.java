package com.renvaren.dmdplayground.hub;

/** Joins a hub base URL and an API path. */
public final class UrlBuilder {

    private UrlBuilder() {}

    /** The path with one leading slash; null gives "". */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("/") ? path : "/" + path;
    }

    /** base + path; versioned adds the API version query (v=3) the hub's newer endpoints take. */
    public static String build(String base, String path, boolean versioned) {
        String url = base + path;
        if (!versioned) return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "v=3";
    }
}
