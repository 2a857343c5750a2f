package com.renvaren.dmdplayground.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.lang.ref.WeakReference;

/**<p>
 * Handles screen orientation across all device types.
 * <p>
 * The screen orientation setting is a lock mode (Auto / Landscape / Portrait /
 * Reverse Landscape / Reverse Portrait). Enforcement runs three ways:
 * <ul>
 *   <li><b>MDT865 devices</b> – a display listener and a delayed check watch for the
 *       display sitting at a rotation other than the requested one. Once that is
 *       seen, the finding is persisted and the orientation is locked at the
 *       <em>unit</em> level through the {@code user_rotation} setting
 *       (requires WRITE_SETTINGS).</li>
 *   <li><b>API 37+ large screens</b> (sw ≥ 600dp, {@code targetSdk>=37}) – the
 *       request is mapped to a surface rotation and locked via
 *       {@code user_rotation} as well.</li>
 *   <li><b>Everywhere else</b> – only the {@code setRequestedOrientation()} call.</li>
 * </ul>
 * The previous auto-rotate state is saved before locking and restored on disable
 * or when no fixed orientation is requested.
 */
public abstract class OrientationUtils {
    private static final String TAG = "OrientationUtils";

    /**
     * Holds the user's accelerometer_rotation value as a string, saved when the unit lock is first
     * taken. Empty or absent means no unit lock is held.
     */
    private static final String KEY_BEFORE = "orientation_unit_autorotate_before";

    // Marker written once the ROM has been observed to ignore the app's
    // orientation requests. It is kept across restarts.
    private static final String KEY_REQUESTS_IGNORED = "orientation_requests_ignored";

    // Main-thread handler for the delayed check and the DisplayListener
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Delay before checking whether the ROM ignored the orientation request
    private static final long IGNORE_CHECK_DELAY_MS = 2000L;

    // Pending one-shot check; null when none is scheduled
    public static Runnable pendingIgnoreCheck;

    // Registered on the application context
    public static DisplayManager.DisplayListener displayListener;

    /**
     * One of "sensor", "landscape", "portrait", "reverse_landscape" or "reverse_portrait".
     * Anything else is applied as sensor.
     */
    public static String lockMode = "sensor";
    /**
     * Holds the last ActivityInfo.SCREEN_ORIENTATION_* value passed to setOrientation, not a
     * surface rotation.
     */
    public static int requestedRotation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /**
     * True while this class has written user_rotation and turned auto-rotate off. loadState
     * rebuilds it from the saved KEY_BEFORE.
     */
    public static boolean unitLocked = false;
    public static boolean enabled = false;

    // "user_rotation" only takes effect while auto-rotate is off, so the unit lock
    // toggles "accelerometer_rotation" off and stashes the user's original state here
    // to be put back on release.
    private static final String DISPLAY_PREFS = "display_utils_prefs";

    /**
     * Enables rotation enforcement.
     *
     * @param activity the hosting activity
     */
    public static void enable(@NonNull Activity activity) {
        // Set before applyOrientation, which releases any unit lock while this is false.
        enabled = true;
        applyOrientation(activity);
        // Only MDT865 devices are watched for ignored orientation requests
        if (LicenseChecker.isMdt865Device()) {
            // The check only starts when a mismatch is already visible. Later display changes
            // schedule it again through the listener.
            addDisplayListener(activity);
            scheduleIgnoreCheck(activity);
        }
    }

    /**
     * Disables rotation enforcement and releases any unit lock.
     *
     * @param activity the hosting activity
     */
    public static void disable(@NonNull Activity activity) {
        enabled = false;
        // Also cancels a pending ignore check. The activity's requested orientation is left as it
        // is; only the unit-level lock is released.
        removeDisplayListener(activity);
        restoreAutoRotate(activity);
    }

    // Locks the unit rotation for a fixed orientation when possible, otherwise
    // releases any unit lock.
    public static void applyOrientation(@NonNull Activity activity) {
        if (!enabled) {
            // Disabled: release any unit lock so the user isn't trapped.
            restoreAutoRotate(activity);
            return;
        }
        if (!isFixedOrientation(requestedRotation)) {
            // Not a fixed orientation: release any unit lock
            restoreAutoRotate(activity);
            return;
        }
        // A fixed Landscape / Portrait / Reverse lock.
        if (canLockUnitRotation(activity)) {
            // The only path that takes or keeps the unit lock. Every other outcome of this method
            // releases it.
            lockUnitRotation(activity, requestedRotation);
        } else {
            restoreAutoRotate(activity);
        }
    }

