package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches bundled and system Typefaces and resolves the fonts of the
 * family currently selected in {@link FontPrefs}.
 */
public class FontCache {

    // Bundled font assets.
    public static final String FONT_REGULAR = "fonts/apotek_comp.otf";
    public static final String FONT_BOLD    = "fonts/microgrammanormal_bold.otf";

    // System fonts kept as singletons; also used as fallbacks when an asset can't be loaded.
    private static Typeface systemRegular;
    private static Typeface systemBold;
    private static Typeface systemMonospace;

    /**
     * Created lazily under the class lock, so only one instance of each system face is ever
     * created.
     */
    public static synchronized Typeface systemRegular() {
        if (systemRegular == null) systemRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        return systemRegular;
    }
    public static synchronized Typeface systemBold() {
        if (systemBold == null) systemBold = Typeface.create("sans-serif", Typeface.BOLD);
        return systemBold;
    }
    public static synchronized Typeface systemMonospace() {
        if (systemMonospace == null) systemMonospace = Typeface.create("monospace", Typeface.NORMAL);
        return systemMonospace;
    }

    // Keyed by asset path, or by asset path plus variation settings for variable fonts.
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because the HashMap is shared. Failed loads are not cached, so every call
     * retries the asset.
     */
    public static synchronized Typeface get(String assetPath, Context context) {
        Typeface cached = cache.get(assetPath);
        if (cached != null) return cached;
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, tf);
            return tf;
        } catch (Exception e) {
            // Asset couldn't be loaded: the bold face falls back to system monospace, everything else to system sans-serif.
            return FONT_BOLD.equals(assetPath) ? systemMonospace() : systemRegular();
        }
    }

    /**
     * The family is read from FontPrefs on every call, so a family change takes effect without
     * clearing the cache.
     */
    public static Typeface getBold(Context context) {
        return resolve(context, FontPrefs.getCurrentFamily(), true);
    }

    public static Typeface getRegular(Context context) {
        return resolve(context, FontPrefs.getCurrentFamily(), false);
    }

    public static Typeface getForFamily(Context context, String familyName, boolean bold) {
        return resolve(context, familyName, bold);
    }

    /**
     * Single resolver used by both {@link #getBold} and {@link #getRegular}.
     * System specs map to the system sans-serif faces; variable specs are built
     * with their weight/width settings and cached by asset plus settings;
     * everything else is loaded from the bundled asset.
     */
    private static Typeface resolve(Context context, String familyName, boolean bold) {
        FontPrefs.Spec spec = bold ? FontPrefs.boldSpec(familyName) : FontPrefs.regularSpec(familyName);
        // System specs ignore spec.asset entirely.
        if (spec.isSystem()) return bold ? systemBold() : systemRegular();
        if (spec.isVariable()) return getVariable(spec.asset, spec.wght, spec.wdth, context);
        return get(spec.asset, context);
    }

    public static synchronized Typeface getVariable(String assetPath, int wght, int wdth, Context context) {
        // The key includes the settings, so one asset at different weights gets separate entries,
        // e.g. "fonts/x.ttf|'wght' 700, 'wdth' 100".
        String key = assetPath + "|" + buildVariationSettings(wght, wdth);
        Typeface cached = cache.get(key);
        if (cached != null) return cached;
        try {
            Typeface tf = new Typeface.Builder(context.getAssets(), assetPath)
                    .setFontVariationSettings(buildVariationSettings(wght, wdth))
                    .build();
            // When build() returns null, the plain asset is stored under the variation key, so
            // that fallback sticks for these settings.
            if (tf == null) tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(key, tf);
            return tf;
        } catch (Exception e) {
            // Variation settings rejected or asset unavailable: use the plain asset loader.
            return get(assetPath, context);
        }
    }

    private static String buildVariationSettings(int wght, int wdth) {
        StringBuilder sb = new StringBuilder();
        sb.append("'wght' ").append(wght);
        // A wdth of 0 or less omits the width axis: wght 500 with wdth 0 gives "'wght' 500".
        if (wdth > 0) sb.append(", 'wdth' ").append(wdth);
        return sb.toString();
    }

    // Turns on subpixel text, linear text, anti-aliasing and hinting for the given TextView.
    public static void applySharpRendering(TextView tv) {
        if (tv == null) return;
        tv.setPaintFlags(tv.getPaintFlags()
                | android.graphics.Paint.SUBPIXEL_TEXT_FLAG
                | android.graphics.Paint.LINEAR_TEXT_FLAG
                | android.graphics.Paint.ANTI_ALIAS_FLAG);
        tv.getPaint().setHinting(android.graphics.Paint.HINTING_ON);
    }
}
