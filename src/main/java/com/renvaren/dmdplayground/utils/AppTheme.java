package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvaren.dmdplayground.R;

/**
 * The app's light/dark theme decision and the resolved colour pairs screens read.
 * The mode is persisted via {@link ThemeModeStore}; each colour helper picks its dark or
 * light value from the resolved theme.
 */
public final class AppTheme {

    /** Persisted theme modes. */
    public static final int MODE_DARK = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_AUTO_SYSTEM = 2;
    /**
     * The modes form the contiguous range 0..3. setMode() checks against
     * MODE_DARK..MODE_AUTO_SENSOR, so a mode added outside that range needs those bounds changed.
     */
    public static final int MODE_AUTO_SENSOR = 3;

    /** Currently-persisted mode. */
    private static int mode = MODE_DARK;

    /** Resolved current theme: {@code true} = LIGHT, {@code false} = DARK. */
    private static volatile boolean light;

    /** Whether the map renders dark, as last set via {@link #setMapDark(boolean)}. */
    private static volatile boolean mapDark;

    /** Most recent light-sensor reading, only used while {@link #MODE_AUTO_SENSOR} is active.
     *  Defaults to {@code false} (dark) before the first reading arrives. */
    private static volatile boolean sensorIsLight;

    private AppTheme() {}

    /**
     * Loads the persisted mode and resolves the initial theme. AUTO_SENSOR resolves from
     * the last sensor reading, dark until one arrives.
     */
    public static void init(@NonNull Context context) {
        mode = ThemeModeStore.getThemeMode(context);
        resolve();
    }

    /** The current persisted mode (not the derived {@link #light} boolean). */
    public static int getMode() {
        return mode;
    }

    /** Whether the resolved theme is LIGHT. */
    public static boolean isLight() {
        return light;
    }

    /**
     * Persists and applies a new mode, recomputing the derived theme. Unknown values
     * fall back to {@link #MODE_DARK}. Returns {@code true} only if the theme actually
     * changed, so callers can gate an immediate repaint on the change.
     */
    public static boolean setMode(@NonNull Context context, int newMode) {
        // e.g. a requested 7 or -1 is stored and applied as MODE_DARK (0).
        if (newMode < MODE_DARK || newMode > MODE_AUTO_SENSOR) {
            newMode = MODE_DARK;
        }
        mode = newMode;
        // Persisted before resolving, so the new mode is written even when the resolved theme
        // stays the same.
        ThemeModeStore.setThemeMode(context, mode);
        return resolve();
    }

    /**
     * Records a fresh light-sensor reading. Only changes the theme when the mode is
     * {@link #MODE_AUTO_SENSOR}; every other mode ignores the sensor. Returns
     * {@code true} only if the theme actually changed.
     */
    public static boolean setSensorLight(boolean newLight) {
        // Stored in every mode, so a later switch to AUTO_SENSOR resolves from the latest reading
        // rather than the dark default.
        sensorIsLight = newLight;
        if (mode != MODE_AUTO_SENSOR) {
            return false;
        }
        boolean wasLight = light;
        // Sets light directly, with the same result as resolve(), which in AUTO_SENSOR mode copies
        // sensorIsLight.
        light = newLight;
        return wasLight != light;
    }

    /** Resolves {@link #light} from {@link #mode}. Returns whether it changed. */
    public static boolean resolve() {
        boolean before = light;
        switch (mode) {
            case MODE_LIGHT:
                light = true;
                break;
            case MODE_AUTO_SYSTEM:
                // Reads the system configuration at the time of the call; a later night-mode
                // switch shows only after the next resolve().
                light = !isSystemNight();
                break;
            case MODE_AUTO_SENSOR:
                // The most recent sensor reading — see setSensorLight(). Defaults to
                // false (dark) before the first reading arrives.
                light = sensorIsLight;
                break;
            case MODE_DARK:
            default:
                light = false;
                break;
        }
        // Callers gate repaints on this: an unchanged theme returns false.
        return before != light;
    }

