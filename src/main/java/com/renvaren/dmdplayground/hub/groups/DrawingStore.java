/*
 * Caches each group's drawings as one JSON string in a caller-supplied key/value Storage, under a
 * key built from the group id. save writes a version-1 envelope holding the group id, an optional
 * can_create flag and the drawing array. load reads the envelope back through parseCache and
 * deletes the entry when it is stored but unusable. A null storage or an empty group id makes both
 * calls no-ops.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline cache for group drawings, kept as versioned JSON per group.
 */
public final class DrawingStore {

    /**
     * load treats a null from get as "no entry".
     */
    public interface Storage {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    public static final class CachedDrawings {
        public final List<Drawing> drawings;
        /**
         * A Boolean rather than a boolean, so "not stored" (null) stays distinct from false.
         */
        public final Boolean canCreate;

        public CachedDrawings(List<Drawing> drawings, Boolean canCreate) {
            this.drawings = drawings == null ? new ArrayList<>() : drawings;
            this.canCreate = canCreate;
        }
    }

    public final Storage storage;

    public DrawingStore(Storage storage) {
        this.storage = storage;
    }

    public CachedDrawings load(String groupId) {
        if (storage == null || groupId == null || groupId.isEmpty()) return null;
        String stored = storage.get(cacheKey(groupId));
        CachedDrawings cached = parseCache(groupId, stored);
        // Removal happens only when text was stored but rejected, so a corrupt, outdated or
        // mismatched entry is not parsed again on the next load.
        if (cached == null && stored != null) storage.remove(cacheKey(groupId));
        return cached;
    }

    public void save(String groupId, List<Drawing> drawings, Boolean canCreate) {
        if (storage == null || groupId == null || groupId.isEmpty()) return;
        String json = serialize(groupId, drawings, canCreate);
        if (json != null) storage.put(cacheKey(groupId), json);
    }

    public static CachedDrawings parseCache(String groupId, String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            // Any version other than 1, including a missing one (read as 0), is discarded.
            if (o.optInt("v", 0) != 1) return null;
            // Rejects an entry whose stored group id differs from the requested one. A null
            // groupId skips this check.
            if (groupId != null && !groupId.equals(o.optString("group_id", ""))) return null;
            JSONArray arr = o.optJSONArray("drawings");
            if (arr == null) return null;
            // A missing or JSON-null can_create gives null; otherwise optBoolean reads it, falling
            // back to false.
            Boolean canCreate = o.has("can_create") && !o.isNull("can_create")
                    ? o.optBoolean("can_create", false) : null;
            return new CachedDrawings(Drawing.listFromJson(arr), canCreate);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on failure, and save then writes nothing.
     */
    public static String serialize(String groupId, List<Drawing> drawings, Boolean canCreate) {
        try {
            JSONObject o = new JSONObject();
            o.put("v", 1);
            o.put("group_id", groupId);
            if (canCreate != null) o.put("can_create", canCreate);
            o.put("drawings", Drawing.toJsonArray(drawings));
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changing this prefix orphans old entries under the previous key; nothing removes them.
     */
    public static String cacheKey(String groupId) {
        return "group_drawings_v1_" + groupId;
    }
}
