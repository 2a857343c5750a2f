package com.renvaren.dmdplayground.devices.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu configuration decoded from a compact JSON payload of the form
 * {@code {"r":?,"c":[…]}}: an optional region key and an ordered list of
 * collection keys.
 */
public final class RemoteMenuConfig {

    /** Region key, or null when unspecified. */
    public final String region;
    /** Collection keys in payload order. Never null. */
    public final List<String> collections;

    public RemoteMenuConfig(String region, List<String> collections) {
        // An empty region is stored as null, so isEmpty treats it as absent and toJson omits "r".
        this.region = (region == null || region.isEmpty()) ? null : region;
        // Copied into an unmodifiable list: later changes to the caller's list do not show here,
        // and collections cannot be modified.
        this.collections = ((collections == null) ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(collections)));
    }

    /** True when the payload carried nothing at all. */
    public boolean isEmpty() {
        return region == null && collections.isEmpty();
    }

    /**
     * Decode one payload. Unknown keys are ignored and absent keys leave the
     * field empty/null — never an error.
     */
    public static RemoteMenuConfig parse(String json) {
        // Null or empty input gives an empty config instead of an exception.
        if (json == null || json.isEmpty()) return new RemoteMenuConfig(null, null);
        try {
            // Any parse failure, including a top-level array or plain text, ends in the catch
            // below with an empty config.
            JSONObject o = new JSONObject(json);
            String region = o.optString("r", null);

            List<String> cols = new ArrayList<>();
            JSONArray ca = o.optJSONArray("c");
            if (ca != null) {
                for (int i = 0; i < ca.length(); i++) {
                    String k = ca.optString(i, null);
                    // Skip null, empty and duplicate keys.
                    if (k != null && !k.isEmpty() && !cols.contains(k)) cols.add(k);
                }
            }
            return new RemoteMenuConfig(region, cols);
        } catch (Exception ignored) {
            // Malformed payload → treat as an empty config.
            return new RemoteMenuConfig(null, null);
        }
    }

    /**
     * Parse and drop collections rejected by {@code collectionOk}; the rest
     * keep their order. An empty result falls back to the
     * {@code ESRI_SATELLITE} region with no collections.
     */
    public static RemoteMenuConfig filter(String json, Predicate<String> collectionOk) {
        RemoteMenuConfig parsed = parse(json);
        List<String> cols = new ArrayList<>();
        for (String col : parsed.collections) {
            // A null predicate keeps every collection.
            if (collectionOk == null || collectionOk.test(col)) cols.add(col);
        }
        RemoteMenuConfig out = new RemoteMenuConfig(parsed.region, cols);
        // The fallback applies only when the region is null and no collection survives. A payload
        // with a region keeps it even if every collection is rejected. {"c":["a"]} with "a"
        // rejected gives region ESRI_SATELLITE.
        return out.isEmpty() ? new RemoteMenuConfig("ESRI_SATELLITE", null) : out;
    }

    /**
     * Encode this menu in the form {@link #parse} decodes:
     * {@code {"r":?,"c":[…]}}. Empty string when encoding fails.
     */
    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            if (region != null) o.put("r", region);
            JSONArray ca = new JSONArray();
            for (String c : collections) ca.put(c);
            // "c" is always written, even as an empty array, and parse reads back the same region
            // and list.
            o.put("c", ca);
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