    // Whether the unit-level rotation lock should be used on this device.
    public static boolean canLockUnitRotation(Activity activity) {
        // On MDT865 devices the unit lock is used only after the ignored-request marker is saved.
        // The WRITE_SETTINGS grant is checked later, in lockUnitRotation.
        if (LicenseChecker.isMdt865Device()) {
            return areRequestsIgnored(activity);
        }
        // Never used in multi-window mode.
        return isLargeScreenDevice(activity) && canWriteSettings(activity) && !activity.isInMultiWindowMode();
    }

    @NonNull
    public static Intent buildWriteSettingsIntent(@NonNull Context context) {
        // Opens the system page where the user grants WRITE_SETTINGS to this package.
        // canWriteSettings reports the result.
        return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static boolean canWriteSettings(@NonNull Context context) {
        // This is the runtime grant, not whether the manifest declares the permission (see
        // hasWriteSettingsPermission).
        return Settings.System.canWrite(context.getApplicationContext());
    }

    // Large screen (sw >= 600dp) on API 37+ with target SDK 37+, except MDT865 devices.
    public static boolean isLargeScreenDevice(@NonNull Context context) {
        // All four conditions must hold. MDT865 devices are excluded, so they take the lock only
        // through the ignored-request path.
        return Build.VERSION.SDK_INT >= 37
                && !LicenseChecker.isMdt865Device()
                && context.getApplicationInfo().targetSdkVersion >= 37
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void addDisplayListener(@NonNull Activity activity) {
        // Only one listener exists at a time. A later call with another activity keeps the first
        // activity's weak reference until removeDisplayListener.
        if (displayListener != null) {
            return;
        }
        // Registered on the application context; the activity is only held weakly
        Context appCtx = activity.getApplicationContext();
        // Held weakly, so the process-wide listener does not keep a finished activity alive.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        displayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int d) {}
            @Override public void onDisplayRemoved(int d) {}

            @Override
            public void onDisplayChanged(int d) {
                // Changes on other displays are ignored.
                if (d != Display.DEFAULT_DISPLAY) return;
                Activity target = activityRef.get();
                if (target != null) reapplyOrientation(target);
            }
        };
        DisplayManager dm = (DisplayManager) appCtx.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // Callbacks arrive on mainHandler, the same thread that reads and writes
            // pendingIgnoreCheck.
            dm.registerDisplayListener(displayListener, mainHandler);
        }
    }

