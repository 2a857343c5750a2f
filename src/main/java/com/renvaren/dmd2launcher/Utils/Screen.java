/*
 * Static helpers that control how the app's windows and resources render. The window helpers keep
 * the screen awake and switch an Activity to edge-to-edge immersive mode. They use the insets
 * controller on every version, plus legacy visibility flags below API 30. The query helpers report
 * whether any display is on, whether the keyguard is up, and whether a landscape screen is very
 * short. adjustFont picks a density and font scale from the device name and current density, then
 * calls adjustDisplayDensity and adjustFontScale, which push the changed Configuration and
 * DisplayMetrics into the context's Resources; getAdjustedContext instead remaps a given
 * Configuration and builds a new context from it.
 */
package com.renvaren.dmd2launcher.Utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.renvaren.dmd2launcher.R;

public class Screen {
    /**
     * Adds the keep-screen-on flag to the activity's window; if the window is null, nothing
     * happens.
     */
    public static void KeepScreenOn(Activity act) {

        if(act.getWindow()!=null)
        {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    public static void SetFullScreen(Activity activity)
    {
        if(activity!=null)
        {
            Window window = activity.getWindow();
            if(window!=null)
            {
                // Lets content lay out behind the system bars, so it can fill the area the hidden
                // bars occupied.
                WindowCompat.setDecorFitsSystemWindows(window,false);

                View decorView = window.getDecorView();

                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
                if (controller!=null)
                {
                    // Hides the status and navigation bars; with the swipe behavior, an edge swipe
                    // shows them briefly instead of leaving fullscreen.
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }

                // Below API 30 the same effect is also requested through the legacy visibility
                // flags, where IMMERSIVE_STICKY gives the swipe-to-peek behavior.
                if (android.os.Build.VERSION.SDK_INT < 30) {
                    decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN  // hide status bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                if (android.os.Build.VERSION.SDK_INT >= 28) {

                    // Orientation is checked once, at call time, so a call made in portrait leaves
                    // the cutout mode unchanged.
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // SHORT_EDGES lets the window extend into a display cutout on the short
                        // edges, which in landscape are the left and right sides.
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(lp);
                    }
                }
            }
        }
    }
    /**
     * Returns true as soon as any display reports STATE_ON; with no displays, or with all of them
     * off, dozing or unknown, it returns false.
     */
    public static boolean isScreenOn(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            if (display.getState() == Display.STATE_ON) {
                screenOn = true;
                break;
            }
        }
        return screenOn;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing and restricting input, that is, while the device is
        // locked.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Needs both the is_landscape resource flag and a screen wider than tall; for example,
     * 480x1080 pixels gives 0.444, which is not below 0.35, so the result is false.
     */
    public static boolean isUltraWideLandscape(Context context) {

        // Only applicable in landscape
        if (!context.getResources().getBoolean(R.bool.is_landscape)) {
            return false;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Ensure width > height (landscape orientation)
        if (dm.widthPixels <= dm.heightPixels) {
            return false;
        }

        // Aspect ratio: height / width
        float aspectRatio = (float) dm.heightPixels / (float) dm.widthPixels;

        // Ultra-thin (short) landscape screen:
        // e.g. 240x1076 → 0.223
        return aspectRatio < 0.35;
    }

  public static void adjustFont(Context context) {

      final Configuration configuration = context.getResources()
                .getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Nothing is changed on ultra-wide landscape screens, or when either system lookup returns
        // null.
        if(metrics != null && windowManager != null)
        {
            if (isUltraWideLandscape(context))
            {
               //keep it simple for ultra-wide screen
            }
            else
            {
                // Refreshes the metrics from the default display, so the density tests below see
                // the display's current values.
                windowManager.getDefaultDisplay().getMetrics(metrics);


                Log.v("ScaleCheck","Device: "+Information.getDeviceName());

                Log.v("ScaleCheck","density: "+metrics.density);
                Log.v("ScaleCheck","metrics.scaledDensity: "+metrics.scaledDensity);

                Log.v("ScaleCheck","configuration.densityDpi: "+configuration.densityDpi);
                Log.v("ScaleCheck","configuration.fontScale: "+configuration.fontScale);

                // The device-name checks run before the density thresholds and take precedence
                // over them; each is a case-insensitive substring match.
                if (Information.getDeviceName().toLowerCase().contains("nomad") || Information.getDeviceName().toLowerCase().contains("garmin"))
                {
                    //enforce for nomad.
                    adjustDisplayDensity(context, 220);
                    // The density is snapped first and the font scale set second; the fixed 1.2
                    // values below are written after both calls.
                    adjustFontScale(context, 0.80f);

                    metrics.scaledDensity = 1.2f;
                    metrics.density = 1.2f;
                }
                else if (Information.getDeviceName().toLowerCase().contains("t781"))
                {
                    //do nothing for T781
                }
                else  if (metrics.scaledDensity>= 3.0f && metrics.density >= 3.0f)
                {
                    // In both high-density tiers tablets keep their values and only non-tablets
                    // are lowered; for example, a density of 3.5 becomes 2.9.
                    if (!context.getResources().getBoolean(R.bool.isTablet))
                    {
                        metrics.scaledDensity = 2.9f;
                        metrics.density = 2.9f;
                    }
                }
                else  if (metrics.scaledDensity> 2.5 && metrics.density > 2.5)
                {
                    // A non-tablet with a density of 2.75 falls in this tier (above 2.5, below
                    // 3.0) and is lowered to 2.2.
                    if (!context.getResources().getBoolean(R.bool.isTablet))
                    {
                        metrics.scaledDensity = 2.2f;
                        metrics.density = 2.2f;
                    }
                }
                else
                {
                    // The device checks are used only at a density of 2.5 or below; all other
                    // devices are left unchanged.
                    if (Information.isDMD2Device(context))
                    {
                        if (Information.isPhoneSizeDMDdevice())
                        {

                            // The phone-size device gets its dpi rounded up to a multiple of 240
                            // and a font scale of 1.0; other matching devices get a multiple of
                            // 180 and 1.15.
                            adjustDisplayDensity(context, 240);
                            adjustFontScale(context, 1.0f);
                        }
                        else
                        {
                            //snap density to a multiple of 180dpi
                            adjustDisplayDensity(context, 180);
                            adjustFontScale(context, 1.15f);
                        }
                    }
                    else
                    {
                        //keep it simple for other devices
                    }
                }
            }
        }
    }

    /**
     * Rounds the average physical dpi up to the next multiple of factor and applies it as the
     * density; for example, xdpi 300 and ydpi 310 average 305, and 305/180 ≈ 1.69 rounds up to 2,
     * giving 360.
     */
    public static void adjustDisplayDensity(Context context, int factor)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int density = (int) (Math.ceil(((metrics.xdpi + metrics.ydpi) / 2) / (float) factor) * factor);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.densityDpi = density;
        metrics.densityDpi = density;
        metrics.setTo(metrics);
        configuration.setTo(configuration);
        try {
            // Any failure, including a runtime error, is logged under the DMD2 tag and swallowed,
            // so callers get no signal either way.
            context.getResources().updateConfiguration(configuration, metrics);

        } catch (Throwable t) {
            Log.w("DMD2", "updateConfiguration failed", t);
        }

    }
    /**
     * Sets the font scale, then recomputes scaledDensity as fontScale times the display density;
     * for example, 1.15 at a density of 2.0 gives 2.3.
     */
    public static void adjustFontScale(Context context, float targetFontScale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = targetFontScale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Fills the metrics from the default display before the multiplication, so density is the
        // display's value.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        try {
            context.getResources().updateConfiguration(configuration, metrics);

        } catch (Throwable t) {
            Log.w("DMD2", "updateConfiguration failed", t);
        }

    }

