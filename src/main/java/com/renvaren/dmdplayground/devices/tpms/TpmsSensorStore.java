/*
 * Stores the paired sensors as one JSON array string in private SharedPreferences, under a key
 * scoped to the active profile slot, and keeps a parsed snapshot in memory. Each mutator takes a
 * fresh copy through getSensors, edits it, and writes the whole list back through save, which also
 * calls MiniLauncherShare.shareTpmsSensors. Every read goes through loadState. It rereads the
 * stored string and parses it again only when the string differs from the cached snapshot's
 * rawJson.
 */
package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.devices.MiniLauncherShare;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TpmsSensorStore {

    private static final String PREFS_NAME = "tpms_sensors";
    private static final String KEY_PAIRED = "paired";

    /**
     * The id is final but label and address can change, which is why getSensors hands out copies
     * rather than the cached objects.
     */
    public static final class PairedSensor {
        public final String id;
        public String label;
        public String address;

        public PairedSensor(String id, String label, String address) {
            this.id = id;
            this.label = label;
            this.address = address;
        }
    }

    // Atomic snapshot of parsed state. Replaced wholesale on each cache rebuild so concurrent
    // readers never see labels and sensors from different parses.
    public static final class PairedState {
        public final String rawJson;
        public final List<PairedSensor> sensors;
        public final Map<String, String> labels;

        public PairedState(String rawJson, List<PairedSensor> sensors, Map<String, String> labels) {
            this.rawJson = rawJson;
            this.sensors = sensors;
            this.labels = labels;
        }
    }

    /**
     * A null rawJson marks the state where nothing is stored, and loadState tests for exactly
     * that.
     */
    public static final PairedState EMPTY_STATE =
            new PairedState(null,
                    Collections.<PairedSensor>emptyList(),
                    Collections.<String, String>emptyMap());

    public final Context context;
    public final SharedPreferences prefs;

    // Single volatile reference swapped on each cache rebuild. Volatile ensures that once a
    // reader observes the new PairedState, all of its fields are visible.
    public volatile PairedState cachedState = EMPTY_STATE;

    public TpmsSensorStore(Context context) {
        // The application context kept here is the one later passed to ProfileManager and
        // MiniLauncherShare.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<PairedSensor> getSensors() {
        List<PairedSensor> live = loadState().sensors;
        // Each entry is copied so that a caller changing a label, as setLabel does, cannot alter
        // the cached snapshot. Such a change would leave the snapshot out of step with its
        // rawJson.
        List<PairedSensor> copy = new ArrayList<>(live.size());
        for (PairedSensor s : live) {
            copy.add(new PairedSensor(s.id, s.label, s.address));
        }
        return copy;
    }

    public void addSensor(String id, String label, String address) {
        if (id == null) {
            return;
        }
        List<PairedSensor> list = getSensors();
        for (PairedSensor s : list) {
            // An id that is already present makes the call a no-op with no save.
            if (id.equals(s.id)) {
                return;
            }
        }
        // A null label or address is stored as an empty string.
        list.add(new PairedSensor(id, label != null ? label : "", address != null ? address : ""));
        save(list);
    }

    public void removeSensor(String id) {
        if (id == null) {
            return;
        }
        List<PairedSensor> list = getSensors();
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).id)) {
                // Only the first matching entry is removed, and save runs only when a match was
                // found. Stored JSON may hold duplicate ids, and any later ones remain.
                list.remove(i);
                save(list);
                return;
            }
        }
    }

    public void setLabel(String id, String label) {
        if (id == null) {
            return;
        }
        List<PairedSensor> list = getSensors();
        for (PairedSensor s : list) {
            if (id.equals(s.id)) {
                // Only the first sensor with this id is relabelled.
                s.label = label != null ? label : "";
                save(list);
                return;
            }
        }
    }

    public String getLabel(String id) {
        if (id == null) {
            return null;
        }
        // The labels map holds the label of the first entry for each id, and it returns null for
        // an unknown id.
        return loadState().labels.get(id);
    }

    public boolean hasSensor(String id) {
        if (id == null) {
            return false;
        }
        return loadState().labels.containsKey(id);
    }

    public final boolean isDefaultStorage() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public final String resolveKey(String base) {
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    public final String getPairedValue() {
        String slotKey = resolveKey(KEY_PAIRED);
        // The slot-scoped key wins whenever it exists. Because save always writes the scoped key,
        // slot 0 reads the unscoped key only until its first save.
        if (prefs.contains(slotKey)) {
            return prefs.getString(slotKey, null);
        }
        // Slot 0 falls back to the legacy unscoped key.
        if (isDefaultStorage() && prefs.contains(KEY_PAIRED)) {
            return prefs.getString(KEY_PAIRED, null);
        }
        return null;
    }

    public final void save(List<PairedSensor> list) {
        try {
            JSONArray arr = new JSONArray();
            for (PairedSensor s : list) {
                JSONObject obj = new JSONObject();
                obj.put("id", s.id);
                obj.put("label", s.label);
                obj.put("address", s.address);
                arr.put(obj);
            }
            // apply() updates the in-memory preferences at once, so the next loadState already
            // sees the new string and rebuilds the cache.
            prefs.edit().putString(resolveKey(KEY_PAIRED), arr.toString()).apply();
            MiniLauncherShare.shareTpmsSensors(context);
        } catch (Exception e) {
            Log.e("TpmsSensorStore", "Failed to persist paired-sensor JSON (size="
                    + (list != null ? list.size() : 0) + ")", e);
        }
    }

    // The cached state is reused while the stored JSON string is unchanged.
    public final PairedState loadState() {
        String raw = getPairedValue();
        PairedState cur = cachedState;
        if (raw == null) {
            // When nothing is stored, for example after switching to an empty slot, a non-empty
            // cache is reset to EMPTY_STATE.
            return cur.rawJson == null ? cur : (cachedState = EMPTY_STATE);
        }
        if (raw.equals(cur.rawJson)) {
            return cur;
        }

        List<PairedSensor> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                // Each entry is parsed on its own, so an entry without "id" is skipped while the
                // rest are kept. For example, [{"id":"a"},{"label":"x"}] gives one sensor "a" with
                // label "".
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    PairedSensor s = new PairedSensor(
                            obj.getString("id"),
                            obj.optString("label", ""),
                            obj.optString("address", ""));
                    list.add(s);
                    // With duplicate ids the first label wins, matching what getLabel reports.
                    if (!map.containsKey(s.id)) {
                        map.put(s.id, s.label != null ? s.label : "");
                    }
                } catch (Exception e) {
                    Log.w("TpmsSensorStore", "Skipping malformed paired-sensor entry at index "
                            + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Even when the whole string fails to parse, the resulting state is cached with this
            // raw string, so the same bad string is not parsed again until it changes.
            Log.e("TpmsSensorStore", "Failed to parse paired-sensor JSON; keeping "
                    + list.size() + " salvaged entries. raw=" + raw, e);
        }
        PairedState newState = new PairedState(raw, list, map);
        // Two threads may both parse and both assign here. Whichever write lands last wins, and
        // each snapshot is internally consistent.
        cachedState = newState;
        return newState;
    }
}