    /**
     * Reads the OS night-mode via {@link Resources#getSystem()} (process-wide, needs no
     * {@link Context}). {@link android.content.res.Configuration#UI_MODE_NIGHT_UNDEFINED}
     * is treated as not-night.
     */
    private static boolean isSystemNight() {
        int nightMask = Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return nightMask == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Picks {@code darkColor} or {@code lightColor} by the resolved theme. */
    public static int dyn(int darkColor, int lightColor) {
        return light ? lightColor : darkColor;
    }

    /** Records whether the map renders dark. Returns whether it changed. */
    public static boolean setMapDark(boolean newMapDark) {
        boolean before = mapDark;
        mapDark = newMapDark;
        return before != newMapDark;
    }

    /** Whether the map chrome is dark; follows the resolved app theme. */
    public static boolean isMapDark() {
        return !light;
    }

    /** Whether the map itself renders dark, as last set via {@link #setMapDark(boolean)}. */
    public static boolean isMapRenderDark() {
        return mapDark;
    }

    /** Picks {@code darkColor} or {@code lightColor} for map chrome by the resolved theme. */
    public static int dynMap(int darkColor, int lightColor) {
        return light ? lightColor : darkColor;
    }

    /** Paints the status bar, navigation bar, decor view and {@code R.id.main} with
     *  {@link #appBackdrop()}, keeping light (white) system-bar icons. */
    public static void applyWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        int backdrop = appBackdrop();
        // Both bars, the decor view and R.id.main all take the same backdrop colour, in both
        // themes.
        window.setStatusBarColor(backdrop);
        window.setNavigationBarColor(backdrop);
        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.setBackgroundColor(backdrop);
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            // false selects light icons, kept in both themes whatever the backdrop.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }
        // Layouts without an R.id.main view are skipped; the decor view still gets the backdrop.
        View root = activity.findViewById(R.id.main);
        if (root != null) {
            root.setBackgroundColor(backdrop);
        }
    }

    // region Background surfaces

    /** Screen backdrop. */
    public static int background() {
        return light ? 0xFFF4F6FA : 0xFF1A1A2A;
    }

    /** App-wide status-bar / navigation-bar / root-view backdrop. */
    public static int appBackdrop() {
        return light ? 0xFFAEB4BF : 0xFF2B2D35;
    }

    /** Card / element resting surface. */
    public static int surface() {
        return light ? 0xFFFFFFFF : 0xFF213D57;
    }

    /** Variant card / element surface. */
    public static int surfaceVariant() {
        return light ? 0xFFE7ECF3 : 0xFF2F5377;
    }

    /** Neutral opaque button / tab bar surface. */
    public static int bar() {
        return light ? 0xFFFFFFFF : 0xFF0B0F1A;
    }

    /** Card title-bar surface. */
    public static int titleBar() {
        return light ? 0xFFFFFFFF : 0xFF213D57;
    }

    /** Card title-bar corner area. */
    public static int titleBarCorner() {
        return light ? 0xFFE7ECF3 : 0xFF2F5377;
    }

    /** Translucent dark tint behind card content. */
    public static int cardScrim() {
        // Alpha 0x0A is about 4% black in the light theme; 0x40 is about 25% in the dark theme.
        return light ? 0x0A000000 : 0x40000000;
    }

    // endregion

    // region Text

    /** Primary text — headings and main values. */
    public static int textPrimary() {
        return light ? 0xFF15202B : 0xFFFFFFFF;
    }

    /** Secondary text — labels, captions. */
    public static int textSecondary() {
        return light ? 0xFF5A6577 : 0xFFCCCCCC;
    }

    /** Muted text. */
    public static int textMuted() {
        return light ? 0xFF9AA3B2 : 0xFF5A6480;
    }

    /** The accent as a foreground on the current surface; fills keep {@link #accent()}. */
    public static int accentText() {
        return light ? 0xFF0086C3 : 0xFF00B4FF;
    }

    // endregion

    // region Interaction / dividers / strokes

    /** Translucent accent overlay for a selected item. */
    public static int selected() {
        // Alpha 0x33 is 20% in the light theme and 0x60 about 38% in the dark theme, over the same
        // accent RGB.
        return light ? 0x3300B4FF : 0x6000B4FF;
    }

    /** Opaque surface for a selected item. */
    public static int selectedSurface() {
        return light ? 0xFFD3ECF8 : 0xFF005A80;
    }

    /** Hairline divider between rows. */
    public static int divider() {
        // Alpha 0x14 is about 8% black in the light theme; 0x20 is about 13% white in the dark
        // theme.
        return light ? 0x14000000 : 0x20FFFFFF;
    }

