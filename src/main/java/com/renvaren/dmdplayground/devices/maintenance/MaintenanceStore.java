/*
 * Holds the maintenance list and the current odometer in memory and persists the list as one JSON
 * array string in the "Maintenance" SharedPreferences file, under keys that prefKey scopes to the
 * active profile. The constructor loads at once. addItem, replaceItem, removeItem and
 * updateService each edit the in-memory list and then call save, which writes the whole array and
 * notifies listeners. The reminder and voice flags go straight to prefs without notification.
 * Listener callbacks are posted to the main looper, so they run on the main thread after the
 * change returns.
 */
package com.renvaren.dmdplayground.devices.maintenance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Persistence for the maintenance list: one JSON array in SharedPreferences,
 * with keys scoped to the active profile.
 */
public class MaintenanceStore {

    private static final String TAG = "MaintenanceStore";
    static final String KEY_ITEMS = "items";
    static final String KEY_REMINDERS = "reminder";
    static final String KEY_VOICE = "reminder_voice";

    /** Notified on the main thread when the list or the odometer changes. */
    public interface Listener {
        void onChanged();
    }

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets notifyListeners iterate safely while a callback adds or removes
     * listeners.
     */
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * getItems hands out copies of these, and addItem and replaceItem store copies of what they
     * receive.
     */
    public final List<MaintenanceItem> items = new ArrayList<>();
    /** Current odometer in km; NaN until first set. */
    public double currentKm = Double.NaN;

    public MaintenanceStore(Context appContext) {
        // Keeps the application context rather than the caller's.
        this.context = appContext.getApplicationContext();
        prefs = this.context.getSharedPreferences("Maintenance", Context.MODE_PRIVATE);
        // Reads the keys of the profile active at construction; reload re-reads through prefKey,
        // which resolves the currently active profile.
        load();
    }

    /** Re-read from prefs and notify listeners. */
    public void reload() {
        load();
        notifyListeners();
    }

    public List<MaintenanceItem> getItems() {
        // Each item is copied into a read-only list, so a caller may change the returned items
        // without affecting the store.
        List<MaintenanceItem> copy = new ArrayList<>(items.size());
        for (MaintenanceItem item : items) copy.add(item.copy());
        return Collections.unmodifiableList(copy);
    }

    public boolean hasType(MaintenanceItem.ItemType type) {
        for (MaintenanceItem item : items) {
            if (type.key.equals(item.templateId)) return true;
        }
        return false;
    }

    /** Replace the item with the same id by a copy and save. */
    public void replaceItem(MaintenanceItem updated) {
        for (int i = 0; i < items.size(); i++) {
            // If no item has that id, nothing is saved and no listener is notified.
            if (items.get(i).id.equals(updated.id)) {
                items.set(i, updated.copy());
                save();
                return;
            }
        }
    }

    /** Append a new item (a copy is stored, not the caller's instance). */
    public void addItem(MaintenanceItem item) {
        items.add(item.copy());
        save();
    }

    public void removeItem(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                items.remove(i);
                save();
                return;
            }
        }
    }

    /** Drop all items and the reminder settings. */
    public void clear() {
        items.clear();
        prefs.edit().remove(prefKey(KEY_ITEMS))
                .remove(prefKey(KEY_REMINDERS))
                .remove(prefKey(KEY_VOICE)).apply();
        notifyListeners();
    }

    public double getCurrentKm() { return Double.isNaN(currentKm) ? 0 : currentKm; }

    /** Update the odometer; listeners are notified only on whole-km changes. */
    public void setCurrentKm(double km) {
        // Negative and NaN readings are ignored and do not change currentKm.
        if (Double.isNaN(km) || km < 0) return;
        // Example: 1234.2 to 1234.9 updates silently, while 1234.9 to 1235.1 notifies; the first
        // valid reading always notifies.
        boolean changed = Double.isNaN(currentKm) || Math.floor(km) != Math.floor(currentKm);
        currentKm = km;
        if (changed) notifyListeners();
    }

    /**
     * Reminders default to on when never set, and voice reminders default to off.
     */
    public boolean isReminderOn() { return prefs.getBoolean(prefKey(KEY_REMINDERS), true); }
    public void setReminder(boolean on) { prefs.edit().putBoolean(prefKey(KEY_REMINDERS), on).apply(); }

    public boolean isVoiceOn() { return prefs.getBoolean(prefKey(KEY_VOICE), false); }
    public void setVoiceReminder(boolean on) { prefs.edit().putBoolean(prefKey(KEY_VOICE), on).apply(); }

    /** Record a service: set the odometer base and the service date. */
    public void updateService(String id, double kmSince, long lastServiceMillis) {
        // Edits the stored item in place; copies returned earlier by getItems do not see the
        // change.
        for (MaintenanceItem item : items) {
            if (item.id.equals(id)) {
                item.kmSince = Math.max(0, kmSince);
                item.lastServiceMillis = lastServiceMillis;
                save();
                return;
            }
        }
    }

    // ---------- listeners ----------

    public void addListener(Listener l) {
        // Duplicates, compared with equals, are ignored.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    public final void notifyListeners() {
        // Posting means listeners run later on the main thread even when the change came from
        // another thread; the listeners present when the post runs are the ones called.
        handler.post(() -> {
            for (Listener l : listeners) l.onChanged();
        });
    }

    // ---------- persistence ----------

    public final void load() {
        // Clearing first means a missing, empty or unreadable value leaves the store empty.
        items.clear();
        String raw = prefs.getString(prefKey(KEY_ITEMS), null);
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                try {
                    items.add(MaintenanceItem.fromJson(array.getJSONObject(i)));
                } catch (Exception e) {
                    // A bad element is skipped and the remaining elements still load.
                    Log.w(TAG, "Skipping malformed item " + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable maintenance list: " + e.getMessage());
        }
    }

    public final void save() {
        JSONArray array = new JSONArray();
        for (MaintenanceItem item : items) {
            try {
                array.put(item.toJson());
            } catch (Exception e) {
                Log.w(TAG, "Could not write item " + item.id + ": " + e.getMessage());
            }
        }
        // The whole list replaces the stored string each time, and apply writes in the background;
        // items whose toJson failed are left out of the saved array.
        prefs.edit().putString(prefKey(KEY_ITEMS), array.toString()).apply();
        notifyListeners();
    }

    /** Pref key scoped to the active profile. */
    public final String prefKey(String key) {
        // Resolved on every call, so reads and writes follow whichever profile is active at that
        // moment.
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }
}
