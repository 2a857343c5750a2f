package com.renvaren.dmdplayground.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android-free per-field diff helper for profile prefs blobs.
 *
 * <p>For each {@code (section, field)} key in the edit-time map, the local
 * value is compared with the remote value. When they differ, the remote
 * value is applied if there is no baseline, if the local value still equals
 * the baseline, or if the key's edit time is later than the given time.
 * Otherwise the key is reported as failed and the local value stays.
 *
 * <p>Applying a remote value replaces the whole field value; a field missing
 * on the remote side is removed locally.
 */
public abstract class PrefsDiff {

    /**
     * Result of a per-field merge. {@link #prefs} is a copy of the local
     * blob with remote values applied, or {@code null} when nothing was
     * applied. {@link #changedKeys} lists the composite keys that were
     * overwritten.
     */
    public static final class DiffResult {
        /** Merged prefs JSON, or {@code null} when no field was overwritten. */
        public final JSONObject prefs;
        /** Keys applied from remote, in composite form. */
        public final List<String> changedKeys;
        /** Keys that were kept local or could not be applied. */
        public final List<String> failedKeys;

        public DiffResult(JSONObject prefs,
                          List<String> changedKeys,
                          List<String> failedKeys) {
            this.prefs = prefs;
            this.changedKeys = changedKeys;
            this.failedKeys = failedKeys;
        }
    }

    /**
     * Per-field merge of the remote blob into the local one.
     *
     * @param local    local prefs blob
     * @param remote   remote prefs blob
     * @param baseline prefs blob stored from the last sync, or {@code null}
     * @param editTimes per-field last-edit timestamps (composite key &rarr; ms)
     * @param syncRunStartedMs edit times later than this let the remote value win
     * @return the merged {@link DiffResult}
     */
    public static DiffResult diffPrefs(JSONObject local,
                                        JSONObject remote,
                                        JSONObject baseline,
                                        Map<String, Long> editTimes,
                                        long syncRunStartedMs) {
        List<String> changed = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        if (local == null || remote == null || editTimes == null || editTimes.isEmpty()) {
            return new DiffResult(null, changed, failed);
        }

        // Deep-copy local lazily: we only clone the first time we actually
        // overwrite a field.
        JSONObject merged = null;

        for (Map.Entry<String, Long> entry : editTimes.entrySet()) {
            String composite = entry.getKey();
            int separatorIdx = composite.indexOf('\u0001');
            if (separatorIdx <= 0 || separatorIdx == composite.length() - 1) {
                continue; // malformed key — skip
            }
            String section = composite.substring(0, separatorIdx);
            String field   = composite.substring(separatorIdx + 1);

            Object remoteVal = readPref(remote, section, field);
            Object localVal  = readPref(local,  section, field);

            // Equal values — nothing to apply.
            if (valuesEqual(remoteVal, localVal)) continue;

            boolean remoteWins = baseline == null
                    || valuesEqual(localVal, readPref(baseline, section, field))
                    || (entry.getValue() != null ? entry.getValue() : 0L) > syncRunStartedMs;
            if (!remoteWins) {
                failed.add(composite);
                continue;
            }

            try {
                if (merged == null) {
                    merged = new JSONObject(local.toString());
                }
                JSONObject prefs = merged.optJSONObject("prefs");
                if (prefs == null) {
                    prefs = new JSONObject();
                    merged.put("prefs", prefs);
                }
                JSONObject sec = prefs.optJSONObject(section);
                if (sec == null) {
                    sec = new JSONObject();
                    prefs.put(section, sec);
                }
                if (remoteVal == null) {
                    // Key is absent on the remote — mirror that locally.
                    sec.remove(field);
                } else {
                    sec.put(field, remoteVal instanceof JSONArray
                            ? new JSONArray(remoteVal.toString())
                            : remoteVal instanceof JSONObject
                                    ? new JSONObject(remoteVal.toString())
                                    : remoteVal);
                }
                changed.add(composite);
            } catch (JSONException ignore) {
                failed.add(composite);
            }
        }

        return new DiffResult(merged, changed, failed);
    }

    // --- Helpers --------------------------------------------------------

    /** Builds the composite {@code section \u0001 field} key. */
    public static String compositeKey(String section, String field) {
        return section + '\u0001' + field;
    }

    /**
     * Value equality that handles JSON arrays / primitives / nulls.
     * Re-serialises both sides via {@link #toString()}.
     */
    public static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return a.toString().equals(b.toString());
    }

    /**
     * Tolerant read: returns {@code null} if the blob, "prefs" key, section,
     * or field is missing, or the value is JSON null.
     */
    public static Object readPref(
            JSONObject blob,
            String section,
            String field) {
        if (blob == null) return null;
        JSONObject prefs = blob.optJSONObject("prefs");
        if (prefs == null) return null;
        JSONObject sec = prefs.optJSONObject(section);
        if (sec == null) return null;
        Object value = sec.opt(field);
        return value == JSONObject.NULL ? null : value;
    }
}