    /** Outline stroke. */
    public static int border() {
        return light ? 0x22000000 : 0x33FFFFFF;
    }

    // endregion

    // region Card family tints

    /** Safety card tint. */
    public static int familySafety() {
        return light ? 0xFFE53935 : 0xFFFF4D42;
    }

    /** Navigation card tint. */
    public static int familyNavigation() {
        return light ? 0xFFEF6C00 : 0xFFFF9800;
    }

    /** Save card tint. */
    public static int familySave() {
        return light ? 0xFFD81B8C : 0xFFFF4FD8;
    }

    /** Devices card tint. */
    public static int familyDevices() {
        return light ? 0xFF2E7D32 : 0xFF4CD964;
    }

    /** Map card tint. */
    public static int familyMap() {
        return light ? 0xFF0086C3 : 0xFF00B4FF;
    }

    /** Media card tint. */
    public static int familyMedia() {
        return light ? 0xFF5B3FD6 : 0xFF8B6BFF;
    }

    /** Trip card tint. */
    public static int familyTrip() {
        return light ? 0xFF00897B : 0xFF26E0CC;
    }

    /** System card tint. */
    public static int familySystem() {
        return light ? 0xFF546E7A : 0xFF8FA3BD;
    }

    // endregion

    // region 0x00RRGGBB RGB companions — the colour without its alpha byte.

    /** Primary text RGB ({@link #textPrimary()} & 0xFFFFFF). */
    public static int textPrimaryRgb() { return textPrimary() & 0x00FFFFFF; }

    /** Accent RGB ({@link #accent()} & 0xFFFFFF). */
    public static int accentRgb() { return accent() & 0x00FFFFFF; }

    /** Screen backdrop RGB ({@link #background()} & 0xFFFFFF). */
    public static int backgroundRgb() { return background() & 0x00FFFFFF; }

    /** Surface fill RGB ({@link #surface()} & 0xFFFFFF). */
    public static int surfaceRgb() { return surface() & 0x00FFFFFF; }

    // endregion

    // region Theme-independent colours

    /** The app's accent colour (the user's choice, {@link AccentColors}), the same in both themes. */
    public static int accent() {
        return AccentColors.current.color;
    }

    /** A foreground colour legible on a solid {@code backgroundHex} — near-black on a
     *  light background, white on a dark one, by a simple luminance threshold. */
    public static int contrastOn(int backgroundHex) {
        // The shifts and masks drop the alpha byte, so a translucent colour is judged as if it
        // were opaque.
        double r = ((backgroundHex >> 16) & 0xFF) / 255.0;
        double g = ((backgroundHex >> 8) & 0xFF) / 255.0;
        double b = (backgroundHex & 0xFF) / 255.0;
        // BT.709 weights applied directly to gamma-encoded channels. e.g. 0xFFF4F6FA gives about
        // 0.96, so near-black; 0xFF1A1A2A gives about 0.11, so white. The cut is strictly above
        // 0.6.
        double luminance = r * 0.2126 + g * 0.7152 + b * 0.0722;
        return luminance > 0.6 ? 0xFF08101A : 0xFFFFFFFF;
    }

    /** Destructive-action colour. */
    public static int danger() {
        return 0xFFFF3B30;
    }

    /** Success / confirmation colour. */
    public static int ok() {
        return 0xFF4CAF50;
    }

    /** Text that always sits on a dark background. */
    public static int onDarkText() {
        return 0xFFFFFFFF;
    }

    /** Dim text that always sits on a dark background. */
    public static int onDarkTextDim() {
        return 0xFFCCCCCC;
    }

    /** Warning colour. */
    public static int warn() {
        return 0xFFFFC107;
    }

    // endregion

    /**
     * {@code true} when a configuration-change mask contains nothing but
     * {@link ActivityInfo#CONFIG_UI_MODE}, i.e. only the day/night appearance moved.
     */
    public static boolean isDayNightOnlyChange(int deltaMask) {
        // A zero mask also returns true. CONFIG_UI_MODE | CONFIG_ORIENTATION returns false.
        return (deltaMask & ~ActivityInfo.CONFIG_UI_MODE) == 0;
    }
}
