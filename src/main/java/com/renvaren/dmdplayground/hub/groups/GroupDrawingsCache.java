package com.renvaren.dmdplayground.hub.groups;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-group locally stored copy of the group's drawings.
 *
 * <p>The stored value carries the {@code can_create} flag alongside the drawing set, together with
 * a format version and the group id, both of which are checked on load.
 */
public final class GroupDrawingsCache {

    /**
     * Changing this prefix leaves existing entries unread. Changing VERSION makes load reject and
     * delete them.
     */
    static final String KEY_PREFIX = "group_drawings_v1_";

    private static final int VERSION = 1;

    /** String get/put by key. */
    public interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    /** A drawing set together with the create-permission flag. */
    public static final class Snapshot {
        public final List<Drawing> drawings;
        /** Null when the stored body has no {@code can_create} value. */
        @Nullable public final Boolean canCreate;

        public Snapshot(List<Drawing> drawings, @Nullable Boolean canCreate) {
            // A null list becomes an empty one, so readers of drawings never see null.
            this.drawings = drawings != null ? drawings : new ArrayList<>();
            this.canCreate = canCreate;
        }
    }

    private final Store store;

    public GroupDrawingsCache(Store store) {
        this.store = store;
    }

    public void save(String groupId, List<Drawing> drawings, @Nullable Boolean canCreate) {
        // Nothing is written without a store or a non-empty id.
        if (store == null || groupId == null || groupId.isEmpty()) return;
        String json = encode(groupId, drawings, canCreate);
        // If encoding fails, whatever was stored before for this group stays in place.
        if (json != null) {
            store.put(key(groupId), json);
        }
    }

    /**
     * Remove a group's stored drawing set.
     *
     * <p>No-op with a null or empty groupId.
     */
    public void clear(String groupId) {
        if (store == null || groupId == null || groupId.isEmpty()) return;
        store.remove(key(groupId));
    }

    /**
     * The stored set, or null when nothing usable is stored.
     *
     * <p>An entry that no longer parses is removed so it cannot linger and be checked again.
     */
    @Nullable
    public Snapshot load(String groupId) {
        if (store == null || groupId == null || groupId.isEmpty()) return null;
        String raw = store.get(key(groupId));
        Snapshot snapshot = decode(groupId, raw);
        // A version or group mismatch also counts as unusable, so such entries are deleted too. A
        // missing entry (raw null) needs no removal.
        if (snapshot == null && raw != null) {
            store.remove(key(groupId));
        }
        return snapshot;
    }

    static String key(String groupId) {
        return KEY_PREFIX + groupId;
    }

    @Nullable
    static String encode(String groupId, List<Drawing> drawings, @Nullable Boolean canCreate) {
        try {
            JSONObject root = new JSONObject();
            root.put("v", VERSION);
            root.put("group_id", groupId);
            // The key is omitted when the flag is null, so decode restores null rather than false.
            if (canCreate != null) {
                root.put("can_create", canCreate.booleanValue());
            }
            root.put("drawings", Drawing.toJsonArray(drawings));
            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    static Snapshot decode(String groupId, @Nullable String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(raw);
            if (root.optInt("v", 0) != VERSION) return null;
            // This rejects a value that sits under this group's key but was written for another
            // group.
            if (groupId != null && !groupId.equals(root.optString("group_id", ""))) return null;
            JSONArray arr = root.optJSONArray("drawings");
            if (arr == null) return null;
            // An absent or JSON-null flag stays null (unknown) rather than false, so callers can
            // tell "not stored" from "denied".
            Boolean canCreate = root.has("can_create") && !root.isNull("can_create")
                    ? root.optBoolean("can_create", false) : null;
            return new Snapshot(Drawing.listFromJson(arr), canCreate);
        } catch (Exception e) {
            return null;
        }
    }
}