    public static void scheduleIgnoreCheck(@NonNull Activity activity) {
        // A check is scheduled only for an enabled, unlocked, fixed request on an MDT865 device
        // with no saved finding. The display must already disagree with the request, and only one
        // check is queued at a time.
        if (!enabled || unitLocked || !isFixedOrientation(requestedRotation)
                || !LicenseChecker.isMdt865Device()
                || areRequestsIgnored(activity)
                || !isRotationMismatch(activity)
                || pendingIgnoreCheck != null) {
            return;
        }
        // One-shot delayed check of whether the display still rotates against the request
        WeakReference<Activity> weakRef = new WeakReference<>(activity);
        pendingIgnoreCheck = () -> {
            // Cleared first, so every early return below still allows a new check to be scheduled.
            pendingIgnoreCheck = null;
            Activity target = weakRef.get();
            // State may have changed during the 2 s wait, so everything is checked again. The
            // mismatch must still hold now, not just when the check was scheduled.
            if (target == null || !enabled || unitLocked
                    || !isFixedOrientation(requestedRotation)) {
                return;
            }
            // A mismatch seen in multi-window mode is not taken as a finding.
            if (target.isInMultiWindowMode() || !isRotationMismatch(target)) {
                return;
            }
            // Remember the finding so the unit lock is used from now on
            target.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_REQUESTS_IGNORED, true).apply();
            Log.w(TAG, "This ROM ignores activity orientation requests (display at rotation "
                    + getDisplayRotation(target) + " against request " + requestedRotation
                    + ") \u2014 using the unit rotation lock from now on");
            // The marker is saved before this call, so canLockUnitRotation now returns true and
            // the lock is taken. No code here ever clears the marker.
            applyOrientation(target); // goes straight to the display rotation lock
        };
        mainHandler.postDelayed(pendingIgnoreCheck, IGNORE_CHECK_DELAY_MS);
    }

    public static void removeDisplayListener(@NonNull Context context) {
        // Cancels the pending check even when no listener is registered.
        if (pendingIgnoreCheck != null) {
            mainHandler.removeCallbacks(pendingIgnoreCheck);
            pendingIgnoreCheck = null;
        }
        if (displayListener == null) return;
        // Uses the application context, matching the one the listener was registered on.
        DisplayManager dm = (DisplayManager) context.getApplicationContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) dm.unregisterDisplayListener(displayListener);
        displayListener = null;
    }

    public static void reapplyOrientation(@NonNull Activity activity) {
        // Only re-runs the ignore check. The requested orientation and the unit lock are left
        // alone.
        scheduleIgnoreCheck(activity);
    }

    /**
     * Applies the current lock mode.
     *
     * @param activity the hosting activity
     */
    public static void applySavedLock(@NonNull Activity activity) {
        // A null or unknown mode becomes SCREEN_ORIENTATION_SENSOR, which releases any unit lock.
        setOrientation(activity, parseOrientation(lockMode));
    }

    public static Boolean writeSettingsGranted;

    /**
     * Checks whether {@code WRITE_SETTINGS} is declared in the app's manifest.
     * The result is cached for the process lifetime.
     */
    public static boolean hasWriteSettingsPermission(@NonNull Context context) {
        // Caches whether WRITE_SETTINGS is declared, not whether it is granted. A failed lookup is
        // cached as false for the rest of the process.
        if (writeSettingsGranted == null) {
            boolean declared = false;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (pi.requestedPermissions != null) {
                    for (String p : pi.requestedPermissions) {
                        if (Manifest.permission.WRITE_SETTINGS.equals(p)) {
                            declared = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not read requested permissions: " + e.getMessage());
            }
            writeSettingsGranted = declared;
        }
        return writeSettingsGranted;
    }

    /**
     * Is the display actually sitting at a corner other than the one the
     * {@code setRequestedOrientation()} request maps to?
     *
     */
    public static boolean isRotationMismatch(@NonNull Activity activity) {
        int expected = mapRotation(requestedRotation,
                isNaturalOrientationMismatch(activity), isReverseDefaultRotation());
        int actual = getDisplayRotation(activity);
        // Either side being -1 counts as no mismatch. A non-fixed request maps to -1, and so does
        // an unreadable display.
        return expected >= 0 && actual >= 0 && actual != expected;
    }

    // ── Unit-level rotation lock ───────────────────────────────────────────────

    /**
     * Current display rotation corner, or -1 if it cannot be read.
     */
    public static int getDisplayRotation(@NonNull Activity activity) {
        try {
            Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? activity.getDisplay()
                    : activity.getWindowManager().getDefaultDisplay();
            return display == null ? -1 : display.getRotation();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes a fixed {@code user_rotation} and disables auto-rotate so that
     * {@code user_rotation} actually takes effect, saving the user's auto-rotate
     * setting first.
     * <p>
     * Does nothing if WRITE_SETTINGS hasn't been granted.
     *
     * @param activity the hosting activity
     * @param rotation the fixed {@code ActivityInfo.SCREEN_ORIENTATION_*} rotation
     */
    public static void lockUnitRotation(@NonNull Activity activity, int rotation) {
        Context ctx = activity.getApplicationContext();
        // Checked here because the MDT865 path in canLockUnitRotation does not check the grant.
        if (!Settings.System.canWrite(ctx)) {
            Log.w(TAG, "Unit rotation lock unavailable: WRITE_SETTINGS not granted");
            return;
        }
        try {
            boolean naturalMismatch = isNaturalOrientationMismatch(activity);
            int surfaceRotation = mapRotation(rotation, naturalMismatch, isReverseDefaultRotation());
            // -1 means the orientation is not fixed, and nothing is written.
            if (surfaceRotation < 0) {
                return;
            }
            ContentResolver cr = ctx.getContentResolver();
            SharedPreferences prefs = ctx.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE);
            // Stash the user's original auto-rotate state once, for restore

            if (prefs.getString(KEY_BEFORE, "").isEmpty()) {
                // Saved only when nothing is stashed yet, so a repeated lock does not replace the
                // user's value with the 0 this method writes. A missing setting is saved as 1.
                int before = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
                prefs.edit().putString(KEY_BEFORE, String.valueOf(before)).apply();
            }
            // Write user_rotation first
            Settings.System.putInt(cr, Settings.System.USER_ROTATION, surfaceRotation);
            // Turn auto-rotate off so user_rotation is used
            Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
            // Set only after both writes succeed. A failed write leaves it unchanged, though the
            // stash may already be saved.
            unitLocked = true;
            Log.d(TAG, "Unit rotation locked: orientation "
                    + rotation + " \u2192 rotation " + surfaceRotation);

        } catch (Exception e) {
            Log.w(TAG, "Unit rotation lock failed: " + e.getMessage());
        }
    }

    public static void restoreAutoRotate(@NonNull Context context) {
        Context ctx = context.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE);
        String before = prefs.getString(KEY_BEFORE, "");
        // With nothing stashed, the flag is reset without touching system settings.
        if (before.isEmpty()) {
            // No saved state: nothing to restore
            unitLocked = false;
            return;
        }
        // Without the grant, the setting is left as it is, but the stash is still cleared and the
        // lock counts as released. Any stashed value other than "0" turns auto-rotate on. On an
        // exception the stash is kept, so a later call tries again.
        try {
            // Put back the user's auto-rotate setting, then clear the saved value
            if (Settings.System.canWrite(ctx)) {
                Settings.System.putInt(ctx.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION,
                        "0".equals(before) ? 0 : 1);
            }
            prefs.edit().remove(KEY_BEFORE).apply();
            unitLocked = false;
            Log.d(TAG, "Unit auto-rotate restored to " + before);
        } catch (Exception e) {
            Log.w(TAG, "Unit auto-rotate restore failed: " + e.getMessage());
        }
    }

    // ── Which surface corner a request maps to ────────────────────────────────

    /**
     * Maps a display-locked {@code ActivityInfo.SCREEN_ORIENTATION_*} request to a
     * surface rotation.
     *
     * @param naturalMismatch {@code Surface.ROTATION_0} is landscape
     *                        (naturally landscape display)
     * @param reverseDefault  honours {@code config_reverseDefaultRotation}, which puts
     *                        the sensor's default and reverse corners on the OTHER arm.
     * @return a {@code Surface.ROTATION_*}, or -1 if the orientation is not a fixed one
     */
    public static int mapRotation(int orientation, boolean naturalMismatch, boolean reverseDefault) {
        // Example: a natural-portrait display without reverseDefault maps LANDSCAPE to ROTATION_90
        // and REVERSE_LANDSCAPE to ROTATION_270; with reverseDefault the two swap. On a
        // natural-landscape display, LANDSCAPE maps to ROTATION_0 and PORTRAIT to ROTATION_270, or
        // to ROTATION_90 with reverseDefault.
        int portrait;
        int reversePortrait;
        int landscape;
        int reverseLandscape;
        if (naturalMismatch) {
            // Rotating by 90 degrees alternates between landscape and portrait, so the two pairs swap.
            portrait = reverseDefault ? Surface.ROTATION_90 : Surface.ROTATION_270;
            reversePortrait = reverseDefault ? Surface.ROTATION_270 : Surface.ROTATION_90;
            landscape = Surface.ROTATION_0;
            reverseLandscape = Surface.ROTATION_180;
        } else {
            portrait = Surface.ROTATION_0;
            reversePortrait = Surface.ROTATION_180;
            landscape = reverseDefault ? Surface.ROTATION_270 : Surface.ROTATION_90;
            reverseLandscape = reverseDefault ? Surface.ROTATION_90 : Surface.ROTATION_270;
        }
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: return landscape;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: return portrait;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: return reversePortrait;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: return reverseLandscape;
            // Sensor, unspecified and every other request give -1.
            default: return -1;
        }
    }

    /**
     * {@code true} when the natural (unrotated) {@code Surface.ROTATION_0} orientation
     * is landscape.
     */
    public static boolean isNaturalOrientationMismatch(@NonNull Activity activity) {
        try {
            Display d = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? activity.getDisplay()
                    : activity.getWindowManager().getDefaultDisplay();
            if (d == null) {
                return true; // assume landscape (safe default)
            }
            int r = d.getRotation();
            // A quarter-turn rotation means the current shape is the opposite of the natural one.
            // Example: rotation 90 with a landscape window makes both sides true, so the natural
            // shape is portrait. Rotation 0 with a landscape window gives true, so the natural
            // shape is landscape.
            boolean atRotation0IsLandscape = (r == Surface.ROTATION_90 || r == Surface.ROTATION_270);
            boolean currentIsLandscape;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect b =
                        activity.getWindowManager().getMaximumWindowMetrics().getBounds();
                currentIsLandscape = b.width() > b.height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                d.getRealMetrics(dm);
                currentIsLandscape = dm.widthPixels > dm.heightPixels;
            }
            return atRotation0IsLandscape != currentIsLandscape;
        } catch (Exception e) {
            return true; // safe default
        }
    }

    /**
     * {@code true} when the device sets {@code config_reverseDefaultRotation}.
     */
    public static boolean isReverseDefaultRotation() {
        try {
            Resources res = Resources.getSystem();
            // Looked up by name in the framework resources. An id of 0 means the device does not
            // define it, which reads as false, as does any failure.
            int id = res.getIdentifier("config_reverseDefaultRotation", "bool", "android");
            return id != 0 && res.getBoolean(id);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * {@code true} for a fixed {@code Landscape}/{@code Portrait}/Reverse request
     */
    public static boolean isFixedOrientation(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * Requests the orientation on the activity, remembers it and applies the
     * unit lock and the ignored-request check for it.
     *
     * @param activity    the hosting activity
     * @param orientation an {@code ActivityInfo.SCREEN_ORIENTATION_*} value
     */
    public static void setOrientation(@NonNull Activity activity, int orientation) {
        // The activity request is made first. requestedRotation is updated before applyOrientation
        // and scheduleIgnoreCheck, since both read it.
        activity.setRequestedOrientation(orientation);
        requestedRotation = orientation;
        applyOrientation(activity);
        scheduleIgnoreCheck(activity);
    }

    // ── Lock mode helpers ─────────────────────────────────────────────────────

    @NonNull
    public static String getLockMode() {
        return lockMode;
    }

    public static int parseOrientation(String mode) {
        if (mode == null) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        switch (mode) {
            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case "reverse_landscape":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case "reverse_portrait":
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "sensor":
            default:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    /**
     * Loads the saved lock mode and whether the unit lock is currently held from
     * prefs (survives restarts).
     *
     * @param context any context
     */
    public static void loadState(@NonNull Context context) {
        lockMode = loadLockMode(context);
        SharedPreferences prefs = context.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE);
        // The stash exists only between lockUnitRotation and restoreAutoRotate, so its presence
        // shows whether the lock is held after a restart.
        unitLocked = !prefs.getString(KEY_BEFORE, "").isEmpty();
    }

    @NonNull
    public static String loadLockMode(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE);
        String scopedKey = getLockKey(context, "orientation_lock");
        // Profile-scoped key wins (written by setLockMode()).
        if (prefs.contains(scopedKey)) {
            return prefs.getString(scopedKey, "sensor");
        }

        // On the phone profile, fall back to the legacy unscoped "orientation_lock".
        if (usesPhoneProfile(context) && prefs.contains("orientation_lock")) {
            // Only the Phone profile falls back to the legacy key. Other profiles default to
            // "sensor".
            return prefs.getString("orientation_lock", "sensor");
        }
        return "sensor";
    }

    public static void setLockMode(@NonNull Activity activity, @NonNull String mode) {
        // Saved only under the active profile's key; the legacy unscoped key is never written
        // here.
        lockMode = mode;
        // Profile-scoped key
        String scopedKey = getLockKey(activity, "orientation_lock");
        activity.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE)
                .edit().putString(scopedKey, mode).apply();
        applySavedLock(activity);
    }

    /**
     * Re-reads the saved lock mode for the active profile and re-applies it.
     *
     * @param activity the hosting activity
     */
    public static void refreshLock(@NonNull Activity activity) {
        // The scoped key is resolved again, so a change of active profile takes effect.
        lockMode = loadLockMode(activity);
        applySavedLock(activity);
    }

    @NonNull
    public static String getLockKey(@NonNull Context context, @NonNull String base) {
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    /**
     * {@code true} while the active profile is the Phone profile; only then is the
     * legacy unscoped lock key read.
     */
    public static boolean usesPhoneProfile(@NonNull Context context) {
        // Slot 0 is treated as the Phone profile.
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /**
     * True once the ROM was observed to ignore orientation requests. The marker is
     * kept in prefs until the user clears the app data.
     */
    public static boolean areRequestsIgnored(@NonNull Context context) {
        return context.getSharedPreferences(DISPLAY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_REQUESTS_IGNORED, false);
    }
}
