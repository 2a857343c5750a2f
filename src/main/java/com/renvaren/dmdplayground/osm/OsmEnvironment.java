package com.renvaren.dmdplayground.osm;

/**
 * The OpenStreetMap servers the Improve-the-map flow can talk to: the live one and the public
 * development (test) server. webBase serves sign-in, notes and changeset pages; apiBase the 0.6 API.
 */
public enum OsmEnvironment {
    LIVE("https://www.openstreetmap.org", "https://api.openstreetmap.org/api/0.6"),
    DEV("https://master.apis.dev.openstreetmap.org", "https://master.apis.dev.openstreetmap.org/api/0.6");

    /** Where the browser returns after sign-in; the app's link handler checks this prefix. */
    private static final String REDIRECT_URI = "com.renvaren.dmd2launcher:/osm-oauth";
    private static final String APP_VERSION = "DMD-Playground-Android/1.0";

    public final String webBase;
    public final String apiBase;
    /**
     * The OAuth 2 client id the app is registered under at this server. None is registered for
     * this build, so sign-in stays off until one is set here.
     */
    public final String clientId = "";

    OsmEnvironment(String webBase, String apiBase) {
        this.webBase = webBase;
        this.apiBase = apiBase;
    }

    public boolean hasClientId() { return !clientId.isEmpty(); }

    /** True for the live server, the one edits are meant for. */
    public boolean isConfigured() { return this == LIVE; }

    /** The stored name, or LIVE for null or an unknown name. */
    public static OsmEnvironment fromName(String name) {
        if (name != null) {
            for (OsmEnvironment e : values()) if (e.name().equals(name)) return e;
        }
        return LIVE;
    }

    public static String getRedirectUri() { return REDIRECT_URI; }

    /** The created_by tag of changesets. */
    public static String getAppVersion() { return APP_VERSION; }

    public static String getUserAgent() { return APP_VERSION; }
}
