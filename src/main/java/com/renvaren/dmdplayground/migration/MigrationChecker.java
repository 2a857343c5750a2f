/*
 * Moves the classic app's stored data into this app (settings, license keys, GPX tracks, saved
 * locations, offline map registry entries, roadbook PDFs and a hub login), or deletes that data
 * when the rider picks Start Clean. start() runs runMigration on a one-off background thread.
 * runMigration reads the classic preference files and SQLite databases, writes into the stores
 * handed to the constructor, and posts progress, counts and a summary to MigrationCallback on the
 * main thread. Progress is kept as markers in the app's own preferences file, and the data marker
 * is written only after every step has returned, so a failed pass runs again next launch and
 * relies on each step skipping what it already stored. Static helpers expose those markers, the
 * Start Clean path, size estimates and a cached answer to whether a migration is still needed.
 */
package com.renvaren.dmdplayground.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.LegacyAuthMonitor;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.hub.SessionExpiredBus;
import com.renvaren.dmdplayground.intake.IntakeStaging;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.license.LicenseManager;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapFileUtils;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.OfflineMap;
import com.renvaren.dmdplayground.utils.LocaleUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the classic DMD2 launcher's data (preferences, databases and user
 * files) over into this app, or removes it on "Start Clean".
 *
 * Each step keeps itself idempotent:
 *  - settings: a marker;
 *  - GPX: title;
 *  - locations: server id / duplicate content;
 *  - maps: id / url / same map;
 *  - roadbooks: file name.
 */
public class MigrationChecker {

    private static final String TAG = "ClassicMigrator";
    /**
     * Name of this app's own preferences file, which holds every marker, flag and choice declared
     * below.
     */
    private static final String PREFS_DMD_PLAYGROUND = "DMDPlayground";
    private static final String CLASSIC_GLOBAL_PREFS = "com.renvaren.dmd2launcher_preferences";
    private static final String CLASSIC_MAP_DATABASE = "dmd2_map_database";
    /**
     * Boolean markers: the data marker ends isMigrationNeeded, the settings marker keeps
     * migrateSettings from running twice, and the powerbox marker stops shouldImportPowerBox.
     */
    private static final String PREF_CLASSIC_MIGRATION_DATA_DONE = "classic_migration_data_v1";
    private static final String PREF_CLASSIC_MIGRATION_SETTINGS_DONE = "classic_migration_settings_v1";
    private static final String PREF_CLASSIC_MIGRATION_POWERBOX_DONE = "classic_migration_powerbox_v1";
    /**
     * Set while profile settings are converted and left true only when something was imported;
     * read and cleared through isProfileConflictPending and clearProfileConflictPending.
     */
    private static final String PREF_CLASSIC_MIGRATION_PROFILE_CONFLICT_PENDING = "classic_migration_profile_conflict_pending";
    /**
     * Newline-separated license keys waiting for activation; written by stashLicenseKeys and
     * trimmed or removed by activatePendingKeys.
     */
    private static final String PREF_CLASSIC_MIGRATION_PENDING_KEYS = "classic_migration_pending_keys";
    /**
     * Wall-clock milliseconds of the last recording import; 0 means no timestamp is set.
     */
    private static final String PREF_CLASSIC_MIGRATION_REC_RECONCILE_TS = "classic_migration_rec_reconcile_ts";
    /**
     * The rider's choice; startClean writes "clean", and other values come in through
     * setMigrationChoice.
     */
    private static final String PREF_CLASSIC_MIGRATION_CHOICE = "classic_migration_choice";

    /** Session cache of {@link #isMigrationNeeded} — one prefs read per process. */
    public static volatile Boolean cachedMigrationNeeded;

    /** True when the package manager has a launch intent for com.renvaren.dmdplayground. */
    public static boolean isLauncherInstalled(Context ctx) {
        // Any Throwable from the package manager lookup is treated as "not installed".
        try {
            return ctx.getPackageManager().getLaunchIntentForPackage(
                    "com.renvaren.dmdplayground") != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** True once classic's data was migrated (the data marker is set). */
    public static boolean hasMigratedData(Context ctx) {
        // Reads the marker straight from preferences, bypassing cachedMigrationNeeded, so it sees
        // a marker just written by runMigration or startClean.
        return ctx.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE)
                .getBoolean(PREF_CLASSIC_MIGRATION_DATA_DONE, false);
    }

    /** Flush the cache once a migration changes the answer. */
    public static void clearCachedMigrationNeeded() {
        cachedMigrationNeeded = null;
    }

    /**
     * True when classic's global preferences file exists and the data marker
     * is not set. Cached for the process lifetime.
     */
    public static boolean isMigrationNeeded(Context ctx) {
        // The volatile field is copied once, so the null check and the returned value come from
        // the same read; null means the answer has not been computed in this process yet.
        Boolean cached = cachedMigrationNeeded;
        if (cached != null) return cached;
        boolean needed = false;
        // Both conditions must hold: the marker is unset and classic's global preferences file
        // exists on disk. A device that never had the classic app therefore gets false, and so
        // does one that already finished or chose Start Clean.
        if (!ctx.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE)
                .getBoolean(PREF_CLASSIC_MIGRATION_DATA_DONE, false)
                && classicPrefsFile(ctx, CLASSIC_GLOBAL_PREFS).exists()) {
            needed = true;
        }
        cachedMigrationNeeded = needed;
        return needed;
    }

