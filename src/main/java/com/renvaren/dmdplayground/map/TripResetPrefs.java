/*
 * Static helpers for trip-reset, distance-correction and profile-usage settings, stored in the
 * "trip_reset_prefs" SharedPreferences file under keys scoped to the active profile by
 * ProfileManager. Reads are synchronous. For the primary profile (slot 0), a read falls back to
 * the unscoped key when no scoped value exists. Writes are queued on one single-thread executor
 * and committed there in call order, off the caller's thread. A read made right after a setter can
 * therefore still see the old value. getLastScheduledResetTime turns a schedule mode and hour into
 * the latest reset instant.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TripResetPrefs {
    /**
     * One worker thread keeps queued commits in submission order, so of two writes to the same key
     * the later call wins.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static final int[] INTERVAL_HOURS = {0, 6, 12, 24, 48, 120};

    /**
     * The 0 to 3 values here are the same range that getTripTarget accepts.
     */
    public static final int[] TARGET_OPTIONS = {0, 1, 2, 3};

    public static final int[] SCHEDULE_MODES = {0, 1, 2, 3};

    public static void setOnlyIncrementActive(Context context, boolean active) {
        putBooleanAsync(context, profileKey(context, "trip_only_increment_active"), active);
    }

    public static void setTripTarget(Context context, int target) {
        putIntAsync(context, profileKey(context, "trip_reset_target"), target);
    }

    public static void setScheduleHour(Context context, int hour) {
        putIntAsync(context, profileKey(context, "trip_reset_schedule_hour"), hour);
    }

    public static void setScheduleMode(Context context, int mode) {
        putIntAsync(context, profileKey(context, "trip_reset_schedule_mode"), mode);
    }

    public static void markScheduledReset(Context context) {
        putLongAsync(context, profileKey(context, "trip_reset_last_scheduled_ms"), System.currentTimeMillis());
    }

    public static void markProfileUsed(Context context, int slot) {
        // Writes the key of the given slot, not the active one; markActiveProfileUsed below covers
        // the active profile.
        putLongAsync(context, ProfileManager.scopedKey("profile_last_used_ms", slot), System.currentTimeMillis());
    }

    public static void markActiveProfileUsed(Context context) {
        putLongAsync(context, profileKey(context, "profile_last_used_ms"), System.currentTimeMillis());
    }

    public static long hoursToMillis(int hours) {
        // The long literal makes the product long. For example, 48 hours gives 172,800,000 ms, and
        // large hour counts do not overflow int.
        return hours * 3600000L;
    }

    // Profile-scoped value first; the primary profile also falls back to the unscoped key.
    public static boolean getBooleanSetting(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        String scopedKey = profileKey(context, key);
        // contains is checked first because a get with a default cannot tell a missing key from a
        // stored default, and only a missing key may fall back.
        if (prefs.contains(scopedKey)) {
            return prefs.getBoolean(scopedKey, defaultValue);
        }
        if (isPrimaryProfile(context) && prefs.contains(key)) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static int getIntSetting(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        String scopedKey = profileKey(context, key);
        if (prefs.contains(scopedKey)) {
            return prefs.getInt(scopedKey, defaultValue);
        }
        if (isPrimaryProfile(context) && prefs.contains(key)) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static long getLongSetting(Context context, String key, long defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        String scopedKey = profileKey(context, key);
        if (prefs.contains(scopedKey)) {
            return prefs.getLong(scopedKey, defaultValue);
        }
        if (isPrimaryProfile(context) && prefs.contains(key)) {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static int getResetIntervalHours(Context context) {
        return getIntSetting(context, "trip_reset_interval_hours", 0);
    }

    public static int getScheduleMode(Context context) {
        return getIntSetting(context, "trip_reset_schedule_mode", 0);
    }

    public static int getScheduleHour(Context context) {
        return getIntSetting(context, "trip_reset_schedule_hour", 0);
    }

    public static int getTripTarget(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String key = profileKey(context, "trip_reset_target");
        int target;
        if (prefs.contains(key)) {
            target = prefs.getInt(key, 0);
        } else {
            // With no stored target, the boolean setting decides: true maps to 3 and false to 0.
            target = getBooleanSetting(context, "trip_reset_both_trips", false) ? 3 : 0;
        }
        // Stored values outside 0 to 3 become 0; for example, a stored 5 reads as 0.
        return target >= 0 && target <= 3 ? target : 0;
    }

    public static long getLastScheduledMs(Context context) {
        return getLongSetting(context, "trip_reset_last_scheduled_ms", 0L);
    }

    public static long getProfileLastUsedMs(Context context) {
        return getLongSetting(context, "profile_last_used_ms", 0L);
    }

    public static boolean isOnlyIncrementActive(Context context) {
        return getBooleanSetting(context, "trip_only_increment_active", false);
    }

    public static float clampCorrection(float value) {
        // NaN, zero and negative values mean "no correction" and give 1.
        if (Float.isNaN(value) || value <= 0f) {
            return 1f;
        }
        // Rounds to the nearest 0.005, then limits the result to 0.9 to 1.1. For example, 1.0123
        // becomes 202 steps, which is 1.01, and 1.2 is capped at 1.1.
        return Math.max(0.9f, Math.min(1.1f, Math.round(value / 0.005f) * 0.005f));
    }

    public static String formatCorrection(float correction) {
        // Gives the percentage with one decimal; for example, 1.015 gives 1.5 and prints "+1.5 %".
        // Negative values print with a typographic minus sign, and %% in the format produces a
        // literal percent sign.
        float percent = Math.round((correction - 1.0f) * 1000.0f) / 10.0f;
        if (percent > 0.0f) {
            return String.format(Locale.US, "+%.1f %%", Float.valueOf(percent));
        }
        if (percent < 0.0f) {
            return String.format(Locale.US, "\u2212%.1f %%", Float.valueOf(-percent));
        }
        // Anything that rounds to zero, such as 0.9996, prints without a sign.
        return "0.0 %";
    }

    public static float getDistanceCorrection(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String key = profileKey(context, "trip_distance_correction");
        // Stored values are clamped again on read, so an out-of-range stored value comes back
        // within 0.9 to 1.1.
        return clampCorrection(prefs.contains(key) ? prefs.getFloat(key, 1.0f) : 1.0f);
    }

    public static void setDistanceCorrection(Context context, float correction) {
        final SharedPreferences prefs = getPrefs(context);
        final String key = profileKey(context, "trip_distance_correction");
        // Clamping happens before queuing, so only the clamped value is stored.
        final float clamped = clampCorrection(correction);
        EXECUTOR.execute(() -> prefs.edit().putFloat(key, clamped).commit());
    }

    public static void setResetIntervalHours(Context context, int hours) {
        putIntAsync(context, profileKey(context, "trip_reset_interval_hours"), hours);
    }

    // Latest scheduled reset at or before nowMs: 1 = daily, 2 = weekly on Monday, 3 = monthly on the 1st.
    public static long getLastScheduledResetTime(int mode, int hour, long nowMs) {
        if (mode == 0) {
            return 0L;
        }
        // Uses the default time zone, so reset boundaries follow local wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);
        // Starts from today at the given hour; each mode then steps back until the instant is not
        // after nowMs.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (mode == 1) {
            // For example, at 07:00 with hour 9, today's 09:00 is in the future, so yesterday's
            // 09:00 is returned.
            if (calendar.getTimeInMillis() > nowMs) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }
        } else if (mode == 2) {
            // Walks back from today to the most recent Monday, which can be today.
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }
            // This is only true on a Monday before the hour, and it then moves to the previous
            // Monday.
            if (calendar.getTimeInMillis() > nowMs) {
                calendar.add(Calendar.DAY_OF_YEAR, -7);
            }
        } else if (mode == 3) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (calendar.getTimeInMillis() > nowMs) {
                // Only on the 1st before the hour does this move to the 1st of the previous month.
                calendar.add(Calendar.MONTH, -1);
            }
        } else {
            // Unknown modes behave like mode 0 and report no scheduled reset.
            return 0L;
        }
        return calendar.getTimeInMillis();
    }

    public static boolean isPrimaryProfile(Context context) {
        // Slot 0 is the profile that can also read the unscoped keys.
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("trip_reset_prefs", Context.MODE_PRIVATE);
    }

    public static String profileKey(Context context, String baseKey) {
        return ProfileManager.getInstance(context).scopedActiveKey(baseKey);
    }

    public static void putBooleanAsync(Context context, final String key, final boolean value) {
        final SharedPreferences prefs = getPrefs(context);
        // commit runs on the executor thread and its success result is ignored.
        EXECUTOR.execute(() -> prefs.edit().putBoolean(key, value).commit());
    }

    public static void putIntAsync(Context context, final String key, final int value) {
        final SharedPreferences prefs = getPrefs(context);
        EXECUTOR.execute(() -> prefs.edit().putInt(key, value).commit());
    }

    public static void putLongAsync(Context context, final String key, final long value) {
        final SharedPreferences prefs = getPrefs(context);
        EXECUTOR.execute(() -> prefs.edit().putLong(key, value).commit());
    }
}
