/*
 * Computes one app-wide UI scale factor, converts dp sizes through it, and keeps per-profile
 * display preferences, menu-bar pane sizing and a few shared drawing helpers. init() builds the
 * single instance: it detects whether the device is a tablet, picks a device boost, and derives a
 * base scale from the window size against a reference size. It also loads the user and menu-bar
 * scales from preferences. Every scaled dp conversion goes through getScale(), which re-derives
 * the base scale after a rotation or an init-time fallback and defers while the window is not
 * full-display. The static helpers reach the instance through getInstance(), so init() must run
 * first; only currentMenuBarScale() tolerates a missing instance.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Locale;


/**
 * Holds the cached scale state that getScale() and the dp conversions read; the public fields can
 * be read and written by any caller.
 */
public class DisplayUtils {
    /**
     * Assigned only by init(); getInstance() throws while it is null.
     */
    public static DisplayUtils instance;
    /**
     * Application context, so the singleton keeps no Activity alive; all later metrics, resources
     * and system-service reads use it.
     */
    public final Context appContext;
    /**
     * Fixed at construction by detectTablet(); rotation or a Display Size change does not update
     * it.
     */
    public final boolean tablet;
    // Per-device boost on top of the proportional scale: phone bucket 1.2,
    // phone-format DMD device 1.08, DMD dash 1.05, other tablets 1.0.
    public final float deviceBoost;
    /**
     * System density at construction, multiplied into every dpToPx, dpToPxInt and dpToPxRaw
     * result.
     */
    public final float density;
    /**
     * Configuration orientation that baseScale was last derived for; getScale() changes it only
     * after a successful window recompute.
     */
    public int orientation;
    /**
     * One private preferences file; all setters and getters address it through getPrefKey(), so
     * values are stored per profile.
     */
    public final SharedPreferences prefs;

    /** Creates the singleton on the first call; later calls are ignored.
     *  The density captured here is not refreshed; {@link #getScale()}
     *  re-derives the base scale on orientation change. */
    public static void init(Context context) {
        // A second init() with another context is ignored, so the first context's application
        // context is the one held.
        if (instance == null) instance = new DisplayUtils(context);
    }

    /**
     * Field order matters: tablet feeds baseScaleFor(), deviceBoost is read by computeBaseScale(),
     * and appContext must be set before loadFloatPref() asks ProfileManager for the scoped key.
     * logDiagnostics() runs last because it prints every field.
     */
    public DisplayUtils(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("display_utils_prefs", Context.MODE_PRIVATE);
        this.tablet = detectTablet();
        this.deviceBoost = baseScaleFor(tablet);
        this.density = context.getResources().getDisplayMetrics().density;
        this.orientation = context.getResources().getConfiguration().orientation;
        Float windowBase = computeWindowBaseScale();
        // A null here means the window was not full-display at init
        // (PiP/split-screen/mid-transition). Fall back to the real display and
        // mark it so getScale() replaces it with a real recompute once the
        // window goes full-size, instead of freezing a shrunken base.
        if (windowBase != null) {
            this.baseScale = windowBase;
        } else {
            this.baseScale = computeBaseScaleFromRealDisplay();
            this.usingFallbackBase = true;
        }
        // Clamped to the ends of SCALE_PRESETS, so a stored 1.5 loads as 1.2 and a stored 0.5 as
        // 0.85.
        this.userScale = Math.max(0.85f, Math.min(1.2f,
                loadFloatPref(KEY_USER_SCALE_FACTOR, 1.0f)));
        this.menuBarScale = loadMenuBarScale();
        // logDiagnostics() calls getScale(), which may already replace a fallback base if the
        // window is full-display by then.
        logDiagnostics();
    }

    /**
     * Lets callers check before getInstance(), which throws instead of returning null.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The field is read once into a local, so the null check and the return see the same value.
     */
    public static DisplayUtils getInstance() {
        DisplayUtils current = instance;
        if (current != null) return current;
        throw new IllegalStateException("DisplayUtils not initialized. Call init() first.");
    }

    // --- Device detection (build identity) ---
    private static final String KEY_TOPICON = "topicon";
    private static final String KEY_T665 = "T665";
    private static final String KEY_T680 = "T680";

    /**
     * True when either Build.MODEL or Build.DEVICE matches any alias under the matchesAny() rules.
     */
    public static boolean matchesDeviceAny(String... aliases) {
        return matchesAny(Build.MODEL, aliases) || matchesAny(Build.DEVICE, aliases);
    }

