package com.renvaren.dmdplayground.map.directline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;

/**
 * Persists the direct-line targets of the active profile in shared preferences.
 */
public class DirectLineStore {

    // Line colors; a new target takes the first one not yet in use
    public static final int[] palette = {
            0xFFFF8800, 0xFF00FFFF, 0xFFFFFF00, 0xFFFF00FF,
            0xFF00FF00, 0xFF800080, 0xFF0000FF, 0xFFFFFFFF,
            0xFF888888, 0xFFFF0000, 0xFF444444, 0xFF000000
    };

    public final List targets = new ArrayList();
    public final SharedPreferences prefs;
    public final Context context;

    public DirectLineStore(Context appContext) {
        context = appContext.getApplicationContext();
        // All profiles share this one preferences file. Entries are separated by the
        // profile-scoped keys.
        prefs = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Adds a target at the given coordinates. A spot that already has a target comes back
     * as the existing one.
     *
     * @return the target, or null if the list is already full
     */
    public DirectLineTarget addTarget(DirectLineTarget.TargetSource source, String ownerId, int wpIndex,
                            double latitude, double longitude, String label) {
        // The duplicate check runs before the capacity check, so re-adding a known spot still
        // returns its target when the list is full.
        DirectLineTarget existing = findAt(latitude, longitude);
        if (existing != null) {
            return existing;
        }
        if (isFull()) {
            return null;
        }

        // The random UUID is the stable key. createdAt orders targets that have no distance.
        DirectLineTarget target = new DirectLineTarget(
                UUID.randomUUID().toString(), source, ownerId, wpIndex, latitude, longitude,
                label, nextColor(), System.currentTimeMillis());
        targets.add(target);
        save();
        return target;
    }

    public int getCount() {
        return targets.size();
    }

    public DirectLineTarget findAt(double latitude, double longitude) {
        Iterator it = targets.iterator();
        while (it.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) it.next();
            if (target.isNear(latitude, longitude)) {
                return target;
            }
        }
        return null;
    }

    public DirectLineTarget findById(String id) {
        if (id == null) return null;
        Iterator it = targets.iterator();
        while (it.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) it.next();
            if (id.equals(target.getId())) {
                return target;
            }
        }
        return null;
    }

    /** Returns a copy of the target list. */
    public List getTargets() {
        // The list is shallow-copied, so callers can iterate while the store changes, but the
        // targets themselves are shared.
        return new ArrayList(targets);
    }

    public float getLineWidth() {
        String key = widthKey();
        float width;
        if (prefs.contains(key)) {
            width = prefs.getFloat(key, 7.0f);
        } else if (isPrimaryProfile()) {
            // The primary profile falls back to the unscoped global setting,
            // other profiles start at default
            width = prefs.getFloat("direct_line_width", 7.0f);
        } else {
            width = 7.0f;
        }
        // Clamped whichever source the value came from.
        return DirectLineStyles.clampWidth(width);
    }

    public boolean hasTargetAt(double latitude, double longitude) {
        return findAt(latitude, longitude) != null;
    }

    public boolean isFull() {
        return targets.size() >= DirectLineTarget.MAX_TARGETS;
    }

    // Whether the active profile is the first slot
    public final boolean isPrimaryProfile() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public final String targetsKey() {
        return ProfileManager.getInstance(context).scopedActiveKey("direct_line_targets");
    }

    public final void load() {
        targets.clear();
        // The key is scoped to the active profile, so switching profiles needs a reload.
        String raw = prefs.getString(targetsKey(), null);
        if (raw == null && isPrimaryProfile()) {
            // Migrate the pre-isolation global list into the primary profile (read only);
            // the next save writes it to the scoped key
            raw = prefs.getString("direct_line_targets", null);
        }
        // An empty string is treated like no stored list.
        if (raw == null || raw.isEmpty()) return;

        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and fromJson drops
                // those.
                DirectLineTarget target = DirectLineTarget.fromJson(array.optJSONObject(i));
                if (target != null) {
                    targets.add(target);
                }
            }
        } catch (Exception e) {
            Log.w("DirectLineStore", "load: malformed direct-line list, starting empty", e);
            targets.clear();
        }
    }

    // Lowest palette slot not already used keeps lines distinguishable; when all 12
    // slots are taken fall back to round-robin from the list size
    public final int nextColor() {
        List used = new ArrayList(targets.size());
        Iterator it = targets.iterator();
        while (it.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) it.next();
            used.add(Integer.valueOf(target.getColor()));
        }
        for (int i = 0; i < palette.length; i++) {
            if (!used.contains(Integer.valueOf(palette[i]))) {
                return palette[i];
            }
        }
        return palette[targets.size() % palette.length];
    }

    // --------------------------------------------------------------------------------------------
    // Mutation
    // --------------------------------------------------------------------------------------------

    public void saveAll() {
        // Targets were mutated in place — persist the current list
        save();
    }

    /**
     * Re-reads the targets from preferences.
     */
    public void reload() {
        load();
    }

    public boolean removeTarget(String targetId) {
        if (targetId == null) return false;

        // Removes only the first entry with that id.
        for (int i = 0; i < targets.size(); i++) {
            if (targetId.equals(((DirectLineTarget) targets.get(i)).getId())) {
                targets.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    public void clearAll() {
        if (targets.isEmpty()) return;
        targets.clear();
        save();
    }

    /**
     * Drops a batch of entries, saving once.
     *
     * @return true if anything was removed
     */
    public boolean removeTargets(List targetIds) {
        if (targetIds == null || targetIds.isEmpty()) return false;

        boolean changed = targets.removeIf((Predicate<DirectLineTarget>) t -> targetIds.contains(t.getId()));
        if (changed) {
            save();
        }
        return changed;
    }

    public final void save() {
        JSONArray array = new JSONArray();
        Iterator it = targets.iterator();
        while (it.hasNext()) {
            DirectLineTarget target = (DirectLineTarget) it.next();
            try {
                array.put(target.toJson());
            } catch (Exception e) {
                // One bad entry must not discard the rest
                Log.w("DirectLineStore", "save: skipping unserialisable entry", e);
            }
        }
        // apply writes in the background, so the in-memory list is what the rest of the code
        // reads.
        prefs.edit().putString(targetsKey(), array.toString()).apply();
    }

    /**
     * Changes the color of a target and saves the list.
     */
    public void setTargetColor(String targetId, int newColor) {
        DirectLineTarget target = findById(targetId);
        if (target == null || target.getColor() == newColor) return;
        target.setColor(newColor);
        save();
    }

    // --------------------------------------------------------------------------------------------
    // Drawing
    // --------------------------------------------------------------------------------------------

    public void setLineWidth(float width) {
        // Clamped again, so the stored value stays in range whoever calls this.
        prefs.edit().putFloat(widthKey(), DirectLineStyles.clampWidth(width)).apply();
    }

    public final String widthKey() {
        return ProfileManager.getInstance(context).scopedActiveKey("direct_line_width");
    }

}
