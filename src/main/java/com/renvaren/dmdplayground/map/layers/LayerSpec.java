/*
 * Describes one map layer's tiles, zoom range, display settings and auth settings, and converts it
 * to and from JSON. fromJson fills a fresh spec and normalizes each field to an allowed value.
 * toBaseJson writes the descriptive fields, and toJson adds the id, revision, order, secret flag
 * and local fields on top. copy goes through toJson and fromJson, so a copy is normalized the same
 * way as loaded data. Small helpers answer what other code asks of a spec: its cache key, whether
 * it needs auth, and whether it uses plain HTTP.
 */
package com.renvaren.dmdplayground.map.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata of one map layer
 *
 * <p>The secret itself never lives here - {@code hasSecret} only tells whether one exists
 */
public final class LayerSpec {

    @Nullable public String id;
    public long revision;
    @NonNull public String name = "";
    @NonNull public List<String> tiles = new ArrayList<>();
    @NonNull public String scheme = "xyz";
    public int tileSize = 256;
    public int minZoom = 0;
    public int maxZoom = 19;
    /**
     * Four numbers when set; fromJson drops the whole array if any entry is missing or not a
     * number.
     */
    @Nullable public double[] bounds;
    @Nullable public String attributionText;
    @Nullable public String attributionUrl;
    @NonNull public String role = "overlay";
    public float opacity = 1.0f;
    public int order;
    public boolean plannerEnabled = true;
    public boolean dmd2Enabled = true;
    @NonNull public String authMode = "none"; // "none", "query", "header", "basic"
    @Nullable public String authParam;        // Name der Query-Param oder des Headers
    @Nullable public Map<Integer, String> tokenMap; // {zoom: Token-String}
    @NonNull public List<String> needs = new ArrayList<>();
    @Nullable public JSONObject source;
    @Nullable public String libraryId;
    @Nullable public JSONObject check;
    public boolean hasSecret;
    @Nullable public String cacheId;
    public boolean localOnly;
    @Nullable public String localNote;

    public LayerSpec() {
    }