    /**
     * A candidate matches when it equals the whole trimmed value or any one token of it, ignoring
     * case. Example: "ABC_T680" splits into "ABC" and "T680" and matches "t680", while "T6800"
     * matches neither. A null or blank value, or no candidates, gives false.
     */
    public static boolean matchesAny(String value, String... candidates) {
        if (value == null) return false;
        String normalized = value.trim();
        if (normalized.isEmpty()) return false;
        for (String candidate : candidates) {
            if (normalized.equalsIgnoreCase(candidate)) return true;
            String[] tokens = normalized.split("[\\s_]+");
            for (String token : tokens) if (token.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    /**
     * Substring test on the lowercased manufacturer; Locale.ROOT keeps the lowercasing independent
     * of the device's default locale.
     */
    public static boolean isTopicon() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains(KEY_TOPICON);
    }

    public static boolean isDmdPhone() {
        // DMD phones: T665 / T680 models (matched on Build.MODEL or Build.DEVICE).
        return matchesDeviceAny(KEY_T665, "mdt665", KEY_T680, "mdt680");
    }

    /**
     * Gives the same answer as isDmdPhone(); no other phone models are recognised here.
     */
    public static boolean isPhoneModel() {
        return isDmdPhone(); // T665/T680 only
    }

    public static boolean isTopiconTablet() {
        // DMD tablets: Build.MANUFACTURER contains "topicon".
        if (!isTopicon()) return false;
        return !isDmdPhone(); // anything that's not a phone is a tablet
    }


    // Reference dimensions (portrait width x height in dp) that map to
    // proportional scale 1.0; landscape swaps them. userScaleFactor is
    // applied on top of this.
    private static final float REFERENCE_PORTRAIT_W_DP = 604.0f;
    private static final float REFERENCE_PORTRAIT_H_DP = 1129.0f;


    // Menu-bar scale presets.
    public static final float[] MENU_BAR_SCALE_PRESETS = {1.0f, 1.25f, 1.5f};

    /**
     * True when the constructor had to take the real-display base. getScale() keeps retrying the
     * window recompute while it is set and clears it on the first success.
     */
    public boolean usingFallbackBase;

    /**
     * The user UI scale presets, ordered smallest → largest.
     */
    public static final float[] SCALE_PRESETS = {0.85f, 0.9f, 0.95f, 1.0f, 1.05f, 1.1f, 1.15f, 1.2f};

    // Menu bar visual scale — separate from userScaleFactor.
    public float menuBarScale;

    // Proportional base scale (device boost included); re-derived on
    // orientation change.
    public float baseScale;

    /**
     * Cached user factor in [0.85, 1.2], read from prefs in the constructor. setUserScaleFactor()
     * stores a new value without touching this field, and hasPendingChanges() reports the gap.
     */
    public float userScale;

    // Set while a non-full-display window has been logged, so the warning is
    // written once per deferral.
    public boolean deferredRecomputeLogged;

    /**
     * Runs on every scaled dp conversion, so the orientation check happens on each call. The
     * result leaves out menuBarScale and the font scale.
     */
    public float getScale() {
        final int currentOrientation = appContext.getResources().getConfiguration().orientation;

        // Re-derive the base scale after an orientation change, or to replace
        // the real-display fallback taken at init. A deferred read (window not
        // full-display) keeps the old orientation, so the next call retries.
        if (currentOrientation != orientation || usingFallbackBase) {
            // A null result keeps the old orientation, baseScale and fallback flag, so the next
            // call tries again.
            Float recomputed = computeWindowBaseScale();
            if (recomputed != null) {
                float newBase = recomputed;
                // Only changes larger than 0.001 are logged, which keeps an unchanged recompute
                // quiet.
                if (Math.abs(newBase - baseScale) > 0.001f)
                    Log.d("DisplayUtils", "base scale recompute: " + baseScale + " -> " + newBase
                            + " (orientation " + orientation + " -> " + currentOrientation
                            + (usingFallbackBase ? ", replacing init fallback" : "") + ")");
                orientation = currentOrientation;
                baseScale = newBase;
                usingFallbackBase = false;
            }
        } else if (deferredRecomputeLogged) {
            // Once the state is settled, the warning flag is cleared so a later deferral writes
            // its warning again.
            deferredRecomputeLogged = false;
        }
        // Example: baseScale 1.134 with userScale 1.1 gives 1.247.
        return baseScale * userScale;
    }

    /**
     * Returns null when there is no window service or display, when size or density is not
     * positive, or when any exception is thrown. Callers treat null as "use the window metrics".
     */
    public final DisplayMetrics getRealDisplayMetrics() {
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return null;
            Display display = wm.getDefaultDisplay();
            if (display == null) return null;
            DisplayMetrics dm = new DisplayMetrics();
            display.getRealMetrics(dm);
            if (dm.widthPixels > 0 && dm.heightPixels > 0 && dm.density > 0)
                return dm;
        } catch (Exception ignored) { }
        return null;
    }

    // getDisplayMetrics() is window-sized, not full-display, during PiP /
    // split-screen / mid-transition. The window counts as full-display when
    // both its short and long sides are at least 80% of the real display's.
    public static boolean isFullDisplay(DisplayMetrics dm, DisplayMetrics real) {
        // Sides are compared short-to-short and long-to-long, so rotation alone never reads as a
        // shrink. Example: real 1080x2400 and a 1080x1200 split window gives short 1080 ≥ 864 but
        // long 1200 < 1920, so false; a 2400x1080 window gives true.
        int dW = Math.min(dm.widthPixels, dm.heightPixels);
        int dH = Math.max(dm.widthPixels, dm.heightPixels);
        int rW = Math.min(real.widthPixels, real.heightPixels);
        int rH = Math.max(real.widthPixels, real.heightPixels);
        return dW >= rW * 0.8f && dH >= rH * 0.8f;
    }

    /**
     * Returns null in two cases: the window metrics are invalid, or the window is not
     * full-display. Otherwise it clears the warning flag and derives the base from the window.
     */
    public final Float computeWindowBaseScale() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        if (dm.density <= 0 || dm.widthPixels <= 0 || dm.heightPixels <= 0)
            return null;
        // Without real metrics the window metrics are trusted; a window that is
        // not full-display defers the recompute (returns null).
        DisplayMetrics real = getRealDisplayMetrics();
        if (real != null && !isFullDisplay(dm, real)) {
            if (!deferredRecomputeLogged) {
                deferredRecomputeLogged = true;
                Log.w("DisplayUtils", "window metrics are not full-display ("
                        + dm.widthPixels + "x" + dm.heightPixels + " px vs real "
                        + real.widthPixels + "x" + real.heightPixels
                        + " px — PiP/split-screen/mid-transition) — deferring base scale recompute");
            }
            return null;
        }
        deferredRecomputeLogged = false;
        return computeBaseScaleFromWindow();
    }

