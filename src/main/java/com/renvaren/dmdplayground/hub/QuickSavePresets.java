/*
 * Stores the user's quick-save presets, each a name and a category plus two flags, as a JSON array
 * in a private SharedPreferences file, alongside three description toggles. getPresets parses the
 * stored array and falls back to fresh copies of DEFAULT_PRESETS when the key is missing, empty or
 * malformed, or when no entry is usable. setPresets trims the names and categories and drops
 * incomplete entries before writing.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickSavePresets {
    /**
     * The category of each default preset appears in categoryNames().
     */
    public static final QuickSavePreset[] DEFAULT_PRESETS = new QuickSavePreset[]{new QuickSavePreset("Danger", "Danger (will not be public)"), new QuickSavePreset("Blocked", "Fence (will not be public)"), new QuickSavePreset("Nice Spot", "View Point"), new QuickSavePreset("Trail Start", "Start of a Good Trail"), new QuickSavePreset("Camp", "Wild Camping Spot"), new QuickSavePreset("Fuel", "Fuel Station")};
    public final SharedPreferences prefs;

    public QuickSavePresets(Context context) {
        this.prefs = context.getSharedPreferences("DMDPlayground_quick_save", Context.MODE_PRIVATE);
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
     */
    public static List categoryNames() {
        return Arrays.asList("Fuel Station", "Restaurant", "Accommodation", "View Point", "Cave", "Campground", "Peak", "Mountain Pass", "Wild Camping Spot", "Water Source", "Picnic Area", "River or Lake Side", "Historic / Ruins", "Monument", "Natural Highlight", "Motorcycle & Car Parking", "RV Parking", "Swim (Lake / River / Beach)", "Start of a Good Trail", "Coffee / Bar", "Repair Shop", "Hospital / Medical", "Pharmacy", "Bank / ATM", "Police", "Restrooms / WC", "Shopping / Store", "Airport", "Ferry", "Toll / Barrier", "Bridge", "Church", "Museum / Tourist Attraction", "Cemetery", "Dam", "Fishing Spot", "Amusement Park", "Off-Road Area", "Information", "Water Crossing", "Other (will not be public)", "Fence (will not be public)", "Home (will not be public)", "Work (will not be public)", "Danger (will not be public)");
    }

    /**
     * Builds new objects each time, so callers can edit the returned presets without changing
     * DEFAULT_PRESETS.
     */
    public static List defaultPresets() {
        List<QuickSavePreset> out = new ArrayList(DEFAULT_PRESETS.length);

        for(QuickSavePreset preset : DEFAULT_PRESETS) {
            out.add(new QuickSavePreset(preset.name, preset.category));
        }

        return out;
    }

    public List getPresets() {
        String raw = this.prefs.getString("presets_v2", null);
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(raw);
                List<QuickSavePreset> out = new ArrayList(arr.length());

                for(int i = 0; i < arr.length(); ++i) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String name = obj.optString("name", "").trim();
                        String category = obj.optString("category", "").trim();
                        // Entries whose name or category is blank after trimming are skipped, and
                        // a stored list with no usable entry yields the defaults.
                        if (!name.isEmpty() && !category.isEmpty()) {
                            QuickSavePreset preset = new QuickSavePreset(name, category);
                            preset.addDate = obj.optBoolean("add_date", false);
                            preset.addTime = obj.optBoolean("add_time", false);
                            out.add(preset);
                        }
                    }
                }

                // Saving an empty list stores "[]", which reads back as the defaults rather than
                // an empty list.
                return out.isEmpty() ? defaultPresets() : out;
            } catch (JSONException e) {
                Log.w("QuickSavePresets", "getPresets: malformed JSON, returning defaults — " + e.getMessage());
                return defaultPresets();
            }
        } else {
            return defaultPresets();
        }
    }

    /**
     * A null list is saved as an empty array; entries that are null, or have a blank name or
     * category, are left out.
     */
    public void setPresets(List presets) {
        if (presets == null) {
            presets = new ArrayList();
        }

        JSONArray arr = new JSONArray();

        for(QuickSavePreset preset : (List<QuickSavePreset>) presets) {
            if (preset != null && preset.name != null && !preset.name.trim().isEmpty() && preset.category != null && !preset.category.trim().isEmpty()) {
                JSONObject obj = new JSONObject();

                try {
                    obj.put("name", preset.name.trim());
                    obj.put("category", preset.category.trim());
                    obj.put("add_date", preset.addDate);
                    obj.put("add_time", preset.addTime);
                    arr.put(obj);
                } catch (JSONException e) {
                    Log.w("QuickSavePresets", "setPresets: skipping unwritable entry — " + e.getMessage());
                }
            }
        }

        // apply() writes asynchronously, but later reads through the same prefs object already see
        // the new value.
        this.prefs.edit().putString("presets_v2", arr.toString()).apply();
    }

    /**
     * With the key removed, getPresets returns the defaults again.
     */
    public void clearPresets() {
        this.prefs.edit().remove("presets_v2").apply();
    }

    public boolean getAddCoordinates() {
        // Defaults to true until set; the date and time toggles below follow the same rule.
        return this.prefs.getBoolean("desc_add_coordinates", true);
    }

    public void setAddCoordinates(boolean value) {
        this.prefs.edit().putBoolean("desc_add_coordinates", value).apply();
    }

    public boolean getAddDate() {
        return this.prefs.getBoolean("desc_add_date", true);
    }

    public void setAddDate(boolean value) {
        this.prefs.edit().putBoolean("desc_add_date", value).apply();
    }

    public boolean getAddTime() {
        return this.prefs.getBoolean("desc_add_time", true);
    }

    public void setAddTime(boolean value) {
        this.prefs.edit().putBoolean("desc_add_time", value).apply();
    }

    public static final class QuickSavePreset {
        public String name;
        public String category;
        public boolean addDate;
        public boolean addTime;

        /**
         * Both flags start false, and getPresets sets them from the stored "add_date" and
         * "add_time" values.
         */
        public QuickSavePreset(String name, String category) {
            this.name = name;
            this.category = category;
            this.addDate = false;
            this.addTime = false;
        }
    }
}
