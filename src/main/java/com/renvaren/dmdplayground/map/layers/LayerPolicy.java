package com.renvaren.dmdplayground.map.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Which sources can be served offline at all
 *
 * <p>A built-in forbid-list always applies and needs no network. The hub library, when it is
 * available, then adds per library id and per tile host whether offline use is allowed.
 */
public abstract class LayerPolicy {

    /** Hosts (and their subdomains) that are never allowed offline */
    public static final String[] forbiddenHosts = {
            "tile.openstreetmap.org",
    };

    /** Hosts refused while no library table is available */
    public static final String[] restrictedHosts = {
            "cache.kartverket.no",
    };

    /**
     * WARN_OWN_LAYER sits between the two: nothing forbids the layer, but the library does not
     * vouch for it either.
     */
    public enum AccessResult { ALLOWED, WARN_OWN_LAYER, FORBIDDEN }

    /** Hosts like forbiddenHosts - nested subdomains count too, foreign hosts do not */
    public static boolean isForbiddenHost(@Nullable String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        for (String forbidden : forbiddenHosts) {
            // The "." prefix limits suffix matches to whole labels. "a.tile.openstreetmap.org"
            // matches, "mytile.openstreetmap.org" does not.
            if (lower.equals(forbidden) || lower.endsWith("." + forbidden)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllowedHost(@Nullable String host, @Nullable AccessTable table) {
        String host2 = TileUrls.hostOf(host);
        // An argument that yields no host is refused rather than allowed.
        if (host2.isEmpty()) {
            return false;
        }
        // The forbid-list always wins
        if (isForbiddenHost(host2)) {
            return false;
        }
        // With a table (the cached hub library) its per-host rule applies - hosts it does not
        // mention are allowed
        if (table != null && !table.hasNoEntries()) {
            Boolean offlineOk = table.offlineOkByHost.get(host2);
            return offlineOk == null || offlineOk;
        }
        // Without a table only the restricted hosts are refused
        for (String restricted : restrictedHosts) {
            // This is an exact match, unlike the forbid-list, so subdomains of a restricted host
            // are not refused here.
            if (host2.equals(restricted)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The offline access answer for a layer. WARN_OWN_LAYER means that the library knows neither
     * the layer's library id nor any of its tile hosts
     */
    @NonNull
    public static AccessResult checkAccess(@Nullable LayerSpec spec, @Nullable AccessTable table) {
        // A spec without tile templates cannot be checked, so it is refused.
        if (spec == null || spec.tiles == null || spec.tiles.isEmpty()) {
            return AccessResult.FORBIDDEN;
        }
        // The forbid-list runs before the library lookup, so no library entry can allow a
        // forbidden host.
        for (String template : spec.tiles) {
            if (isForbiddenHost(TileUrls.hostOf(template))) {
                return AccessResult.FORBIDDEN;
            }
        }
        AccessTable usedTable = table != null ? table : AccessTable.EMPTY;
        // An entry for the library id decides alone, whatever the host entries say.
        if (spec.libraryId != null) {
            Boolean offlineOk = usedTable.offlineOkById.get(spec.libraryId);
            if (offlineOk != null) {
                return offlineOk ? AccessResult.ALLOWED : AccessResult.FORBIDDEN;
            }
        }
        // Tiles with several hosts: cacheable only if every known host allows it
        Boolean sawAllowed = null;
        for (String template : spec.tiles) {
            Boolean offlineOk = usedTable.offlineOkByHost.get(TileUrls.hostOf(template));
            if (offlineOk == null) {
                continue;
            }
            if (!offlineOk) {
                return AccessResult.FORBIDDEN;
            }
            sawAllowed = Boolean.TRUE;
        }
        return sawAllowed != null ? AccessResult.ALLOWED : AccessResult.WARN_OWN_LAYER;
    }

    /** The hub library's offline_ok flags, by library id and by tile host */
    public static final class AccessTable {

        /**
         * A shared instance with mutable maps: callers must never put into it.
         */
        public static final AccessTable EMPTY = new AccessTable();

        public final Map<String, Boolean> offlineOkById = new HashMap<>();
        public final Map<String, Boolean> offlineOkByHost = new HashMap<>();

        public static AccessTable fromJson(@Nullable String json) {
            AccessTable table = new AccessTable();
            if (json == null || json.isEmpty()) {
                return table;
            }
            try {
                org.json.JSONArray entries = new org.json.JSONObject(json).optJSONArray("entries");
                if (entries == null) {
                    return table;
                }
                for (int i = 0; i < entries.length(); i++) {
                    org.json.JSONObject entry = entries.optJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    // An entry without offline_ok counts as forbidding.
                    boolean offlineOk = entry.optBoolean("offline_ok", false);
                    String id = entry.optString("id", "");
                    if (!id.isEmpty()) {
                        // Duplicate ids: the last entry wins, unlike hosts, which are combined
                        // below.
                        table.offlineOkById.put(id, offlineOk);
                    }
                    org.json.JSONObject spec = entry.optJSONObject("spec");
                    org.json.JSONArray tiles = spec != null ? spec.optJSONArray("tiles") : null;
                    if (tiles == null) {
                        continue;
                    }
                    for (int t = 0; t < tiles.length(); t++) {
                        String host = TileUrls.hostOf(tiles.optString(t, ""));
                        if (host.isEmpty()) {
                            continue;
                        }
                        // Pessimistic per host: one forbidding entry decides
                        Boolean current = table.offlineOkByHost.get(host);
                        // Two entries naming the same host with true and false leave false,
                        // whichever comes first.
                        table.offlineOkByHost.put(host, current == null ? offlineOk : (current && offlineOk));
                    }
                }
            } catch (Exception ignored) {
                // A broken answer keeps what was parsed so far
            }
            return table;
        }

        public boolean hasNoEntries() {
            return offlineOkById.isEmpty() && offlineOkByHost.isEmpty();
        }
    }
}
