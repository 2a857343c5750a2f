/*
 * Per-profile overrides for the zoom at which map label kinds appear, kept in the private
 * SharedPreferences file label_zoom_prefs under keys label_zoom_<rule key>. Writes go to the key
 * scoped for the active profile by ProfileManager; reads try that key and, for profile slot 0
 * only, the unscoped one. Stored values pass through ZoomLevels.nextLevelFrom with the rule's
 * default, and getZoom falls back to the rule's zoom from LabelZoomTable.
 */
package com.renvaren.dmdplayground.map.poi;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabelZoomPrefs {

    public final Context context;
    public final SharedPreferences prefs;

    public LabelZoomPrefs(Context context) {
        // The application context lets this object outlive the context it was given.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("label_zoom_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A nonzero getDefaultZoom result wins; otherwise the rule's zoom is used, and a key missing
     * from the table gets 17.
     */
    public int getZoom(String key) {
        int fromPrefs = getDefaultZoom(key);
        if (fromPrefs != 0) return fromPrefs;
        LabelZoomTable.LabelRule r = LabelZoomTable.getRule(key);
        return r != null ? r.zoom : 17;
    }

    /**
     * Only rules whose getDefaultZoom is nonzero are included, in table order.
     */
    public Map<String, Integer> getAllZooms() {
        Map<String, Integer> zooms = new LinkedHashMap<>();
        for (LabelZoomTable.LabelRule rule : LabelZoomTable.getRules()) {
            int val = getDefaultZoom(rule.key);
            if (val != 0) zooms.put(rule.key, val);
        }
        return zooms;
    }

    public int getDefaultZoom(String key) {
        LabelZoomTable.LabelRule r = LabelZoomTable.getRule(key);
        // 0 means no stored value.
        int pref = readZoom("label_zoom_" + key, 0);
        return ZoomLevels.nextLevelFrom(pref, r != null ? r.defaultZoom : 0);
    }

    public final boolean isDefaultProfile() { return ProfileManager.getInstance(context).getActiveSlot() == 0; }
    public final String getProfileKey(String k) { return ProfileManager.getInstance(context).scopedActiveKey(k); }

    public final int readZoom(String key, int def) {
        String scoped = getProfileKey(key);
        if (prefs.contains(scoped)) return prefs.getInt(scoped, def);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getInt(key, def);
        return def;
    }

    public void resetZooms() {
        SharedPreferences.Editor editor = prefs.edit();
        boolean isDef = isDefaultProfile();
        for (LabelZoomTable.LabelRule rule : LabelZoomTable.getRules()) {
            editor.remove(getProfileKey("label_zoom_" + rule.key));
            // The unscoped entry is removed only for the default profile, matching where readZoom
            // looks.
            if (isDef) editor.remove("label_zoom_" + rule.key);
        }
        editor.apply();
    }

    /**
     * Writes only the scoped key; readZoom checks that key first, so it also overrides an unscoped
     * value on the default profile.
     */
    public void setZoom(String key, int val) { prefs.edit().putInt(getProfileKey("label_zoom_" + key), val).apply(); }
}
