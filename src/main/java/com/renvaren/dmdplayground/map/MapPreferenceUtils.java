package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.EnabledFlag;
import com.renvaren.dmdplayground.PortraitMapController;
import com.renvaren.dmdplayground.home.views.HomeDashboardView;
import com.renvaren.dmdplayground.profile.ProfileManager;

public abstract class MapPreferenceUtils {

    /** Outcome of {@link #resolveMode}. */
    public enum ApplyMode {
        /** The container is measured; the stored values are applied. */
        APPLY,
        APPLY_CLAMPED,
        /** The container size is not known yet. */
        DEFER,
        /** The container is measured, but a transient state is active. */
        SKIP_TRANSIENT,
        /** Override is disabled; the default layout is used. */
        USE_DEFAULT
    }

    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    public static volatile boolean transientSkipped = false;

    public static final class ResolvedMode {
        public final ApplyMode mode;
        public final float x;
        public final float y;

        public ResolvedMode(ApplyMode mode, float x, float y) {
            this.mode = mode;
            this.x = x;
            this.y = y;
        }
    }

    /** True when the active profile slot is 0. */
    public static boolean usesDefaultProfile(Context ctx) {
        return ProfileManager.getInstance(ctx).getActiveSlot() == 0;
    }

    /**
     * Decides how a stored layout is handled: the default is used when override is off,
     * application is deferred while the container is unmeasured, skipped during transient
     * states, and applied otherwise.
     */
    public static ResolvedMode resolveMode(Context ctx, boolean override, float storedX,
                                           float storedY, int containerWidth,
                                           int containerHeight, int extraWidth, int extraHeight) {
        // A disabled override wins over every other state, and the stored values are not passed
        // on.
        if (!override) return new ResolvedMode(ApplyMode.USE_DEFAULT, 0f, 0f);
        // Both sizes must be positive. An unmeasured container defers without touching
        // transientSkipped.
        if (containerWidth > 0 && containerHeight > 0) {
            if (isTransientState(ctx)) {
                // Recorded so that consumeTransient reports once after the state ends.
                transientSkipped = true;
                return new ResolvedMode(ApplyMode.SKIP_TRANSIENT, storedX, storedY);
            }
            return new ResolvedMode(ApplyMode.APPLY, storedX, storedY);
        }
        return new ResolvedMode(ApplyMode.DEFER, storedX, storedY);
    }

    /* ===================== STATE GUARDS ===================== */

    /** True while any of the transient map or dashboard states is active. */
    public static boolean isTransientState(Context ctx) {
        return EnabledFlag.isEnabled()
                || PortraitMapController.isSplitActive()
                || HomeDashboardView.hasBoundsChanged();
    }

    /** Marks that a stored layout was skipped because of a transient state. */
    public static void markTransient() {
        transientSkipped = true;
    }

    /* ===================== SCOPED PREFERENCES ===================== */

    /** Returns {@code key} scoped to the active profile. */
    public static String getProfileKey(Context ctx, String key) {
        return ProfileManager.getInstance(ctx).scopedActiveKey(key);
    }

    /** Reads the profile-scoped value; the unscoped key is used only for the default profile. */
    public static float getProfileFloat(Context ctx, SharedPreferences prefs, String key, float def) {
        String scopedKey = getProfileKey(ctx, key);
        if(prefs.contains(scopedKey)) return prefs.getFloat(scopedKey, def);
        // Profiles other than slot 0 never read the unscoped key and get def.
        return usesDefaultProfile(ctx) ? prefs.getFloat(key, def) : def;
    }

    /**
     * Returns true once after a skipped transient state has ended, clearing the flag.
     */
    public static boolean consumeTransient(Context ctx) {
        if (transientSkipped && !isTransientState(ctx)) {
            transientSkipped = false;
            return true;
        }
        return false;
    }

    /* =====================================================
       GEOMETRY HELPERS
       ===================================================== */

    /**
     * Returns {@code start + delta}, capped by {@code maximum} when it is positive. A
     * non-NaN {@code current} is converted according to {@code align} and used instead
     * (capped by that size) if it reaches {@code missingSentinel}.
     */
    public static int resolveDimension(int start, int delta, int maximum, int align,
                                       float current, int missingSentinel) {
        // Example: start 10, delta 100, maximum 80 gives desired 80.
        int desired = start + delta;
        // A maximum below start caps at start. With maximum 5, start 10 and delta 100, the result
        // is 10.
        if (maximum > 0) desired = Math.min(desired, Math.max(start, maximum));
        if(!Float.isNaN(current)) {
            if (align == 1) {
                // Twice the distance to the nearer end: desired 80 and current 30 give min(30, 50)
                // * 2 = 60.
                current = Math.min(current, desired - current) * 2f;
            } else if (align != 2) {
                // Any align other than 1 or 2 measures from current to the end: desired 80 and
                // current 30 give 50. Align 2 uses current unchanged.
                current = desired - current;
            }
            // The result never exceeds desired.
            if(current >= missingSentinel) return Math.min(desired, Math.round(current));
        }
        return desired;
    }

    /**
     * Keeps an inner extent placed within an outer one. If inner fits, offset stays in [0, outer -
     * inner]; outer 100 and inner 40 give 0 to 60. If inner is larger, offset stays in [outer -
     * inner, 0]; outer 100 and inner 140 give -40 to 0, so inner keeps covering outer. Sizes of 0
     * or less leave offset unchanged.
     */
    public static float clampOffset(float offset, int outer, int inner) {
        if(outer <= 0 || inner <= 0) return offset;
        float limit = outer - inner;
        if (limit >= 0f) return Math.max(0f, Math.min(offset, limit));
        return Math.min(0f, Math.max(offset, limit));
    }
}
