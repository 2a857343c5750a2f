package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TripSharing{
/** Single-thread executor for the trip-prefs commits (off the main thread, in order). */
public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

/** Trip prefs shared between profiles. */
public static SharedPreferences getTripPrefs(Context context) {
    // The key is not profile-scoped, so every profile reads the same file.
    return context.getApplicationContext().getSharedPreferences("trip_shared", Context.MODE_PRIVATE);
}

/**
 * Whether trips are shared across ALL profiles or kept PER profile.
 * Default false.
 */
public static boolean isShareTrips(Context context) {
    return getTripPrefs(context).getBoolean("share_trips_between_profiles", false);
}

/** True for every trip-related pref key (trip A/B + selected trip). */
public static boolean isTripKey(String key) {
    if (key == null) return false;
    // Prefix match: any key starting with "tripA" or "tripB" counts; the match is case-sensitive.
    return key.equals("selectedTrip") || key.startsWith("tripA") || key.startsWith("tripB");
}

/**
 * Stores the trip sharing flag; the commit runs on the background executor.
 */
public static void setShareTrips(Context context, boolean share) {
    SharedPreferences tripPrefs = getTripPrefs(context);
    // The edit is queued, so an isShareTrips call made right after may still return the old value.
    ioExecutor.execute(() -> tripPrefs.edit().putBoolean("share_trips_between_profiles", share).commit());
}
}