    /**
     * Changes configOverride in place, since override is the same object, then builds a context
     * from it. Only the first matching densityDpi is remapped, so 560 becomes 520 on API 34+ and
     * does not go on to 450.
     */
    public static Context getAdjustedContext(Context context, Configuration configOverride)
    {
        Configuration override = configOverride; //sets new config in context

        // Each remap applies only from its API level up; for example, 420 becomes 340 on API 35
        // but stays 420 on API 34, and values not listed pass through unchanged.
        if (override.densityDpi == 560)
        {
            if (android.os.Build.VERSION.SDK_INT >= 34)
            {
                override.densityDpi = 520;
            }


        }
        else if (override.densityDpi == 520)
        {
            if (android.os.Build.VERSION.SDK_INT >= 34)
            {
                override.densityDpi = 450;
            }

        }
        else if (override.densityDpi == 450)
        {
            if (android.os.Build.VERSION.SDK_INT >= 28)
            {
                override.densityDpi = 440;
            }

        }
        else if (override.densityDpi == 420)
        {
            if (android.os.Build.VERSION.SDK_INT >= 35)
            {
                override.densityDpi = 340;
            }

        }
        else if (override.densityDpi == 400)
        {
            if (android.os.Build.VERSION.SDK_INT >= 35)
            {
                override.densityDpi = 300;
            }

        }
        else if (override.densityDpi == 390)
        {
            if (android.os.Build.VERSION.SDK_INT >= 25)
            {
                override.densityDpi = 280;
            }

        }

        // The font scale ends up at one of two values: 2.0 or more becomes exactly 2, and anything
        // lower, even 1.3, becomes 0.95.
        if (override.fontScale >= 2f)
        {
            override.fontScale = 2f;
        }
        else
        {
            override.fontScale = 0.95f;
        }

        // createConfigurationContext returns a new context; the resources of the context passed in
        // keep their configuration.
        return context.createConfigurationContext(override);
    }


}