    @NonNull
    public static LayerSpec fromJson(@Nullable JSONObject json) {
        LayerSpec spec = new LayerSpec();
        if (json == null) {
            return spec;
        }
        String id = json.optString("id", "");
        // A missing or empty id becomes null, so cacheKey and toJson treat it as absent.
        spec.id = id.isEmpty() ? null : id;
        spec.revision = json.optLong("rev", 0);
        spec.name = json.optString("name", "");
        spec.tiles = stringList(json.optJSONArray("tiles"));
        // Any scheme other than tms falls back to xyz.
        spec.scheme = "tms".equals(json.optString("scheme", "xyz")) ? "tms" : "xyz";
        // Only 512 is kept; any other size, for example 384, becomes 256.
        spec.tileSize = json.optInt("tile_size", 256) == 512 ? 512 : 256;
        spec.minZoom = clampZoom(json.optInt("min_zoom", 0));
        spec.maxZoom = clampZoom(json.optInt("max_zoom", 19));
        // Clamping comes first, then max is raised to min: min_zoom 30 and max_zoom 10 give 24 and
        // 24.
        if (spec.maxZoom < spec.minZoom) {
            spec.maxZoom = spec.minZoom;
        }
        JSONArray bounds = json.optJSONArray("bounds");
        // optDouble gives NaN for entries that are not numbers, so one bad entry drops the whole
        // bounds.
        if (bounds != null && bounds.length() == 4) {
            spec.bounds = new double[]{
                    bounds.optDouble(0), bounds.optDouble(1),
                    bounds.optDouble(2), bounds.optDouble(3)
            };
            for (double value : spec.bounds) {
                if (Double.isNaN(value)) {
                    spec.bounds = null;
                    break;
                }
            }
        }
        JSONObject attribution = json.optJSONObject("attribution");
        if (attribution != null) {
            String text = attribution.optString("text", "").trim();
            spec.attributionText = text.isEmpty() ? null : text;
            // isNull is checked first, so a JSON null url, as toBaseJson writes it, is read as no
            // url.
            String url = attribution.isNull("url") ? "" : attribution.optString("url", "");
            spec.attributionUrl = url.isEmpty() ? null : url;
        }
        spec.role = "base".equals(json.optString("role", "overlay")) ? "base" : "overlay";
        // Opacity is clamped to 0.05 through 1.0; for example, 0 becomes 0.05 and 1.5 becomes 1.0.
        spec.opacity = (float) Math.max(0.05, Math.min(1.0, json.optDouble("opacity", 1.0)));
        spec.order = json.optInt("order", 0);
        JSONObject enabled = json.optJSONObject("enabled");
        if (enabled != null) {
            spec.plannerEnabled = enabled.optBoolean("planner", true);
            spec.dmd2Enabled = enabled.optBoolean("dmd2", true);
        }
        JSONObject auth = json.optJSONObject("auth");
        if (auth != null) {
            String mode = auth.optString("mode", "none");
            // An unknown mode is stored as none, so requiresAuth is false for it.
            spec.authMode = "query".equals(mode) || "header".equals(mode) || "basic".equals(mode)
                    ? mode : "none";
            String param = auth.optString("param", "");
            spec.authParam = param.isEmpty() ? null : param;
        }
        JSONObject tokenMapObj = json.optJSONObject("token_map");
        JSONObject zMap = tokenMapObj != null ? tokenMapObj.optJSONObject("z") : null;
        // Keys are zoom levels as text. Keys that are not integers, or that lie outside 0 to 24,
        // are skipped, and the TreeMap keeps the rest sorted by zoom.
        if (zMap != null && zMap.length() > 0) {
            spec.tokenMap = new TreeMap<>();
            Iterator<String> keys = zMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    int z = Integer.parseInt(key);
                    if (z < 0 || z > 24) continue;
                    spec.tokenMap.put(z, zMap.optString(key, key));
                } catch (NumberFormatException ignored) {
                }
            }
            // A map with no usable keys becomes null, which toBaseJson writes as JSON null.
            if (spec.tokenMap.isEmpty()) {
                spec.tokenMap = null;
            }
        }
        spec.needs = stringList(json.optJSONArray("needs"));
        spec.source = json.optJSONObject("source");
        // Same null check as the attribution url, so the JSON null written by toBaseJson reads
        // back as no library id.
        String library = json.isNull("library_id") ? "" : json.optString("library_id", "");
        spec.libraryId = library.isEmpty() ? null : library;
        spec.check = json.optJSONObject("check");
        spec.hasSecret = json.optBoolean("has_secret", false);
        String cache = json.optString("cache_id", "");
        spec.cacheId = cache.isEmpty() ? null : cache;
        spec.localOnly = json.optBoolean("local_only", false);
        String note = json.optString("local_note", "");
        spec.localNote = note.isEmpty() ? null : note;
        return spec;
    }

    /**
     * Empty strings are dropped, so a tiles array of "" and "a" yields one template.
     */
    public static List<String> stringList(@Nullable JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i, "");
            if (!item.isEmpty()) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Cache key: {@code cache_id} if set, falling back to the {@code id}
     */
    @Nullable
    public String cacheKey() {
        return this.cacheId != null && !this.cacheId.isEmpty() ? this.cacheId : this.id;
    }

    @NonNull
    public LayerSpec copy() {
        // The round trip gives an independent copy, with new JSON objects for source and check,
        // and runs fromJson's normalization again.
        return fromJson(toJson());
    }

    public boolean needsToken(@NonNull String need) {
        return this.needs != null && this.needs.contains(need);
    }

    /** true if a template uses http:// or the layer needs http_only */
    public boolean usesHttp() {
        if (this.needsToken("http_only")) return true;
        if (this.tiles != null) {
            for (String t : this.tiles) {
                if (t != null && t.regionMatches(true, 0, "http://", 0, 7)) return true;
            }
        }
        return false;
    }

    /**
     * Full JSON document, including id, revision, order, has_secret and the local fields
     */
    @NonNull
    public JSONObject toJson() {
        // The base fields are written first, and the instance fields are added into the same
        // object.
        JSONObject json = toBaseJson();
        try {
            if (id != null) {
                json.put("id", id);
            }
            json.put("rev", revision);
            json.put("order", order);
            json.put("has_secret", hasSecret);
            if (cacheId != null) {
                json.put("cache_id", cacheId);
            }
            if (localOnly) {
                json.put("local_only", true);
            }
            if (localNote != null) {
                json.put("local_note", localNote);
            }
        } catch (Exception ignored) {
            // string keys and non-null values - cannot happen
        }
        return json;
    }

    /**
     * JSON document without {@code id}, {@code rev}, {@code order}, has_secret, cache_id and the
     * local fields
     */
    @NonNull
    public JSONObject toBaseJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name != null ? name : "");
            // Null lists fall back to empty ones, so the output always has these keys.
            json.put("tiles", new JSONArray(tiles != null ? tiles : new ArrayList<>()));
            json.put("scheme", scheme);
            json.put("tile_size", tileSize);
            json.put("min_zoom", minZoom);
            json.put("max_zoom", maxZoom);
            if (bounds != null && bounds.length == 4) {
                JSONArray array = new JSONArray();
                for (double value : bounds) {
                    array.put(value);
                }
                json.put("bounds", array);
            } else {
                // An explicit JSON null keeps the key present; fromJson treats a null bounds,
                // attribution, token_map or library_id as unset.
                json.put("bounds", JSONObject.NULL);
            }
            // Attribution is written only with non-empty text, so a url without text is dropped.
            if (attributionText != null && !attributionText.isEmpty()) {
                JSONObject attribution = new JSONObject();
                attribution.put("text", attributionText);
                attribution.put("url", attributionUrl != null ? attributionUrl : JSONObject.NULL);
                json.put("attribution", attribution);
            } else {
                json.put("attribution", JSONObject.NULL);
            }
            json.put("role", role);
            json.put("opacity", (double) opacity);
            JSONObject enabled = new JSONObject();
            enabled.put("planner", plannerEnabled);
            enabled.put("dmd2", dmd2Enabled);
            json.put("enabled", enabled);
            JSONObject auth = new JSONObject();
            auth.put("mode", authMode != null ? authMode : "none");
            if (authParam != null && !authParam.isEmpty()) {
                auth.put("param", authParam);
            }
            json.put("auth", auth);
            if (tokenMap != null && !tokenMap.isEmpty()) {
                JSONObject zMap = new JSONObject();
                for (Map.Entry<Integer, String> entry : tokenMap.entrySet()) {
                    zMap.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                JSONObject tokenMapObj = new JSONObject();
                tokenMapObj.put("z", zMap);
                json.put("token_map", tokenMapObj);
            } else {
                json.put("token_map", JSONObject.NULL);
            }
            json.put("needs", new JSONArray(needs != null ? needs : new ArrayList<>()));
            // source is written as a reparsed copy, or as an empty object, so the output never
            // shares the spec's own object.
            json.put("source", source != null ? new JSONObject(source.toString()) : new JSONObject());
            json.put("library_id", libraryId != null ? libraryId : JSONObject.NULL);
            if (check != null) {
                json.put("check", new JSONObject(check.toString()));
            }
        } catch (Exception ignored) {
            // string keys and non-null values - cannot happen
        }
        return json;
    }

    public boolean requiresAuth() {
        // Every mode other than none needs auth; after fromJson, that means query, header or
        // basic.
        return !"none".equals(this.authMode);
    }

    public static int clampZoom(int zoom) {
        // For example, -3 gives 0 and 30 gives 24.
        return Math.max(0, Math.min(24, zoom));
    }
}