    public final float computeBaseScaleFromWindow() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        // Invalid metrics give 1.0 outright, without deviceBoost.
        if (dm.density <= 0 || dm.widthPixels <= 0 || dm.heightPixels <= 0)
            return 1.0f;
        int orient = appContext.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, uses the landscape reference
        // (1129 x 604 dp).
        boolean isPortrait = (orient == Configuration.ORIENTATION_PORTRAIT);
        float availableWidthDp  = dm.widthPixels / dm.density;
        float availableHeightDp = dm.heightPixels / dm.density;
        return computeBaseScale(availableWidthDp, availableHeightDp, isPortrait, deviceBoost);
    }

    /**
     * Example, portrait 800x1280 dp: 800/604 ≈ 1.325 and 1280/1129 ≈ 1.134, so the min is 1.134. A
     * boost of 1.0 keeps 1.134, while a boost of 1.2 gives 1.361, which is capped to 1.3. A
     * 360x640 dp window gives 0.596 and 0.567, floored to 0.7, and ×1.2 gives 0.84.
     */
    public static float computeBaseScale(float availableWidthDp, float availableHeightDp,
                                         boolean isPortrait, float deviceBoost) {
        float referenceWidthDp  = isPortrait ? REFERENCE_PORTRAIT_W_DP  : REFERENCE_PORTRAIT_H_DP;
        float referenceHeightDp = isPortrait ? REFERENCE_PORTRAIT_H_DP : REFERENCE_PORTRAIT_W_DP;
        float scaleByWidth  = availableWidthDp  / referenceWidthDp;
        float scaleByHeight = availableHeightDp / referenceHeightDp;
        // Taking the smaller ratio sizes the layout to the more constrained axis, so it fits both
        // ways.
        float proportionalScale = Math.min(scaleByWidth, scaleByHeight);
        // The floor applies before the boost; with the boosts baseScaleFor() returns, all ≥ 1.0,
        // the result stays at or above 0.7.
        if (proportionalScale < 0.7f) proportionalScale = 0.7f;
        if (proportionalScale > 1.3f) proportionalScale = 1.3f;
        float base = proportionalScale * deviceBoost;
        if (base > 1.3f) base = 1.3f; // the boosted scale never exceeds 1.3
        return base;
    }

    /**
     * Orientation comes from the real pixel aspect rather than the configuration, and a square
     * display counts as portrait. With no real metrics it falls through to the window computation,
     * which can return 1.0.
     */
    public final float computeBaseScaleFromRealDisplay() {
        DisplayMetrics real = getRealDisplayMetrics();
        if (real == null) return computeBaseScaleFromWindow(); // no real metrics; fall back to the window metrics
        boolean isPortrait = real.heightPixels >= real.widthPixels;
        float base = computeBaseScale(real.widthPixels / real.density, real.heightPixels / real.density,
                isPortrait, deviceBoost);
        Log.w("DisplayUtils", "base scale from REAL display fallback: " + base
                + " (real " + real.widthPixels + "x" + real.heightPixels
                + " px, density " + real.density + ")");
        return base;
    }

    /**
     * Exact float comparison with 1.0f selects the tablet label. Otherwise the label is chosen by
     * isDmdPhone() and then tablet, so 1.05 on a non-DMD-phone tablet reads "DMD dash".
     */
    public final String describeDeviceBoost() {
        if (deviceBoost == 1.0f) return "none (tablet bucket)";
        String label = isDmdPhone() ? "phone-format DMD device" : (tablet ? "DMD dash" : "phone bucket");
        return "×" + deviceBoost + " (" + label + ")";
    }

    public float getMenuBarScale() { return menuBarScale; }

    public boolean isTablet() { return tablet; }

    // ── User-configurable UI scale, stored in prefs ──
    // Values are stored under profile-scoped keys; the primary profile also
    // falls back to the unscoped pre-migration key.
    public final float loadFloatPref(String key, float defaultValue) {
        // The scoped key wins when present. Example: with only the plain "user_scale_factor"
        // stored, slot 0 gets that value while any other slot gets defaultValue.
        String scoped = getPrefKey(key);
        if (prefs.contains(scoped)) return prefs.getFloat(scoped, defaultValue);
        if (isPrimaryProfile() && prefs.contains(key)) return prefs.getFloat(key, defaultValue); // pre-migration value
        return defaultValue;
    }

    /**
     * The saved user value is clamped the same way as in the constructor, so an out-of-range
     * stored value alone does not count as pending. Example: after setUserScaleFactor(1.1) with
     * userScale still 1.0, this returns true.
     */
    public boolean hasPendingChanges() {
        float savedUser = Math.max(0.85f, Math.min(1.2f, loadFloatPref(KEY_USER_SCALE_FACTOR, 1.0f)));
        float savedMenu = loadMenuBarScale();
        return Math.abs(savedUser - userScale) > 0.001f
                || Math.abs(savedMenu - menuBarScale) > 0.001f;
    }

    /**
     * Slot 0 is the only profile that may read the unscoped pre-migration keys.
     */
    public final boolean isPrimaryProfile() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Clamped to the ends of MENU_BAR_SCALE_PRESETS.
     */
    public final float loadMenuBarScale() {
        return Math.max(1.0f, Math.min(1.5f, loadFloatPref(KEY_MENU_BAR_SCALE, 1.0f)));
    }

    // Stores the clamped value; the cached scale is not updated.
    public void setMenuBarScale(float scale) {
        float clamped = Math.max(1.0f, Math.min(1.5f, scale));
        // commit() writes synchronously; its success result is ignored.
        prefs.edit().putFloat(getPrefKey(KEY_MENU_BAR_SCALE), clamped).commit();
    }

    // Stores the clamped value; the cached scale is not updated.
    public void setUserScaleFactor(float scale) {
        // Example: 0.5 is stored as 0.85, and 2.0 as 1.2.
        float clamped = Math.max(0.85f, Math.min(1.2f, scale));
        prefs.edit().putFloat(getPrefKey(KEY_USER_SCALE_FACTOR), clamped).commit();
    }

    public float getUserScaleFactor() { return userScale; }

    /**
     * Example: 10 dp at density 2.0 and scale 1.2 gives 24 px.
     */
    public float dpToPx(float dp) {
        return dp * density * getScale();
    }

    public int dpToPxInt(float dp) {
        return Math.round(dp * density * getScale());
    }

    /**
     * Leaves out getScale(), so the result follows only the system density.
     */
    public int dpToPxRaw(int dp) {
        return Math.round(dp * density);
    }

    /**
     * Applies no density factor, unlike dpToPx(); only the app scale and FontPrefs.textScale() are
     * multiplied in.
     */
    public float scaleTextSize(float size) {
        return size * getScale() * FontPrefs.textScale();
    }

    /**
     * Like the other static forwarders, this throws IllegalStateException before init().
     */
    public static float applyScale(float size) {
        return getInstance().scaleTextSize(size);
    }

    public static float scaleDp(float dp) {
        return getInstance().dpToPx(dp);
    }

    public static int getScaledPx(float dp) {
        return getInstance().dpToPxInt(dp);
    }

    /**
     * A fixed dp size passed through getScaledPx(), so it grows and shrinks with the user and base
     * scales.
     */
    public static int getPadding() {
        return getScaledPx(6);
    }

    /** The space around each screen panel. */
    public static int panelMargin() {
        return getScaledPx(4);
    }

    /** The side padding of a panel's content, which LayoutMaster halves where two panels join. */
    public static int panelGutter() {
        // Returns the same value as getPadding().
        return getPadding();
    }

    public static int getStrokeWidth() {
        return getScaledPx(2);
    }

    /**
     * The DMD phone test runs first, so T665/T680 get 1.08 even when isTablet is true; the topicon
     * test only runs for tablets.
     */
    public static float baseScaleFor(boolean isTablet) {
        if (isDmdPhone()) return 1.08f;
        if (!isTablet) return 1.2f;
        if (isTopiconTablet()) return 1.05f;
        return 1.0f;
    }

    public final boolean detectTablet() {
        // Tablet detection reads the physical real display, which is stable
        // across 'Display Size' changes:
        //   * DMD devices (manufacturer contains "topicon"): always tablet.
        //   * other devices: shortest side from real pixels and xdpi/ydpi;
        //     ≥ 4.0" counts as a tablet.
        //   * otherwise smallestScreenWidthDp ≥ 600 also counts as a tablet.
        if (isTopicon()) return true;

        // Stays false when the real metrics are unavailable or throw, leaving the decision to the
        // smallestScreenWidthDp test.
        boolean realIsBigDpi = false;
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getRealMetrics(dm);
                    if (dm.xdpi > 0 && dm.ydpi > 0 && dm.widthPixels > 0 && dm.heightPixels > 0) {
                        // Physical size per axis is pixels divided by dpi; for example, 1200 px at
                        // 240 xdpi is 5.0 inches.
                        float wIn = dm.widthPixels / dm.xdpi;
                        float hIn = dm.heightPixels / dm.ydpi;
                        float shortInches = Math.min(wIn, hIn);
                        realIsBigDpi = shortInches >= 4.0f;
                    }
                }
            }
        } catch (Exception ignored) { }

        // smallestScreenWidthDp follows the Display Size setting, so this test can change with it,
        // unlike the inch test.
        boolean smallestWidthBig = appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        return realIsBigDpi || smallestWidthBig;
    }

    private static final String KEY_USER_SCALE_FACTOR = "user_scale_factor";
    private static final String KEY_MENU_BAR_SCALE = "menu_bar_scale";
    private static final String KEY_AUTO_LOCK_WHILE_MOVING = "auto_lock_while_moving";
    private static final String KEY_BOTTOM_MENU_HIDE_ON_TOUCH_LOCK = "bottom_menu_hide_on_touch_lock";
    private static final String KEY_BOTTOM_MENU_HIDE_BY_STATUS_BAR_TAP = "bottom_menu_hide_by_status_bar_tap";


    // ── Boolean user settings, read from prefs on each call (not cached) ─────────
    public boolean isAutoLockWhileMoving() {
        // This is the only boolean setting with the slot-0 pre-migration fallback.
        String scoped = getPrefKey(KEY_AUTO_LOCK_WHILE_MOVING);
        if (prefs.contains(scoped))
            return prefs.getBoolean(scoped, false); // Default OFF on all devices
        if (isPrimaryProfile() && prefs.contains(KEY_AUTO_LOCK_WHILE_MOVING))
            return prefs.getBoolean(KEY_AUTO_LOCK_WHILE_MOVING, false); // pre-migration value
        // Default OFF on all devices.
        return false;
    }
    public boolean isBottomMenuHideOnTouchLock() {
        // Reads only the scoped key and defaults to true; the other two booleans default to false.
        return prefs.getBoolean(getPrefKey(KEY_BOTTOM_MENU_HIDE_ON_TOUCH_LOCK), true);
    }
    public boolean isBottomMenuHideByStatusBarTap() {
        return prefs.getBoolean(getPrefKey(KEY_BOTTOM_MENU_HIDE_BY_STATUS_BAR_TAP), false);
    }
    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible to the next read
     * at once.
     */
    public void setAutoLockWhileMoving(boolean value) {
        prefs.edit().putBoolean(getPrefKey(KEY_AUTO_LOCK_WHILE_MOVING), value).apply();
    }
    public void setBottomMenuHideOnTouchLock(boolean value) {
        prefs.edit().putBoolean(getPrefKey(KEY_BOTTOM_MENU_HIDE_ON_TOUCH_LOCK), value).apply();
    }
    public void setBottomMenuHideByStatusBarTap(boolean value) {
        prefs.edit().putBoolean(getPrefKey(KEY_BOTTOM_MENU_HIDE_BY_STATUS_BAR_TAP), value).apply();
    }
    // Key scoped to the active profile.
    public final String getPrefKey(String key) {
        // The key is resolved on each call, so the boolean getters follow a profile switch at
        // once, while userScale and menuBarScale keep the values loaded at construction.
        return ProfileManager.getInstance(appContext).scopedActiveKey(key);
    }

    // ── Menu-bar pane layout ─────────────────────────────────────────────────────

    public static boolean isMenuBarScaled() {
        // The 0.001 margin absorbs float error; since the stored scale is floored at 1.0, the 1.0
        // preset is never reported as scaled.
        return currentMenuBarScale() > 1.001f;
    }

    /**
     * Returns 1.0 before init(), so isMenuBarScaled() is false and the pane helpers skip the calls
     * that would throw.
     */
    public static float currentMenuBarScale() {
        DisplayUtils current = instance;
        if (current != null) return current.menuBarScale;
        return 1.0f;
    }

    // Fraction of the screen width taken by the center pane.
    public static float centerPaneFraction() {
        // Menu scale 1.0 gives 1/3, 1.25 gives about 0.396, and 1.5 gives about 0.458.
        return (currentMenuBarScale() - 1.0f) * 0.25f + 0.33333334f;
    }

    /**
     * 257 dp run through the full dpToPx() conversion, then multiplied by factor.
     */
    public static float sidePaneBaseWidth(float factor) {
        return getInstance().dpToPx(257.0f) * factor;
    }

    public static float getSidePaneWidth(Context context) {
        float screenWidth = getScreenWidth(context);
        // Example: screen 2000 px at menu scale 1.5 gives a floor of (1 − 0.458) × 2000 / 2 ≈ 542.
        // The cap is min(666.7, base width), so a 600 px base yields max(542, 600) = 600.
        return Math.max((1.0f - centerPaneFraction()) * screenWidth / 2.0f,
                Math.min(screenWidth / 3.0f, sidePaneBaseWidth(1.0f)));
    }

    // Layout weight of a pane: pane 2 is the center, the others are side panes.
    public static float getMarginRatio(Context context, int pane) {
        // When unscaled, or with a null context, every pane gets weight 1.0, which makes equal
        // thirds.
        if (isMenuBarScaled() && context != null) {
            float sideFraction = getSidePaneWidth(context) / getScreenWidth(context);
            // The center pane takes the remainder, so two side panes plus the center sum to 1.0.
            if (pane == 2) return 1.0f - sideFraction * 2.0f;
            return sideFraction;
        }
        return 1.0f;
    }

    /**
     * In landscape with a scaled menu bar, the scale is limited by how much wider the side pane is
     * than its base width, but never drops below 1.0. Example: side 600 px and base 500 px give
     * fit 1.2, so menu scale 1.5 yields 1.2. Otherwise it returns the full menu scale.
     */
    public static float getPaneScale(Context context) {
        if (isMenuBarScaled() && context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float fit = getSidePaneWidth(context) / sidePaneBaseWidth(1.0f);
            return Math.max(1.0f, Math.min(currentMenuBarScale(), fit));
        }
        return currentMenuBarScale();
    }

    public static int getMenuWidth(Context context) {
        // With no context, it falls back to 64 dp scaled by the raw menu scale.
        if (context == null) return toScaledPx(64);
        // The right pane width is its weight's share of all three weights; when unscaled this is a
        // third of the screen.
        float rightWeight = getMarginRatio(context, 3);
        int rightPaneWidth = Math.round(getScreenWidth(context) * rightWeight
                / (getMarginRatio(context, 1) + getMarginRatio(context, 2) + rightWeight));
        int reserved = scaleDimenInt(context, 48);
        // Example: screen 1800 px, unscaled, 2 px per scaled dp. The right pane is 600, and (600 −
        // 186) × 2 − 96 = 732. Integer division by 7 gives 104, which the clamp to [80, 128]
        // keeps.
        int size = ((rightPaneWidth - scaleDimenInt(context, 93)) * 2 - reserved) / 7;
        return Math.max(scaleDimenInt(context, 40), Math.min(scaleDimenInt(context, 64), size));
    }

    /**
     * Uses the raw menu scale, unlike scaleDimen(), whose pane scale can be lower in landscape.
     */
    public static float scaleDpWithMenu(float dp) {
        return getInstance().dpToPx(dp) * currentMenuBarScale();
    }

    public static int toScaledPx(int dp) {
        return Math.round(getInstance().dpToPx(dp) * currentMenuBarScale());
    }

    /**
     * getPaneScale() may be below the menu scale in landscape, so the result can be smaller than
     * scaleDpWithMenu() for the same dp.
     */
    public static float scaleDimen(Context context, float dp) {
        return getInstance().dpToPx(dp) * getPaneScale(context);
    }

    public static int scaleDimenInt(Context context, int dp) {
        return Math.round(getInstance().dpToPx(dp) * getPaneScale(context));
    }

    public static int getScreenWidth(Context context) {
        // On API 30 and later this is the current window's width, which is smaller in
        // split-screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                int width = wm.getCurrentWindowMetrics().getBounds().width();
                if (width > 0) return width;
            }
        }
        // Before API 30, real metrics report the full display rather than the window; the
        // resources width is the last resort.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
            if (metrics.widthPixels > 0) return metrics.widthPixels;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // ── Shared style utilities (backed by ThemeManager) ──────────────────────────

    public static void attachPressFeedback(View view) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener((touched, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                touched.setAlpha(0.6f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touched.setAlpha(1.0f);
            }
            // Returning false lets the view still handle the event, so clicks keep working.
            return false;
        });
    }

    /**
     * Drawn once into a bitmap, so it does not follow later theme or scale changes. Example: size
     * 60 px gives halfHeight 18 and halfWidth 9, and the path runs (21,12) → (39,30) → (21,48), a
     * right-pointing chevron.
     */
    public static Drawable createChevronRight(Context context) {
        int size = getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.getIconColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float center = size / 2.0f;
        float halfHeight = size * 0.3f;
        float halfWidth = 0.5f * halfHeight;
        Path path = new Path();
        path.moveTo(center - halfWidth, center - halfHeight);
        path.lineTo(center + halfWidth, center);
        path.lineTo(center - halfWidth, center + halfHeight);
        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Mirror of createChevronRight() on a 28 dp canvas: the tip is on the left, at center −
     * halfWidth.
     */
    public static Drawable createChevronLeft(Context context) {
        int size = getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.getIconColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float center = size / 2.0f;
        float halfHeight = size * 0.3f;
        float halfWidth = 0.5f * halfHeight;
        Path path = new Path();
        path.moveTo(center + halfWidth, center - halfHeight);
        path.lineTo(center - halfWidth, center);
        path.lineTo(center + halfWidth, center + halfHeight);
        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The 0.25 height factor makes a shorter chevron than the 0.3 used above; its color comes from
     * ThemeManager.resolveColor().
     */
    public static Drawable createSmallChevronRightIcon(Context context) {
        int size = getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryIconColor()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float center = size / 2.0f;
        float halfHeight = size * 0.25f;
        float halfWidth = 0.5f * halfHeight;
        Path path = new Path();
        path.moveTo(center - halfWidth, center - halfHeight);
        path.lineTo(center + halfWidth, center);
        path.lineTo(center - halfWidth, center + halfHeight);
        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static void styleScrollbar(ScrollView view) {
        // The scrollbar thumb and track drawable setters exist from API 29, so earlier versions
        // keep the default scrollbar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        GradientDrawable thumb = new GradientDrawable();
        thumb.setCornerRadius(getScaledPx(3));
        // Keeps the accent's RGB and replaces its alpha byte with 0x80.
        thumb.setColor(0x80000000 | (ThemeManager.getAccentColor() & 0x00FFFFFF));
        // 4 scaled dp wide; a height of 0 leaves the length to the scrollbar.
        thumb.setSize(getScaledPx(4), 0);
        view.setVerticalScrollbarThumbDrawable(thumb);
        GradientDrawable track = new GradientDrawable();
        // Color 0 gives a fully transparent track.
        track.setColor(0);
        view.setVerticalScrollbarTrackDrawable(track);
    }

    // Shrinks the text size so the text fits maxWidth, but not below minTextSize.
    public static float fitTextSize(Paint paint, String text, float maxWidth, float textSize, float minTextSize) {
        paint.setTextSize(textSize);
        // Null or empty text, or maxWidth ≤ 0, returns textSize unchanged, with the paint already
        // set to it.
        if (text != null && !text.isEmpty() && !(maxWidth <= 0.0f)) {
            float measured = paint.measureText(text);
            if (!(measured <= maxWidth)) {
                // Assumes width scales linearly with size. Example: 40 px text measuring 250 in a
                // 200 px width becomes 32; with minTextSize 35 it stays 35 and may still overflow.
                // The paint is left at the returned size.
                float fitted = Math.max(minTextSize, textSize * maxWidth / measured);
                paint.setTextSize(fitted);
                return fitted;
            }
        }
        return textSize;
    }

    public static void configureLinearLayout(LinearLayout layout, boolean vertical) {
        if (layout == null) return;
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Never less than 2 px, even at small scales.
        int dividerThickness = Math.max(getScaledPx(2), 2);
        for (int index = 0; index < layout.getChildCount(); index++) {
            View child = layout.getChildAt(index);
            if (child == null) continue;
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (!(layoutParams instanceof LinearLayout.LayoutParams)) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            // A weighted child gets 0 along the layout axis, so its weight shares out the space,
            // and MATCH_PARENT across it.
            if (params.weight > 0.0f) {
                if (vertical) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                } else {
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                child.setLayoutParams(params);
            } else {
                // A child thin in exactly one dimension is a divider; turn it to the new axis.
                boolean thinWidth = params.width > 0 && params.width <= dividerThickness;
                boolean thinHeight = params.height > 0 && params.height <= dividerThickness;
                // Example: width 4 with height MATCH_PARENT (−1, not > 0) counts as a divider. A
                // small square, thin both ways, or a child thin in neither dimension is left
                // alone, and children without LinearLayout.LayoutParams were already skipped.
                if (thinWidth ^ thinHeight) {
                    if (vertical) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = dividerThickness;
                    } else {
                        params.width = dividerThickness;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    child.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * The ratios are recomputed from the window metrics apart from baseScale, so they show the
     * pre-boost, unclamped numbers even when baseScale came from the real-display fallback.
     */
    public final void logDiagnostics() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        Configuration cfg = appContext.getResources().getConfiguration();
        DisplayMetrics real = new DisplayMetrics();
        boolean haveReal = false;
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(real);
                haveReal = real.widthPixels > 0 && real.heightPixels > 0;
            }
        } catch (Exception ignored) { }

        float density    = dm.density;
        int densityDpi   = dm.densityDpi;
        // Window-sized dp from the configuration metrics.
        float wDp = dm.widthPixels  / density;
        float hDp = dm.heightPixels / density;

        // −1 marks missing or invalid real dpi and prints as "n/a".
        float shortInches = -1f;
        if (haveReal && real.xdpi > 0 && real.ydpi > 0) {
            float wIn = real.widthPixels / real.xdpi;
            float hIn = real.heightPixels / real.ydpi;
            shortInches = Math.min(wIn, hIn);
        }

        boolean isPortrait = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
        float referenceWidthDp  = isPortrait ? REFERENCE_PORTRAIT_W_DP : REFERENCE_PORTRAIT_H_DP;
        float referenceHeightDp = isPortrait ? REFERENCE_PORTRAIT_H_DP : REFERENCE_PORTRAIT_W_DP;
        float scaleByWidth  = wDp / referenceWidthDp;
        float scaleByHeight = hDp / referenceHeightDp;
        float rawScale      = Math.min(scaleByWidth, scaleByHeight);
        boolean clampedLow  = rawScale < 0.7f;
        boolean clampedHigh = rawScale > 1.3f;

        StringBuilder sb = new StringBuilder();
        sb.append("=== Display Diagnostics ===\n");
        sb.append("  device:          ").append(Build.MANUFACTURER).append(" / ").append(Build.MODEL).append('\n');
        sb.append("  isTablet:        ").append(tablet).append("   (threshold 4.0\")\n");
        sb.append("  -- Proportional scale (ratio vs reference, clamped):\n");
        sb.append("     reference:             ")
                .append(String.format(Locale.ROOT, "%.0f", referenceWidthDp)).append(" x ")
                .append(String.format(Locale.ROOT, "%.0f", referenceHeightDp)).append(" dp")
                .append(isPortrait ? "  (portrait)" : "  (landscape)").append('\n');
        sb.append("     width ratio:           ").append(String.format(Locale.ROOT, "%.3f", scaleByWidth)).append('\n');
        sb.append("     height ratio:          ").append(String.format(Locale.ROOT, "%.3f", scaleByHeight)).append('\n');
        sb.append("     min(w,h):              ").append(String.format(Locale.ROOT, "%.3f", rawScale));
        if (clampedLow)  sb.append("  (clamped UP to 0.7)");
        else if (clampedHigh) sb.append("  (clamped DOWN to 1.3)");
        sb.append('\n');
        sb.append("     device boost:          ").append(describeDeviceBoost()).append('\n');
        sb.append("     baseScaleFactor:       ").append(baseScale);
        if (usingFallbackBase) sb.append("  (REAL-DISPLAY FALLBACK — window metrics were PiP/split-sized at init)");
        sb.append('\n');
        sb.append("  userScaleFactor: ").append(userScale).append('\n');
        sb.append("  menuBarScale:    ").append(menuBarScale).append('\n');
        // getScale() may recompute baseScale here, so the effective scale can disagree with the
        // baseScaleFactor printed above.
        sb.append("  effective scale: ").append(getScale()).append('\n');
        sb.append("  -- Configuration metrics (change with Android 'Display Size'):\n");
        sb.append("     density:               ").append(density).append('\n');
        sb.append("     densityDpi:            ").append(densityDpi).append('\n');
        sb.append("     widthPixels:           ").append(dm.widthPixels).append('\n');
        sb.append("     heightPixels:          ").append(dm.heightPixels).append('\n');
        sb.append("     widthDp:               ").append(String.format(Locale.ROOT, "%.1f", wDp)).append('\n');
        sb.append("     heightDp:              ").append(String.format(Locale.ROOT, "%.1f", hDp)).append('\n');
        sb.append("     smallestScreenWidthDp: ").append(cfg.smallestScreenWidthDp).append('\n');
        sb.append("  -- Real metrics (stable across 'Display Size'; drives tablet check):\n");
        sb.append("     real widthPixels:      ").append(haveReal ? real.widthPixels : "n/a").append('\n');
        sb.append("     real heightPixels:     ").append(haveReal ? real.heightPixels : "n/a").append('\n');
        sb.append("     real xdpi:             ").append(haveReal ? real.xdpi : "n/a").append('\n');
        sb.append("     real ydpi:             ").append(haveReal ? real.ydpi : "n/a").append('\n');
        sb.append("     shortest-side inches:  ")
                .append(shortInches > 0 ? String.format(Locale.ROOT, "%.2f", shortInches)
                        : "n/a (xdpi/ydpi invalid — fell back to swDp)");
        sb.append('\n');
        sb.append("==========================");
        // The whole report goes out as one log call, so its lines stay together.
        Log.d("DisplayUtils", sb.toString());
    }


}
