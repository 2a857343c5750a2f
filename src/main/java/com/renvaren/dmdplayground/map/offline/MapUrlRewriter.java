package com.renvaren.dmdplayground.map.offline;

/** Rewrites map URLs from the CDN host to the mirror host. */
public abstract class MapUrlRewriter {

    private static final String CDN_HOST = "primary-host.example";
    private static final String MIRROR_HOST = "mirror-host.example";

    /**
     * Swaps the host only when {@code toMirror} is set and the URL's host is
     * exactly the CDN host (case-insensitive); every other URL is returned
     * unchanged.
     */
    public static String rewriteHost(String url, boolean toMirror) {
        if (!toMirror || url == null || url.isEmpty()) return url;
        // The host runs from after "://" to the first '/'. A port stays part of the host, so
        // "primary-host.example:443" is not rewritten.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) return url;
        int hostStart = schemeEnd + 3;
        int pathStart = url.indexOf('/', hostStart);
        String host = pathStart < 0 ? url.substring(hostStart)
                : url.substring(hostStart, pathStart);
        if (!CDN_HOST.equalsIgnoreCase(host)) return url;
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return url.substring(0, hostStart) + MIRROR_HOST + rest;
    }
}