    /**
     * Imports classic's Power Box settings once, unless a classic data
     * migration is still pending and its settings step has not run yet.
     */
    public static boolean shouldImportPowerBox(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE);
        // Once the powerbox marker is set this never imports again, whatever the earlier attempt
        // wrote.
        if (prefs.getBoolean(PREF_CLASSIC_MIGRATION_POWERBOX_DONE, false)) {
            return false; // already tried this install
        }
        // Only a pending data migration whose settings step has not run defers the import; once
        // settings are done, or no migration is needed, the import happens here.
        if (isMigrationNeeded(ctx)
                && !prefs.getBoolean(PREF_CLASSIC_MIGRATION_SETTINGS_DONE, false)) {
            // The settings step of the pending migration will run the import.
            return false;
        }
        // importPowerBoxSettings sets the powerbox marker itself, even when it wrote nothing or
        // failed partway.
        return importPowerBoxSettings(ctx);
    }

    /**
     * Bound to the main looper; every callback call is posted through it because runMigration runs
     * on a worker thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context appContext;
    public final GpxDataStore gpxStore;
    public final HubLocationStore locationStore;
    public final MapDataStore mapStore;
    public final HubApiService hubSession;
    /** For the HUB session hand-over; may be null. */
    public final HubSessionStore account;
    /** For activating classic's license keys; may be null. */
    public final LicenseChecker licenseManager;
    /**
     * Used without a null check by postStatus and the import steps, so it must not be null.
     */
    public final MigrationCallback callback;

    public MigrationChecker(Context ctx,
                            GpxDataStore gpxStore,
                            HubLocationStore locationStore,
                            MapDataStore mapStore,
                            HubApiService hubSession,
                            HubSessionStore account,
                            LicenseChecker licenseManager,
                            MigrationCallback callback) {
        // Keeps the application context rather than the caller's context, so the background task
        // does not hold a reference to a short-lived component.
        this.appContext = ctx.getApplicationContext();
        this.gpxStore = gpxStore;
        this.locationStore = locationStore;
        this.mapStore = mapStore;
        this.hubSession = hubSession;
        this.account = account;
        this.licenseManager = licenseManager;
        this.callback = callback;
    }

    public void start() {
        // Each call creates its own single-thread executor, so two calls are not serialised
        // against each other; shutdown() after execute lets the queued task finish and the thread
        // end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                runMigration();
            } catch (Throwable t) {
                // Catching Throwable keeps the worker from crashing the process; since the data
                // marker is written only at the end of runMigration, the next launch runs the
                // whole pass again.
                Log.e(TAG, "Migration failed (will retry next launch): " + t.getMessage(), t);
            }
        });
        executor.shutdown();
    }

    public final void runMigration() {
        // All markers written during the pass go to this file; later steps reopen the same file by
        // name.
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE);
        Log.i(TAG, "Classic → Next migration starting");
        postStatus("Upgrading your DMD2 data…");

        // The active profile is read once here; the per-profile preference names below are built
        // from it.
        String activeProfile = getActiveProfile();
        SharedPreferences global = getPrefs(CLASSIC_GLOBAL_PREFS);
        // Profile prefs name, e.g. active profile "2" gives
        // "com.renvaren.dmd2launcher_2_preferences".
        SharedPreferences classic = getPrefs(CLASSIC_GLOBAL_PREFS.replace("_preferences", "_" + activeProfile + "_preferences"));
        // The map preferences hold the web API credentials used by handOverHubSession, and the
        // location preferences hold the active profile's trip counters.
        SharedPreferences mapPrefs = getPrefs(mapPrefsName(activeProfile));
        SharedPreferences locationPrefs = getPrefs(locationPrefsName(activeProfile));

        // shouldUseSdStorage also saves the chosen storage mode, so the map storage root is set
        // before roots are collected and maps are adopted.
        boolean useSd = shouldUseSdStorage();
        List<File> roots = collectRoots(useSd);
        Log.i(TAG, "Classic roots: " + roots + " (useSd=" + useSd + ")");

        // Settings are a one-shot write.
        if (!prefs.getBoolean(PREF_CLASSIC_MIGRATION_SETTINGS_DONE, false)) {
            // migrateSettings catches its own errors, so the marker is set even after a partial
            // settings import and settings are never retried.
            migrateSettings(global, classic, locationPrefs, useSd);
            prefs.edit().putBoolean(PREF_CLASSIC_MIGRATION_SETTINGS_DONE, true).apply();
        }

        // Runs on every pass and rewrites the stash whenever classic still has a usable key,
        // before the hub hand-over and activation below.
        stashLicenseKeys(global, prefs);

        // Each import returns only the items newly stored in this pass; items already present from
        // an earlier pass count as zero.
        int gpxCount = importGpx(roots);
        int locationCount = migrateLocations(roots);
        int mapCount = adoptMaps(roots);
        int roadbookCount = importRoadbooks(roots);
        // The hub hand-over runs before key activation so activatePendingKeys can pass the hub
        // account's email when the login succeeded.
        handOverHubSession(mapPrefs);
        activatePendingKeys(prefs);

        // Reached only when every step returned; an exception thrown earlier leaves the marker
        // unset for a rerun.
        prefs.edit().putBoolean(PREF_CLASSIC_MIGRATION_DATA_DONE, true).apply();
        clearCachedMigrationNeeded();

        // With nothing imported the summary is an empty string, and it is still posted.
        String summary = buildSummary(gpxCount, locationCount, mapCount, roadbookCount);
        Log.i(TAG, "Migration complete — " + summary);
        mainHandler.post(() -> callback.showSummary(summary));
    }

    // ── Settings & identity ──────────────────────────────────────────────────

    /**
     * Carries over classic's units, language, trip counters, update options and
     * Power Box settings.
     */
    public final void migrateSettings(SharedPreferences global,
                                      SharedPreferences classic,
                                      SharedPreferences location,
                                      boolean useSd) {
        // The same preferences file runMigration uses; the conflict flag lives there.
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE);
        // Set for the whole conversion; cleared again below when nothing was imported.
        prefs.edit().putBoolean(PREF_CLASSIC_MIGRATION_PROFILE_CONFLICT_PENDING, true).commit();
        boolean imported = false;
        try {
            UnitUtils units = UnitUtils.getInstance();
            if (units != null) {
                // Only keys present in the classic profile are copied; absent ones leave the
                // current unit settings alone. Classic stores the opposite sense, so mph=true
                // becomes setMetricDistance(false).
                if (classic.contains("mph")) {
                    units.setMetricDistance(!classic.getBoolean("mph", false));
                    imported = true;
                }
                // Same inversion: fahrenheit=true becomes setCelsius(false).
                if (classic.contains("fahrenheit")) {
                    units.setCelsius(!classic.getBoolean("fahrenheit", false));
                    imported = true;
                }
                // A true psi flag maps to "psi", a false one to "bar".
                if (classic.contains("psi")) {
                    units.setPressureUnit(classic.getBoolean("psi", false)
                            ? "psi" : "bar");
                    imported = true;
                }
                if (classic.contains("24h_clock")) {
                    units.setUse24hTime(classic.getBoolean("24h_clock", false));
                    imported = true;
                }
            }

            // App language: the classic profile decides, the global preference as fallback.
            String language = classic.getString("app_language",
                    global.getString("app_language", ""));
            // An empty value means neither file has a language, and the current language setting
            // stays.
            if (language != null && !language.isEmpty()) {
                LocaleUtils.saveLanguage(appContext, language);
            }

            // The active profile's counters come from the location preferences passed in; for
            // example, active profile "2" writes slot 1.
            imported |= migrateTripCounters(location, slotIndex(getActiveProfile()));

            // A second editor on the same file; it only carries the two update options copied
            // below.
            SharedPreferences.Editor next = appContext.getSharedPreferences(
                    PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit();
            if (classic.contains("update_beta_channel")) {
                next.putBoolean("update_beta_channel",
                        classic.getBoolean("update_beta_channel", false));
            }
            if (classic.contains("auto_update_check")) {
                next.putBoolean("auto_update_check",
                        classic.getBoolean("auto_update_check", true));
            }
            next.apply();

            // Imports all six classic profiles, not only the active one, and sets the powerbox
            // marker, so shouldImportPowerBox will not import again later.
            imported |= importPowerBoxSettings(appContext);

            // Every other profile's trip counters too.
            for (int slot = 1; slot <= 6; slot++) {
                // Slots 1 to 6 are tried, skipping the active profile (already done above) and
                // profiles with no location preferences file; for example, a file for profile 3
                // fills slot 2.
                String other = String.valueOf(slot);
                if (other.equals(getActiveProfile())
                        || !classicPrefsFile(appContext, locationPrefsName(other)).exists()) continue;
                imported |= migrateTripCounters(
                        getPrefs(locationPrefsName(other)), slotIndex(other));
            }

            Log.i(TAG, "Settings migrated (storage=" + (useSd ? "sd" : "internal")
                    + ", lang=" + language + ")");
        } catch (Throwable t) {
            // An exception skips the remaining steps, but imported keeps what was set before it,
            // which decides the conflict flag below.
            Log.w(TAG, "Settings migration partial: " + t.getMessage());
        }
        // When anything was imported the flag committed above stays true.
        if (imported) {
            Log.i(TAG, "Migrated per-slot profile data — first logged-in profile "
                    + "sync will probe the HUB for existing bundles before any push");
        } else {
            // Nothing was imported, so there is no profile conflict.
            prefs.edit().putBoolean(PREF_CLASSIC_MIGRATION_PROFILE_CONFLICT_PENDING, false).commit();
        }
    }

    /** Classic's 1-based profile number → our 0-based slot. */
    public static int slotIndex(String classicActive) {
        // Parsed after trimming, so " 2 " works; for example, "3" gives 2, while "7", "0" or "x"
        // all fall back to slot 0.
        try {
            int n = Integer.parseInt(classicActive.trim());
            return (n >= 1 && n <= 6) ? (n - 1) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Classic trip counters into TripData, keyed with a ":p&lt;slot&gt;" suffix.
     *
     * @return true when at least one counter was imported
     */
    public final boolean migrateTripCounters(SharedPreferences source, int slot) {
        // Every read defaults to -1, so a missing key is skipped, while a stored 0 counts as a
        // value and is imported.
        boolean imported = false;
        try {
            SharedPreferences.Editor ed = appContext
                    .getSharedPreferences("TripData", Context.MODE_PRIVATE).edit();
            // For example, slot 2 writes "totalOdometer:p2" and "tripADistance:p2".
            String suffix = ":p" + slot;
            float odoFloat = source.getFloat("odo_distance", -1f);
            if (odoFloat >= 0f) {
                ed.putFloat("totalOdometer" + suffix, odoFloat);
                imported = true;
            }
            float tripFloat = source.getFloat("trip_total_distance", -1f);
            if (tripFloat >= 0f) {
                ed.putFloat("tripADistance" + suffix, tripFloat);
                imported = true;
            }
            long tripTotal = source.getLong("trip_total_time", -1L);
            if (tripTotal >= 0L) {
                ed.putLong("tripATotalTime" + suffix, tripTotal);
                imported = true;
            }
            long tripTravel = source.getLong("trip_travel_time", -1L);
            if (tripTravel >= 0L) {
                ed.putLong("tripATravelTime" + suffix, tripTravel);
                imported = true;
            }
            // A single apply() writes all four counters that were found.
            ed.apply();
            return imported;
        } catch (Throwable t) {
            Log.w(TAG, "Trip counters (slot " + slot + ") skipped: " + t.getMessage());
            return imported;
        }
    }

    /**
     * Carries each classic profile's Power Box configuration into the matching
     * slot, merge-only: a key is written only when the slot has no value yet.
     * The marker is set even when nothing was written.
     *
     * @return true when at least one setting was set
     */
    public static boolean importPowerBoxSettings(Context ctx) {
        // Runs without a migrator instance, so both shouldImportPowerBox and migrateSettings can
        // call it.
        boolean writtenAny = false;
        try {
            SharedPreferences pbPrefs = ctx.getSharedPreferences(
                    "PowerBoxPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pbPrefs.edit();
            // One revision stamp is shared by every slot written in this call.
            long rev = System.currentTimeMillis();
            for (int classicSlot = 1; classicSlot <= 6; classicSlot++) {
                String profile = String.valueOf(classicSlot);
                String prefsName = "com.renvaren.dmd2launcher_" + classicSlot + "_preferences";
                // Classic profiles with no preferences file on disk are skipped, and
                // getSharedPreferences is never called for them.
                if (!classicPrefsFile(ctx, prefsName).exists()) continue;
                Map<String, ?> src = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
                int slot = slotIndex(profile);
                boolean wrote = false;
                for (String key : powerBoxKeys()) {
                    Object v = src.get(key);
                    // Only String and Boolean values are copied; keys of any other type, or absent
                    // keys, are skipped.
                    if (!(v instanceof String || v instanceof Boolean)) continue;
                    String slotKey = key + ":p" + slot;
                    // Merge-only: an existing "key:pN" wins. For slot 0 an unsuffixed key also
                    // counts as existing; for example, a stored "profile1_sw3" blocks
                    // "profile1_sw3:p0" but not "profile1_sw3:p1".
                    if (pbPrefs.contains(slotKey) || (slot == 0 && pbPrefs.contains(key))) continue;
                    if (v instanceof String) ed.putString(slotKey, (String) v);
                    else ed.putBoolean(slotKey, (Boolean) v);
                    wrote = true;
                }
                if (wrote) {
                    // The revision key is written only for slots that received at least one
                    // setting.
                    ed.putLong("powerbox_cfg_rev:p" + slot, rev);
                    writtenAny = true;
                    Log.i(TAG, "Power Box settings imported from classic profile " + profile
                            + " into slot " + slot);
                }
            }
            // One apply() covers all slots; when nothing was written, the editor is dropped.
            if (writtenAny) ed.apply();
        } catch (Throwable t) {
            Log.w(TAG, "Power Box import partial: " + t.getMessage());
        }
        // Outside the try, so the marker is set after success, after a partial import and when
        // nothing was found.
        ctx.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_CLASSIC_MIGRATION_POWERBOX_DONE, true).apply();
        return writtenAny;
    }

    /** Classic's usable license keys, stashed for activation. */
    public final void stashLicenseKeys(SharedPreferences global, SharedPreferences prefs) {
        // The map key comes first, then the edition key; each is trimmed, so " ABC " is stored as
        // "ABC".
        List<String> keys = new ArrayList<>();
        String mapKey = global.getString("map_key", "");
        String editionKey = global.getString("dmd2_edition_key", "");
        if (isUsableKey(mapKey)) {
            keys.add(mapKey.trim());
        }
        if (isUsableKey(editionKey)) {
            keys.add(editionKey.trim());
        }
        if (!keys.isEmpty()) {
            // With no usable key the existing stash is left as it is.
            prefs.edit().putString(PREF_CLASSIC_MIGRATION_PENDING_KEYS, TextUtils.join("\n", keys)).apply();
            Log.i(TAG, "Stashed " + keys.size() + " classic license key(s) for activation");
        }
    }

    /**
     * Activates each stashed key synchronously (up to 20 s per key). Keys that
     * are permanently refused are dropped; the rest stay stashed.
     */
    public final void activatePendingKeys(SharedPreferences prefs) {
        // An empty stash means nothing is waiting; the same is true after an earlier run cleared
        // it.
        String stash = prefs.getString(PREF_CLASSIC_MIGRATION_PENDING_KEYS, "");
        if (stash.isEmpty()) return;

        // The email is passed only while the hub session holds a valid token, and is empty
        // otherwise.
        String hubEmail = account != null && account.hasValidToken()
                ? account.getUserEmail() : "";
        LicenseChecker lc = licenseManager;
        LicenseManager billing = lc != null ? lc.getAuthState() : null;
        // Without a LicenseChecker or its auth state, the stash is kept untouched for a later run.
        if (billing == null) return;

        String[] keys = stash.split("\n");
        List<String> retry = new ArrayList<>();
        for (String raw : keys) {
            if (raw.isEmpty()) continue;
            // Once any key has licensed the app, the remaining keys are not tried; the hasKey
            // branch below then clears the whole stash.
            if (billing.hasKey()) break; // already licensed
            // One-element arrays act as mutable holders that the anonymous callback can write;
            // done and keep are guarded by lock.
            final boolean[] done = {false};
            final boolean[] keep = {true}; // keep by default — only a permanent refusal drops the key
            final Object lock = new Object();
            // The callback may fire on another thread; this thread blocks below until it signals
            // or the wait times out.
            billing.activate(raw, hubEmail, new LicenseManager.ActivationCallback() {
                @Override public void onActivated(String key, String source) {
                    Log.i(TAG, "Classic key activated: " + key);
                    keep[0] = false;
                    signal();
                }
                @Override public void onRejected(LicenseManager.LicenseErrorCode c, String m) {
                    Log.i(TAG, "Classic key rejected (" + c + "): " + m);
                    // A refusal keeps the key only when the error code is not in
                    // isPermanentRefusal.
                    keep[0] = !isPermanentRefusal(c);
                    signal();
                }
                // Errors leave keep at true, so the key stays stashed for another try.
                @Override public void onError(String errorMessage) {
                    Log.i(TAG, "Classic key activation error: " + errorMessage);
                    signal();
                }
                private void signal() {
                    synchronized (lock) { done[0] = true; lock.notifyAll(); }
                }
            });
            // Waits in 500 ms slices up to a 20000 ms deadline; a timeout leaves keep at true, and
            // an interrupt ends the wait early with the key kept.
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + 20000L;
                while (!done[0] && System.currentTimeMillis() < deadline) {
                    try { lock.wait(500); } catch (InterruptedException e) { break; }
                }
            }
            // Keys that were activated or permanently refused are left out of retry.
            if (keep[0]) retry.add(raw);
        }
        // A licensed state clears the stash, including any keys not attempted because the loop
        // stopped early.
        if (billing.hasKey()) {
            licenseManager.refresh();
            prefs.edit().remove(PREF_CLASSIC_MIGRATION_PENDING_KEYS).apply();
            return;
        }
        if (retry.isEmpty()) {
            // Every stashed key was permanently refused — drop the stash.
            Log.i(TAG, "Stashed classic key(s) permanently refused — dropping the stash");
            prefs.edit().remove(PREF_CLASSIC_MIGRATION_PENDING_KEYS).apply();
            return;
        }
        // Park only the keys that can still work.
        String pending = TextUtils.join("\n", retry);
        // The stash is rewritten only when it changed; for example, "A\nB" with A permanently
        // refused and B timed out becomes "B".
        if (!pending.equals(stash)) {
            prefs.edit().putString(PREF_CLASSIC_MIGRATION_PENDING_KEYS, pending).apply();
        }
    }

    /** Refusals where retrying the same key can never succeed. */
    public static boolean isPermanentRefusal(LicenseManager.LicenseErrorCode code) {
        // Any other error code, including null, counts as retryable.
        return code == LicenseManager.LicenseErrorCode.KEY_NOT_FOUND
                || code == LicenseManager.LicenseErrorCode.KEY_REJECTED
                || code == LicenseManager.LicenseErrorCode.UNKNOWN_PRODUCT
                || code == LicenseManager.LicenseErrorCode.DEVICE_NOT_ELIGIBLE;
    }

    /**
     * Logs in to the HUB with classic's stored web API credentials when no
     * valid session exists yet, waiting up to 15 s for the result.
     */
    public final void handOverHubSession(SharedPreferences mapPrefs) {
        // Skips when there is no session store or API service, or when a valid token already
        // exists, so an existing login is never replaced.
        if (account == null || account.hasValidToken() || hubSession == null) return;
        String email = mapPrefs.getString("webapi_email", "");
        String storedPassword = mapPrefs.getString("webapi_password", "");
        if (email.isEmpty() || storedPassword.isEmpty()) return;
        // Both an unreadable and an empty decrypted password end the hand-over without a login
        // attempt.
        String password = decryptClassicPassword(storedPassword);
        if (password == null || password.isEmpty()) {
            Log.i(TAG, "Classic HUB password unreadable — rider will re-enter on demand");
            return;
        }
        final Object lock = new Object();
        final boolean[] done = {false};
        // Runs asynchronously; this thread waits for signal() below.
        hubSession.loginWithPassword(email, password, new HubApiService.AuthCallback() {
            @Override
            public void onSuccess(String token, String refreshToken, HubUser profile) {
                try {
                    // The session is saved, the re-auth flag cleared, the token set on the API
                    // service and both expiry monitors reset, in that order. A failure in any of
                    // these only logs, and signal() still runs.
                    account.saveSession(token, refreshToken, profile);
                    account.setNeedsReauth(false);
                    hubSession.setAccessToken(token);
                    SessionExpiredBus.reset();
                    LegacyAuthMonitor.reset();
                    Log.i(TAG, "HUB session handed over");
                } catch (Throwable t) {
                    Log.w(TAG, "HUB hand-over persist failed: " + t.getMessage());
                }
                signal();
            }

            private void signal() {
                synchronized (lock) { done[0] = true; lock.notifyAll(); }
            }

            @Override
            public void onError(String errorMessage) {
                Log.i(TAG, "HUB hand-over login failed (rider re-enters): " + errorMessage);
                signal();
            }
        });
        // Waits in 500 ms slices up to 15000 ms; on timeout the method returns and the login may
        // still complete later.
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 15000L;
            while (!done[0] && System.currentTimeMillis() < deadline) {
                try { lock.wait(500); } catch (InterruptedException e) { break; }
            }
        }
    }

    /**
     * Decrypts classic's "ENC:&lt;iv&gt;:&lt;data&gt;" password with its Android
     * Keystore key; plain values are returned as they are.
     */
    public final String decryptClassicPassword(String stored) {
        if (stored == null) return null;
        // Values without the "ENC:" prefix are returned as stored, including an empty string.
        if (!stored.startsWith("ENC:")) return stored;
        try {
            // substring(4) drops the prefix, and the limit of 2 splits only at the first remaining
            // colon, giving the IV part and the data part.
            String[] parts = stored.substring(4).split(":", 2);
            if (parts.length != 2) return null;
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] data = Base64.decode(parts[1], Base64.NO_WRAP);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey("dmd2_webapi_password_key", null);
            // If the keystore has no entry under that alias, the result is null and the caller
            // treats the password as unreadable.
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // AES-GCM with a 128-bit tag; doFinal verifies the tag, so a wrong key or altered data
            // throws and ends in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.i(TAG, "Classic password decrypt failed: " + t.getMessage());
            return null;
        }
    }

    // ── GPX ──────────────────────────────────────────────────────────────────

    /**
     * Classic GPX files → GpxData. Recordings land invisible and flagged as
     * recordings; imported files keep classic's visibility flag.
     *
     * @return number imported.
     */
    public final int importGpx(List<File> roots) {
        // A shared counter passed into importGpxFiles, so both folders add to one total.
        AtomicInteger imported = new AtomicInteger(0);
        // Visibility is read once and used for every file in the imported folders.
        Map<String, Boolean> visibility = readGpxVisibility();
        final int before = imported.get();
        for (File root : roots) {
            // Imported tracks are processed before recordings so the two counts can be told apart
            // by difference.
            importGpxFiles(new File(root, "User/GPX/Imported"), false, imported, visibility);
        }
        int importedImported = imported.get() - before;
        for (File root : roots) {
            importGpxFiles(new File(root, "User/GPX/Recordings"), true, imported, visibility);
        }
        // For example, 5 files in total with 3 from the imported folders leaves 2 recordings.
        int importedRecording = imported.get() - before - importedImported;
        // commit() stores the timestamp synchronously; getRecordingReconcileTimestamp exposes it,
        // and a later import overwrites it.
        if (importedRecording > 0) {
            // Auto-upload of these recordings waits for the first complete HUB crawl.
            getPrefs(PREFS_DMD_PLAYGROUND).edit()
                    .putLong(PREF_CLASSIC_MIGRATION_REC_RECONCILE_TS,
                            System.currentTimeMillis()).commit();
            Log.i(TAG, "Imported " + importedRecording + " classic recording(s)"
                    + " — auto-upload deferred until the first complete HUB crawl reconciles them");
        }
        if (imported.get() > 0) {
            // The status message and onGpxImported are posted only when at least one file was
            // stored.
            postStatus(appContext.getString(ResourceIds2.migration_gpx_imported, Integer.valueOf(imported.get())));
            mainHandler.post(callback::onGpxImported);
        }
        return imported.get();
    }

    /** Imports every *.gpx in {@code dir} whose title is not stored yet. */
    public final void importGpxFiles(File dir, boolean recording, AtomicInteger imported,
                                     Map<String, Boolean> visibility) {
        // A missing folder, or a path that is not a directory, is skipped quietly.
        if (!dir.isDirectory()) return;
        File[] files = dir.listFiles((parent, name) ->
                name.toLowerCase().endsWith(".gpx")
                        || name.toLowerCase().endsWith(".gpx.enc"));
        // listFiles returns null on an I/O error, which also skips the folder.
        if (files == null) return;
        for (File file : files) {
            // Encrypted classic tracks are not imported.
            if (file.getName().toLowerCase().endsWith(".enc")) continue;
            try {
                // The title is the name without its last extension, so "Ride.gpx" gives "Ride"; a
                // file with the same title already stored is skipped, which keeps reruns from
                // creating duplicates.
                String title = stripExtension(file.getName());
                if (gpxStore.findByTitle(title) != null) continue;
                GpxFile parsed = GpxParser.parseStream(new FileInputStream(file), file.getName());
                // A file the parser cannot read gives null and is skipped without counting.
                if (parsed == null) continue;
                if (recording) {
                    parsed.setRecording(true);
                    parsed.setVisible(false);
                } else {
                    // Files with no entry in classic's visibility map are imported hidden.
                    Boolean visible = visibility.get(file.getName());
                    parsed.setVisible(visible != null && visible);
                }
                gpxStore.saveFile(parsed);
                imported.incrementAndGet();
            } catch (Throwable t) {
                Log.w(TAG, "GPX import skipped " + file.getName() + ": " + t.getMessage());
            }
        }
    }

    /** Classic's GPX visibility flags, keyed by file name. */
    public final Map<String, Boolean> readGpxVisibility() {
        Map<String, Boolean> result = new HashMap<>();
        File dbFile = appContext.getDatabasePath(CLASSIC_MAP_DATABASE);
        // With no classic map database the map is empty, and every imported track becomes hidden.
        if (dbFile == null || !dbFile.exists()) return result;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Rows of file type 4 are left out of the visibility map.
            c = db.rawQuery("SELECT path, show FROM loaded_gpx WHERE filetype != 4", null);
            while (c.moveToNext()) {
                String path = getStringOrEmpty(c, 0);
                if (path.isEmpty()) continue;
                // Keyed by bare file name, so "/a/b/Ride.gpx" becomes "Ride.gpx"; when two rows
                // share a name, the later row wins.
                result.put(new File(path).getName(), c.getInt(1) != 0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not read classic GPX visibility: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        return result;
    }

    // ── Locations ────────────────────────────────────────────────────────────

    /**
     * Classic POIs → Place. Rows with a server id are stored as server-backed;
     * the others are inserted locally for upload.
     *
     * @return number imported.
     */
    public final int migrateLocations(List<File> roots) {
        // Looks only in this app's database directory; returns 0 when classic's map database is
        // absent.
        File dbFile = findDatabase(roots, CLASSIC_MAP_DATABASE, true);
        if (dbFile == null) return 0;

        int imported = 0, stamped = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Deleted rows and favourites are excluded; the column order here fixes the cursor
            // indexes read below.
            c = db.rawQuery("SELECT title, description, warnings, category, main_category, ground,"
                    + " vehicle, crowded, best_time, country, continent, address, tags, phone,"
                    + " website, youtube, latitude, longitude, ShowOnMap, server_id, is_dirty"
                    + " FROM locations WHERE is_deleted = 0 AND is_favorite = 0", null);
            while (c.moveToNext()) {
                Place place = new Place();
                place.setTitle(getStringOrEmpty(c, 0));
                place.setDescription(getStringOrEmpty(c, 1));
                place.setWarnings(getStringOrEmpty(c, 2));
                // Comma-separated values become lists; for example, "a, ,b" becomes [a, b].
                place.setCategories(splitCsv(getStringOrEmpty(c, 3)));
                place.setMainCategory(getStringOrEmpty(c, 4));
                place.setGround(getStringOrEmpty(c, 5));
                place.setVehicle(getStringOrEmpty(c, 6));
                place.setCrowded(getStringOrEmpty(c, 7));
                place.setBestTimes(splitCsv(getStringOrEmpty(c, 8)));
                place.setCountry(getStringOrEmpty(c, 9));
                place.setContinent(getStringOrEmpty(c, 10));
                place.setAddress(getStringOrEmpty(c, 11));
                place.setTags(getStringOrEmpty(c, 12));
                place.setPhone(getStringOrEmpty(c, 13));
                place.setWebsite(getStringOrEmpty(c, 14));
                place.setYoutube(getStringOrEmpty(c, 15));
                place.setLatitude(c.getDouble(16));
                place.setLongitude(c.getDouble(17));
                place.setShowOnMap(c.getInt(18) != 0);
                // Every imported location is marked private and owned.
                place.setPublic(false);
                place.setOwned(true);

                // The server id may be stored as JSON with an "$oid" field or as plain text;
                // extractOid handles both.
                String serverId = extractOid(getStringOrEmpty(c, 19));
                boolean wasDirty = c.getInt(20) != 0;
                // Server-backed rows are checked by server id, then by content; local-only rows
                // are checked by content alone.
                if (!serverId.isEmpty()) {
                    // Server-confirmed copy: skipped when already stored.
                    if (locationStore.getByServerId(serverId) != null) continue;
                    if (isDuplicateLocation(place)) continue;
                    if (wasDirty) {
                        Log.i(TAG, "Location '" + place.getTitle() + "' (" + serverId
                                + ") has an un-pushed classic edit — server version wins on first sync");
                    }
                    place.setId(serverId);
                    // An old timestamp, so the server copy wins on the next sync.
                    place.setUpdatedAt("1970-01-02T00:00:01Z");
                    // Stored as a server copy, so the next sync treats it as already uploaded.
                    locationStore.upsertFromServer(place);
                    stamped++;
                } else {
                    if (isDuplicateLocation(place)) continue;
                    // Inserted as local, leaving it for the upload path.
                    locationStore.insertLocal(place);
                }
                imported++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Locations migration error: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        if (imported > 0) {
            Log.i(TAG, "Locations migrated: " + imported + " total, " + stamped
                    + " already on the HUB (kept server-backed), " + (imported - stamped)
                    + " local-only (queued for upload)");
            // The status line and onLocationsMigrated are posted only when something was stored.
            postStatus(appContext.getString(ResourceIds2.migration_locations_imported, Integer.valueOf(imported)));
            mainHandler.post(callback::onLocationsMigrated);
        }
        return imported;
    }

    /** True when a stored location has the same title and coordinates. */
    public final boolean isDuplicateLocation(Place place) {
        try {
            // Scans all stored locations for each classic row; any exception is swallowed and the
            // row is treated as new.
            for (Place existing : locationStore.getAllLocations()) {
                // Titles match ignoring case; coordinates must each be within 1e-5 degrees, so
                // 48.123451 and 48.123459 match.
                if (existing.getTitle() != null && existing.getTitle().equalsIgnoreCase(place.getTitle())
                        && Math.abs(existing.getLatitude() - place.getLatitude()) < 1e-05
                        && Math.abs(existing.getLongitude() - place.getLongitude()) < 1e-05) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // ── Maps ─────────────────────────────────────────────────────────────────

    /**
     * Adopt classic's map registry in place; rows whose file is missing are skipped.
     *
     * @return number adopted.
     */
    public final int adoptMaps(List<File> roots) {
        // Uses the same database lookup as migrateLocations and returns 0 without it.
        File dbFile = findDatabase(roots, CLASSIC_MAP_DATABASE, true);
        if (dbFile == null) return 0;

        int adopted = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Rows still marked as downloading are not adopted.
            c = db.rawQuery("SELECT id, country, continent, size, url, date, load"
                    + " FROM maps WHERE downloading = 0", null);
            // Map file paths are resolved under the storage root chosen by shouldUseSdStorage.
            File root = MapStorageLocator.getRoot(appContext);
            while (c.moveToNext()) {
                String id = getStringOrEmpty(c, 0);
                String url = getStringOrEmpty(c, 4);
                if (url == null || url.isEmpty()) continue;
                // Rows without an id get one from the URL's hash code, for example
                // "classic:-1234567", so reruns produce the same id.
                if (id == null || id.isEmpty()) id = "classic:" + url.hashCode();

                // Built from the row's id, country, continent, an empty string, date, size (0 when
                // not numeric) and URL, in that order.
                OfflineMap adopted_ = new OfflineMap(
                        id,
                        getStringOrEmpty(c, 1),
                        getStringOrEmpty(c, 2),
                        "",
                        getStringOrEmpty(c, 5),
                        parseLongOrZero(getStringOrEmpty(c, 3)),
                        url);
                adopted_.setDownloading(false);
                adopted_.setLoad(c.getInt(6) != 0);
                // Marked as missing sidecars, since only the registry row and the map file are
                // adopted.
                adopted_.setSidecarsMissing(true);

                // A registry row for a file that is not there is skipped.
                if (!new File(root, adopted_.getFullPath()).exists()) {
                    Log.d(TAG, "Map file absent, skipping: " + adopted_.getFullPath());
                    continue;
                }

                // Already stored by id, or a duplicate by URL or by MapFileUtils.isSameMap, means
                // the row is skipped.
                if (mapStore.findMapById(adopted_.getId()) != null) continue;
                if (isDuplicateMap(adopted_)) continue;
                mapStore.saveMap(adopted_);
                adopted++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Maps adoption error: " + t.getMessage());
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        if (adopted > 0) {
            Log.i(TAG, "Adopted " + adopted + " classic map(s) in place");
            // The byte count covers every sidecar file in the map folder, not only those of the
            // adopted maps.
            long sidecarBytes = getSidecarSizeTotal();
            int reported = adopted;
            // Both callbacks are posted as one task, so the list refresh comes before
            // onMapsAdopted.
            mainHandler.post(() -> {
                callback.refreshMapList();
                callback.onMapsAdopted(reported, sidecarBytes);
            });
        }
        return adopted;
    }

    /** True when a stored map has the same url or is the same map. */
    public final boolean isDuplicateMap(OfflineMap map) {
        for (OfflineMap existing : mapStore.getMaps()) {
            String url = existing.getUrl();
            // Only a non-empty stored URL can match, so two maps with empty URLs are compared by
            // isSameMap alone.
            if (url != null && !url.isEmpty() && url.equals(map.getUrl())) {
                return true;
            }
            if (MapFileUtils.isSameMap(existing, map)) {
                return true;
            }
        }
        return false;
    }

    // ── Roadbooks ────────────────────────────────────────────────────────────

    /**
     * Classic roadbook PDFs are copied into the Intake import folder; files
     * already there are skipped.
     *
     * @return number imported.
     */
    public final int importRoadbooks(List<File> roots) {
        // With no intake folder nothing is copied.
        File destDir = IntakeStaging.importDir(appContext);
        if (destDir == null) return 0;

        int imported = 0;
        for (File root : roots) {
            // Each root is searched for its own roadbook folder, so files from the external files
            // folder and the SD folder are both copied.
            File classicDir = new File(root, "User/Roadbooks/Imported");
            if (!classicDir.isDirectory()) continue;
            File[] pdfs = classicDir.listFiles(
                    (dir, name) -> name.toLowerCase().endsWith(".pdf"));
            if (pdfs == null) continue;
            for (File pdf : pdfs) {
                File dest = new File(destDir, pdf.getName());
                // An existing file of the same name in the intake folder is never overwritten, and
                // a failed copy is not counted.
                if (!dest.exists() && copyFile(pdf, dest)) {
                    imported++;
                }
            }
        }
        if (imported > 0) {
            postStatus(appContext.getString(ResourceIds2.migration_roadbooks_imported, Integer.valueOf(imported)));
        }
        return imported;
    }

    // ── Shared file copy ──────────────────────────────────────────────────────

    public static boolean copyFile(File source, File dest) {
        // Try-with-resources closes both streams on success and failure; FileOutputStream
        // truncates any existing destination.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Copy failed " + source.getName() + ": " + t.getMessage());
            return false;
        }
    }

    // ── Start Clean ──────────────────────────────────────────────────────────

    /**
     * Adopts classic's maps, then removes classic's data. The map database is
     * kept when no map could be adopted although classic's registry lists some.
     */
    public long runStartClean() {
        int adopted;
        try {
            // Adoption runs first so classic's map files are registered in this app before the
            // registry is removed.
            adopted = adoptMaps(collectRoots(shouldUseSdStorage()));
        } catch (Throwable t) {
            Log.w(TAG, "Map adoption before Start Clean failed: " + t.getMessage());
            adopted = 0;
        }
        // For example, a registry listing 3 maps whose files are all gone adopts 0, and the
        // database is kept; a registry with 0 rows lets it be deleted.
        boolean keepMapDatabase = adopted == 0 && countClassicMaps() > 0;
        if (keepMapDatabase) {
            Log.w(TAG, "Start Clean: adopted 0 maps but classic's registry is non-empty — keeping dmd2_map_database so the files stay recoverable");
        }
        return startClean(appContext, keepMapDatabase);
    }

    /**
     * Deletes classic's databases, preference files, user folder and map
     * sidecars, then marks the migration done.
     *
     * @return the number of bytes freed
     */
    public static long startClean(Context context, boolean keepMapDatabase) {
        // Every size is read before its file is deleted, since length() returns 0 once the file is
        // gone.
        long freed = 0L;
        try {
            for (File file : collectClassicDatabaseFiles(context, keepMapDatabase)) {
                freed += file.length();
                file.delete();
            }
            // Matches every classic preferences file by prefix: the global, per-profile, location
            // and map preferences alike.
            File[] prefsFiles = new File(context.getApplicationInfo().dataDir, "shared_prefs")
                    .listFiles((dir, name) -> name.startsWith("com.renvaren.dmd2launcher") && name.endsWith(".xml"));
            if (prefsFiles != null) {
                for (File file : prefsFiles) {
                    freed += file.length();
                    file.delete();
                }
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                // Removes the User folder under the external files folder, which holds the classic
                // GPX and roadbook folders.
                freed += deleteRecursively(new File(externalFilesDir, "User"));
            }
            // Sidecar size is measured before deleteSidecars removes them.
            freed += getSidecarSize(context);
            deleteSidecars(context);
        } catch (Throwable t) {
            Log.w(TAG, "Start Clean partial: " + t.getMessage());
        }
        // Outside the try, so both markers and the "clean" choice are set even after a partial
        // cleanup, and isMigrationNeeded turns false.
        context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_CLASSIC_MIGRATION_SETTINGS_DONE, true)
                .putBoolean(PREF_CLASSIC_MIGRATION_DATA_DONE, true)
                .putString(PREF_CLASSIC_MIGRATION_CHOICE, "clean").apply();
        clearCachedMigrationNeeded();
        Log.i(TAG, "Start Clean done — freed ~" + freed + " bytes");
        return freed;
    }

    /** Total size of classic's databases, preference files, user folder and sidecars. */
    public static long getClassicDataSize(Context context) {
        // Counts the same items startClean deletes, always including the map database; any
        // exception returns the total so far.
        long total = 0L;
        try {
            for (File file : classicDatabaseFiles(context)) {
                total += file.length();
            }
            File[] prefsFiles = new File(context.getApplicationInfo().dataDir, "shared_prefs")
                    .listFiles((dir, name) -> name.startsWith("com.renvaren.dmd2launcher") && name.endsWith(".xml"));
            if (prefsFiles != null) {
                for (File file : prefsFiles) {
                    total += file.length();
                }
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                total += directorySize(new File(externalFilesDir, "User"));
            }
            total += getSidecarSize(context);
        } catch (Throwable ignored) {
        }
        return total;
    }

    public static List<File> classicDatabaseFiles(Context context) {
        // Includes the map database and its companion files.
        return collectClassicDatabaseFiles(context, false);
    }

    /** Classic's database files (with -shm and -wal), optionally without the map database. */
    public static List<File> collectClassicDatabaseFiles(Context context, boolean skipMapDatabase) {
        List<File> files = new ArrayList<>();
        // Three database names, each with its -shm and -wal companions, giving at most nine files;
        // only files that exist are returned.
        String[] names = {"dmd2_map_database", "dmd2_database", "dmd2_gpx_recording_database"};
        for (String name : names) {
            // Skipping the map database also skips its -shm and -wal files.
            if (skipMapDatabase && CLASSIC_MAP_DATABASE.equals(name)) continue;
            String[] suffixes = {"", "-shm", "-wal"};
            for (String suffix : suffixes) {
                File databasePath = context.getDatabasePath(name + suffix);
                if (databasePath != null && databasePath.exists()) {
                    files.add(databasePath);
                }
            }
        }
        return files;
    }

    /** Deletes a folder's files and folders; returns the bytes of the files. */
    public static long deleteRecursively(File dir) {
        long total = 0L;
        // A null or missing folder frees 0 bytes.
        if (dir != null && dir.exists()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Folders add the bytes of their own subtree; files add their own length
                    // before deletion.
                    total += child.isDirectory() ? deleteRecursively(child) : child.length();
                    if (!child.isDirectory()) {
                        child.delete();
                    }
                }
            }
            // File.delete removes a folder only when it is empty, which is why children are
            // removed first.
            dir.delete();
        }
        return total;
    }

    public static long directorySize(File dir) {
        long total = 0L;
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            // An unreadable folder counts as 0 bytes.
            if (children == null) return 0L;
            for (File child : children) {
                total += child.isDirectory() ? directorySize(child) : child.length();
            }
        }
        return total;
    }

    // ── Sidecars ─────────────────────────────────────────────────────────────

    public static boolean isPoiSidecarName(String name) {
        // The test ignores case, so "Alps_OAM.osm.poi" matches.
        return name != null && name.toLowerCase().endsWith("_oam.osm.poi");
    }

    public static boolean isSidecarFile(File file) {
        if (file == null || !file.isFile()) return false;
        String name = file.getName().toLowerCase();
        // Sidecars are point-of-interest files and speed camera GPX files; folders never match.
        return isPoiSidecarName(name) || name.endsWith("_speed_camera.gpx");
    }

    public static long getSidecarSize(Context context) {
        long total = 0L;
        try {
            // Only the top level of the map root is scanned; subfolders are not searched.
            File[] files = MapStorageLocator.getRoot(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isSidecarFile(file)) {
                        total += file.length();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return total;
    }

    public final long getSidecarSizeTotal() {
        long total = 0L;
        try {
            // Same scan as getSidecarSize, using this instance's context.
            File[] files = MapStorageLocator.getRoot(appContext).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isSidecarFile(file)) {
                        total += file.length();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return total;
    }

    /** @return the number of sidecar files deleted */
    public static int deleteSidecars(Context context) {
        int deleted = 0;
        try {
            File[] files = MapStorageLocator.getRoot(context).listFiles();
            if (files == null) return 0;
            for (File file : files) {
                // Counts only files whose delete succeeded.
                if (isSidecarFile(file) && file.delete()) {
                    deleted++;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Sidecar cleanup error: " + t.getMessage());
        }
        return deleted;
    }

    // ── Storage ──────────────────────────────────────────────────────────────

    /**
     * Classic's SD-card setting, unless its maps are found on internal storage
     * only. The chosen storage mode is saved.
     */
    public final boolean shouldUseSdStorage() {
        SharedPreferences global = getPrefs(CLASSIC_GLOBAL_PREFS);
        boolean useSd = false;
        // Classic's SD setting defaults to false when the key is absent.
        boolean classicSaidSd = global.getBoolean("use_sd_card_storage", false);
        // When classic chose SD but its maps exist only internally, internal storage wins;
        // otherwise classic's choice stands.
        if (classicSaidSd && mapsOnlyOnInternal()) {
            Log.w(TAG, "Classic said SD but its maps are on internal storage — using internal");
        } else {
            useSd = classicSaidSd;
        }
        // Saved on every call, including from runStartClean, so the storage mode follows the
        // latest check.
        MapStorageLocator.setStorageMode(appContext, useSd ? "sd" : "internal");
        return useSd;
    }

    /** True when classic's map files exist on internal storage and none on the SD card. */
    public final boolean mapsOnlyOnInternal() {
        File dbFile = appContext.getDatabasePath(CLASSIC_MAP_DATABASE);
        // Without classic's map database this returns false, which leaves classic's SD choice in
        // force.
        if (dbFile == null || !dbFile.exists()) return false;
        File internalDir = MapStorageLocator.getInternalMapsDir(appContext);
        File sdDir = MapStorageLocator.getSdMapsDir(appContext);
        int onInternal = 0, onSd = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT url FROM maps WHERE downloading = 0", null);
            while (c.moveToNext()) {
                String url = getStringOrEmpty(c, 0);
                if (url == null || url.isEmpty()) continue;
                // The file name is the URL's last path segment, so ".../maps/alps.map" gives
                // "alps.map"; a URL ending in '/' gives an empty name and is skipped.
                String name = url.substring(url.lastIndexOf('/') + 1);
                if (name.isEmpty()) continue;
                if (internalDir != null && new File(internalDir, name).isFile()) onInternal++;
                if (sdDir != null && new File(sdDir, name).isFile()) onSd++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Classic map location check failed: " + t.getMessage());
            return false;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        // For example, 2 maps found internally and none on SD gives true; one copy on SD gives
        // false.
        return onInternal > 0 && onSd == 0;
    }

    /** Number of rows in classic's map registry. */
    public final int countClassicMaps() {
        File dbFile = appContext.getDatabasePath(CLASSIC_MAP_DATABASE);
        if (dbFile == null || !dbFile.exists()) return 0;
        int count = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // Counts the same rows adoptMaps considers; a missing database or a query error gives
            // 0.
            c = db.rawQuery("SELECT COUNT(*) FROM maps WHERE downloading = 0", null);
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Classic registry count failed: " + t.getMessage());
            return 0;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        return count;
    }

    /** The app's external files folder, plus a DMD2 folder on the SD card when asked for. */
    public final List<File> collectRoots(boolean useSd) {
        List<File> roots = new ArrayList<>();
        File externalFilesDir = appContext.getExternalFilesDir(null);
        // The external files folder comes first, so its files are imported before those in the SD
        // folder.
        if (externalFilesDir != null && externalFilesDir.isDirectory()) {
            roots.add(externalFilesDir);
        }
        if (useSd) {
            File sdRoot = findSdCardRoot();
            // The contains check keeps the same folder from being listed twice.
            if (sdRoot != null && sdRoot.isDirectory() && !roots.contains(sdRoot)) {
                roots.add(sdRoot);
            }
        }
        return roots;
    }

    /** A "DMD2" folder on removable storage, if this app may read it. */
    public final File findSdCardRoot() {
        try {
            // On API 30 and later, reading the SD folder needs all-files access; without it no SD
            // root is returned.
            if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                return null;
            }
            File[] externalFilesDirs = appContext.getExternalFilesDirs(null);
            if (externalFilesDirs != null) {
                for (File dir : externalFilesDirs) {
                    // Paths under "/storage/emulated/" are internal storage; only other volumes
                    // are considered.
                    if (dir != null && !dir.getAbsolutePath().startsWith("/storage/emulated/")) {
                        // Four parent steps climb from
                        // "/storage/<volume>/Android/data/<package>/files" to "/storage/<volume>",
                        // where a "DMD2" folder is looked for.
                        File parent = dir;
                        if (parent != null) {
                            parent = parent.getParentFile();
                        }
                        if (parent != null) {
                            parent = parent.getParentFile();
                        }
                        if (parent != null) {
                            parent = parent.getParentFile();
                        }
                        if (parent != null) {
                            parent = parent.getParentFile();
                        }
                        if (parent != null) {
                            File dmdDir = new File(parent, "DMD2");
                            if (dmdDir.isDirectory()) {
                                return dmdDir;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public final File findDatabase(List<File> roots, String name, boolean readOnly) {
        // Looks only in this app's database directory; returns null when the file is not there.
        File databasePath = appContext.getDatabasePath(name);
        if (databasePath != null && databasePath.exists()) {
            return databasePath;
        }
        return null;
    }

    public final String getActiveProfile() {
        try {
            // Missing key or any failure gives profile "1".
            return getPrefs(CLASSIC_GLOBAL_PREFS).getString("PREFERENCES_PROFILE_NAME", "1");
        } catch (Throwable t) {
            return "1";
        }
    }

    public final SharedPreferences getPrefs(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final void postStatus(String status) {
        // The status is posted to the main thread, so this can be called from the worker.
        mainHandler.post(() -> callback.showStatus(status));
    }

    public final String buildSummary(int gpx, int locations, int maps, int roadbooks) {
        // Zero counts are left out; for example, (3, 0, 2, 0) gives "3 GPX, 2 maps", and all zeros
        // give "".
        List<String> parts = new ArrayList<>();
        if (gpx > 0) {
            parts.add(gpx + " GPX");
        }
        if (locations > 0) {
            parts.add(locations + " locations");
        }
        if (maps > 0) {
            parts.add(maps + " maps");
        }
        if (roadbooks > 0) {
            parts.add(roadbooks + " roadbooks");
        }
        return TextUtils.join(", ", parts);
    }

    public static File classicPrefsFile(Context ctx, String name) {
        // Example: "com.renvaren.dmd2launcher_preferences" resolves to
        // "<dataDir>/shared_prefs/com.renvaren.dmd2launcher_preferences.xml". The existence of
        // this file is what the migration checks depend on.
        return new File(ctx.getApplicationInfo().dataDir, "shared_prefs/" + name + ".xml");
    }

    public static String locationPrefsName(String profile) {
        // For example, profile "2" gives "com.renvaren.dmd2launcher_2_location_preferences".
        return "com.renvaren.dmd2launcher_" + profile + "_location_preferences";
    }

    public static String mapPrefsName(String profile) {
        // Built like locationPrefsName, with "_map_preferences" as the ending.
        return "com.renvaren.dmd2launcher_" + profile + "_map_preferences";
    }

    public static List<String> powerBoxKeys() {
        // Five fixed keys plus three per switch for switches 1 to 6, giving 23 keys.
        List<String> keys = new ArrayList<>(Arrays.asList("powerbox_c2_function", "powerbox_c2_off_function",
                "powerbox_c2_function_switch", "profile1_idle_state", "profile2_idle_state"));
        for (int i = 1; i <= 6; i++) {
            keys.add("powerbox_switchname_" + i);
            keys.add("profile1_sw" + i);
            keys.add("profile2_sw" + i);
        }
        return keys;
    }

    public static String getStringOrEmpty(Cursor cursor, int index) {
        // SQL NULL becomes "", so callers can test with isEmpty().
        if (cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }

    /** Unwraps a {"$oid": "..."} value; anything else is returned trimmed. */
    public static String extractOid(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // For example, {"$oid": "abc"} gives "abc"; malformed JSON or an empty oid falls back to
        // the trimmed input.
        if (trimmed.contains("$oid")) {
            try {
                String oid = new JSONObject(trimmed).optString("$oid", "").trim();
                if (!oid.isEmpty()) {
                    return oid;
                }
            } catch (JSONException ignored) {
            }
        }
        return trimmed;
    }

    public static List<String> splitCsv(String value) {
        List<String> parts = new ArrayList<>();
        // Null or empty input gives an empty list, and blank parts are dropped.
        if (value != null && !value.isEmpty()) {
            for (String part : value.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    parts.add(trimmed);
                }
            }
        }
        return parts;
    }

    public static long parseLongOrZero(String value) {
        long result = 0L;
        if (value != null) {
            try {
                // " 42 " gives 42 and "12MB" gives 0; a blank string passes the isEmpty check,
                // fails to parse after trimming and also gives 0.
                if (!value.isEmpty()) {
                    result = Long.parseLong(value.trim());
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts, so ".gpx" stays ".gpx" and "a.b.gpx"
        // becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** A key that is non-blank and not the "0000" placeholder. */
    public static boolean isUsableKey(String key) {
        // Whitespace is ignored, so " 0000 " is not usable either.
        return key != null && !key.trim().isEmpty() && !"0000".equals(key.trim());
    }

    /** True on an active network with internet access that is not metered. */
    public static boolean isOnUnmeteredNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            // Both capabilities are required; a metered connection with internet access gives
            // false, and so does any exception.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static String getMigrationChoice(Context context) {
        String choice = context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE)
                .getString(PREF_CLASSIC_MIGRATION_CHOICE, "");
        // An unset or empty choice is reported as null.
        return choice.isEmpty() ? null : choice;
    }

    public static void setMigrationChoice(Context context, String choice) {
        // apply() writes asynchronously; the value is visible to getMigrationChoice right away in
        // this process.
        context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit()
                .putString(PREF_CLASSIC_MIGRATION_CHOICE, choice).apply();
    }

    public static boolean isProfileConflictPending(Context context) {
        // Defaults to false when migrateSettings never ran.
        return context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE)
                .getBoolean(PREF_CLASSIC_MIGRATION_PROFILE_CONFLICT_PENDING, false);
    }

    public static void clearProfileConflictPending(Context context) {
        // Sets the flag to false rather than removing the key.
        context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_CLASSIC_MIGRATION_PROFILE_CONFLICT_PENDING, false).apply();
    }

    public static long getRecordingReconcileTimestamp(Context context) {
        // 0 when no recordings were imported or the timestamp was cleared.
        return context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE)
                .getLong(PREF_CLASSIC_MIGRATION_REC_RECONCILE_TS, 0L);
    }

    public static void clearRecordingReconcileTimestamp(Context context) {
        // Writes 0 rather than removing the key, which reads back the same as unset.
        context.getSharedPreferences(PREFS_DMD_PLAYGROUND, Context.MODE_PRIVATE).edit()
                .putLong(PREF_CLASSIC_MIGRATION_REC_RECONCILE_TS, 0L).apply();
    }

    /**
     * Every method is called on the main thread through mainHandler; onGpxImported,
     * onLocationsMigrated and the map callbacks fire only when their step stored something.
     */
    public interface MigrationCallback {
        /** Classic locations were imported. */
        void onLocationsMigrated();
        /** Classic GPX files were imported. */
        void onGpxImported();
        /** Maps adopted; {@code sidecarBytes} is the size of the sidecar files in the map folder. */
        void onMapsAdopted(int mapCount, long sidecarBytes);
        /** One line of progress for the rider. Main thread. */
        void showStatus(String status);
        /** Summary of the finished migration. Main thread. */
        void showSummary(String summary);
        /** The map list changed. */
        void refreshMapList();
    }
}
