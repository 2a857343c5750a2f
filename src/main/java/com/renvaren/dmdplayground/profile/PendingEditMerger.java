package com.renvaren.dmdplayground.profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Puts the settings a rider changed on this device back over a slot bundle the HUB returned.
 * Each pending edit ({@link #editKey} → edit time) keeps its local value unless the server changed
 * that setting since the merge base and its write is later than the edit.
 */
public final class PendingEditMerger {

    private PendingEditMerger() {}

    public static final class Result {
        /** A copy of the server bundle with the kept local values, or null when none was kept. */
        public final JSONObject merged;
        /** Edit keys whose local value was kept. */
        public final List<String> keptKeys;
        /** Edit keys where the server's later change won. */
        public final List<String> serverWonKeys;

        Result(JSONObject merged, List<String> keptKeys, List<String> serverWonKeys) {
            this.merged = merged;
            this.keptKeys = keptKeys;
            this.serverWonKeys = serverWonKeys;
        }
    }

    /** The pending-edit key of a setting: its prefs file and its key without the slot suffix. */
    public static String editKey(String fileName, String key) {
        return fileName + "/" + key;
    }

    public static Result merge(JSONObject server, JSONObject local, JSONObject base,
                               Map<String, Long> pendingEdits, long serverAt) {
        List<String> kept = new ArrayList<>();
        List<String> serverWon = new ArrayList<>();
        JSONObject merged = null;
        try {
            for (Map.Entry<String, Long> edit : pendingEdits.entrySet()) {
                int cut = edit.getKey().indexOf('/');
                if (cut < 0) continue;
                String file = edit.getKey().substring(0, cut);
                String key = edit.getKey().substring(cut + 1);
                Object serverValue = valueOf(server, file, key);
                Object localValue = valueOf(local, file, key);
                if (same(serverValue, localValue)) continue;
                // Without a base the server's value counts as changed.
                boolean serverChanged = base == null || !same(serverValue, valueOf(base, file, key));
                if (serverChanged && serverAt > edit.getValue()) {
                    serverWon.add(edit.getKey());
                    continue;
                }
                if (merged == null) merged = new JSONObject(server.toString());
                JSONObject prefs = merged.optJSONObject("prefs");
                if (prefs == null) merged.put("prefs", prefs = new JSONObject());
                JSONObject values = prefs.optJSONObject(file);
                if (values == null) prefs.put(file, values = new JSONObject());
                if (localValue == null) values.remove(key); else values.put(key, localValue);
                kept.add(edit.getKey());
            }
        } catch (JSONException e) {
            return new Result(null, new ArrayList<>(), serverWon);
        }
        return new Result(merged, kept, serverWon);
    }

    private static Object valueOf(JSONObject bundle, String file, String key) {
        if (bundle == null) return null;
        JSONObject prefs = bundle.optJSONObject("prefs");
        JSONObject values = prefs != null ? prefs.optJSONObject(file) : null;
        return values != null ? values.opt(key) : null;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
