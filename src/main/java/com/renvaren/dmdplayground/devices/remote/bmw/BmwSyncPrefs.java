/*
 * Stores the hide-TPMS setting in the private bmw_sync_box preferences. The key is scoped by
 * ProfileManager to the active profile, so each profile keeps its own value.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

public abstract class BmwSyncPrefs {

    public static String prefKey(Context ctx, String key) {
        return ProfileManager.getInstance(ctx).scopedActiveKey(key);
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(
                "bmw_sync_box",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Defaults to false, so TPMS stays shown until the setting is written.
     */
    public static boolean isTpmsHidden(Context appCtx) {
        return prefs(appCtx).getBoolean(prefKey(appCtx,"hide_tpms"), false);
    }

    public static void setTpmsHidden(Context appCtx, boolean hide) {
        prefs(appCtx).edit().putBoolean(prefKey(appCtx,"hide_tpms"), hide).apply();
    }
}
