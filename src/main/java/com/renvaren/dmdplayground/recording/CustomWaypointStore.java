/*
 * Keeps user-made waypoints as one JSON array string in a private SharedPreferences file, together
 * with a counter for the next numeric id. Every read reparses the whole array through loadEntries,
 * and every change writes the whole list back through saveEntries. Each entry sits either in one
 * of the known categories or in a free-text custom section; addEntry cleans the input, settles
 * which of the two applies, takes an id from allocateId and persists the list. Outside callers
 * refer to entries by the "my:"-prefixed form, which findEntry strips back to the stored id.
 */
package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.CategoryLabels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores custom waypoints as a JSON array in shared preferences.
 */
public final class CustomWaypointStore {
    private static final String PREFS_NAME = "DMDPlayground_custom_waypoints";
    private static final String KEY_ENTRIES = "entries_v1";
    private static final String KEY_NEXT_ID = "next_id";
    /**
     * Caps both labels and custom section names in normalize.
     */
    private static final int MAX_LABEL_LEN = 40;

    /**
     * Immutable entry; once built by this class, exactly one of section or customSection is
     * non-null.
     */
    public static final class Waypoint {
        public final String id;
        public final String label;
        public final String sym;
        public final String section;       // null when the entry belongs to a custom section
        public final String customSection; // null when section is not null

        public Waypoint(@NonNull String id, @NonNull String label, @NonNull String sym,
                        @Nullable String section, @Nullable String customSection) {
            this.id = id;
            this.label = label;
            this.sym = sym;
            this.section = section;
            this.customSection = customSection;
        }
    }

    /**
     * Each method reads or writes this directly, so two instances built on the same preferences
     * see each other's changes.
     */
    public final SharedPreferences prefs;

    public CustomWaypointStore(@NonNull Context context) {
        this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public CustomWaypointStore(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Nullable
    public static String normalize(@Nullable String value) {
        if (value == null) return null;
        String cleaned = value.trim().replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return null;
        if (cleaned.length() > MAX_LABEL_LEN) {
            cleaned = cleaned.substring(0, MAX_LABEL_LEN).trim();
        }
        return cleaned;
    }

    /**
     * Exact, case-sensitive match against CategoryLabels.CATEGORIES; null is never known.
     */
    public static boolean isKnownSection(@Nullable String section) {
        if (section == null) return false;
        for (String category : CategoryLabels.CATEGORIES) {
            if (category.equals(section)) return true;
        }
        return false;
    }

    public static boolean isCustomId(@Nullable String id) {
        return id != null && id.startsWith("my:");
    }

    @NonNull
    public static String toCustomId(@NonNull Waypoint waypoint) {
        return "my:" + waypoint.id;
    }

    @Nullable
    public Waypoint addEntry(@Nullable String label, @Nullable String sym,
                               @Nullable String section, @Nullable String customSection) {
        String cleanLabel = normalize(label);
        String cleanSym = sym == null ? null : sym.trim();
        if (cleanLabel == null || cleanSym == null || cleanSym.isEmpty()) return null;

        String storedSection = isKnownSection(section) ? section : null;
        String storedCustomSection = null;
        if (storedSection == null) {
            String cleanCustom = normalize(customSection);
            if (cleanCustom == null) return null;
            // Reuse the spelling of an existing custom section that matches ignoring case
            for (String existing : getCustomSections()) {
                if (existing.equalsIgnoreCase(cleanCustom)) {
                    cleanCustom = existing;
                    break;
                }
            }
            storedCustomSection = cleanCustom;
        }

        // The list loaded here is the one handed to allocateId, so the new id is higher than every
        // numeric id already stored.
        List<Waypoint> entries = loadEntries();
        Waypoint waypoint = new Waypoint(
                allocateId(entries),
                cleanLabel,
                cleanSym,
                storedSection,
                storedCustomSection);
        entries.add(waypoint);
        saveEntries(entries);
        return waypoint;
    }

    @NonNull
    public List<String> getCustomSections() {
        List<String> sections = new ArrayList<>();
        for (Waypoint waypoint : loadEntries()) {
            if (waypoint.customSection == null) continue;
            boolean seen = false;
            for (String existing : sections) {
                if (existing.equalsIgnoreCase(waypoint.customSection)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) sections.add(waypoint.customSection);
        }
        return sections;
    }

    @Nullable
    public Waypoint findEntry(@Nullable String waypointId) {
        // Only "my:"-prefixed ids can match; the prefix is removed before comparing with the
        // stored ids.
        if (!isCustomId(waypointId)) return null;
        String localId = waypointId.substring("my:".length());
        for (Waypoint waypoint : loadEntries()) {
            if (waypoint.id.equals(localId)) return waypoint;
        }
        return null;
    }

    @NonNull
    public List<Waypoint> getEntriesBySection(@NonNull String section) {
        List<Waypoint> result = new ArrayList<>();
        for (Waypoint waypoint : loadEntries()) {
            // Exact comparison; entries in custom sections have a null section and never match.
            if (section.equals(waypoint.section)) result.add(waypoint);
        }
        return result;
    }

    @NonNull
    public List<Waypoint> getEntriesByCustomSection(@NonNull String customSection) {
        List<Waypoint> result = new ArrayList<>();
        for (Waypoint waypoint : loadEntries()) {
            if (waypoint.customSection != null
                    && waypoint.customSection.equalsIgnoreCase(customSection)) {
                result.add(waypoint);
            }
        }
        return result;
    }

    public void removeEntry(@Nullable String waypointId) {
        // Walks backwards so removing an entry does not shift the indexes still to be visited.
        // Every entry whose stored id equals the argument is dropped, and the list is saved even
        // when nothing matched.
        List<Waypoint> entries = loadEntries();
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).id.equals(waypointId)) {
                entries.remove(i);
            }
        }
        saveEntries(entries);
    }

    @NonNull
    public final String allocateId(@NonNull List<Waypoint> entries) {
        int next = prefs.getInt(KEY_NEXT_ID, 1);
        for (Waypoint waypoint : entries) {
            try {
                next = Math.max(next, Integer.parseInt(waypoint.id) + 1);
            } catch (NumberFormatException ignored) {
            }
        }
        prefs.edit().putInt(KEY_NEXT_ID, next + 1).apply();
        return Integer.toString(next);
    }

    @NonNull
    public List<Waypoint> loadEntries() {
        List<Waypoint> result = new ArrayList<>();
        String raw = prefs.getString(KEY_ENTRIES, null);
        if (raw == null || raw.isEmpty()) return result;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                String id = obj.optString("id", "").trim();
                String label = obj.optString("label", "").trim();
                String sym = obj.optString("sym", "").trim();
                if (id.isEmpty() || label.isEmpty() || sym.isEmpty()) continue;

                String section = obj.optString("section", "").trim();
                String customSection = obj.optString("custom_section", "").trim();
                String storedSection = isKnownSection(section) ? section : null;
                // An entry with an unknown or missing section and no custom section falls back to
                // "markers", so it still belongs to a section.
                if (storedSection == null && customSection.isEmpty()) {
                    storedSection = "markers";
                }
                String storedCustomSection = storedSection == null ? customSection : null;
                result.add(new Waypoint(
                        id, label, sym, storedSection, storedCustomSection));
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    public final void saveEntries(@NonNull List<Waypoint> entries) {
        // Rebuilds the whole array from the list, leaving out null section fields, and overwrites
        // the stored text. apply() updates the in-memory preferences at once and writes to disk in
        // the background.
        JSONArray array = new JSONArray();
        for (Waypoint waypoint : entries) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", waypoint.id);
                obj.put("label", waypoint.label);
                obj.put("sym", waypoint.sym);
                if (waypoint.section != null) obj.put("section", waypoint.section);
                if (waypoint.customSection != null) {
                    obj.put("custom_section", waypoint.customSection);
                }
                array.put(obj);
            } catch (JSONException ignored) {
            }
        }
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply();
    }
}
