/*
 * Keeps a static, insertion-ordered registry of font families keyed by string, and works out which
 * family the active profile uses from SharedPreferences. Each family pairs a regular and a bold
 * FontFace with a label resource and a text scale. Every lookup goes through getFamily, which
 * falls back to the "default" entry. loadSelectedFont first copies any flat "font_prefs" value
 * into the profile-scoped key, once. It then resolves profile value, flat value or "default" into
 * both selectedFont and appliedFont. setSelectedFont writes the profile key, and hasPendingChange
 * reports when the stored choice differs from appliedFont.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Distances font registry and shared preferences resolver.
 *
 * <p>Exposes the app's curated set of display font families. {@link #loadSelectedFont}
 * reads the user's choice from {@link android.content.SharedPreferences} so the
 * font survives app restarts. Both {@link #getRegularFace} and {@link #getBoldFace}
 * return a {@link FontFace} describing a system, static asset or variable-axis face.
 *
 * <p>To add a family: call {@link #addFamily} or {@link #addScaledFamily}
 * in the static initialiser and add the font assets under {@code assets/fonts/}.
 */
public abstract class Distances {

    /**
     * Flat store holding the profile-independent family value and the seeded flag.
     */
    private static final String PREFS = "font_prefs";
    private static final String KEY_FAMILY = "font_family";
    /**
     * Once this flag is true in font_prefs, migrateToProfile returns immediately on every later
     * call.
     */
    private static final String SEEDED = "seeded_to_profile";

    /**
     * A null path marks the system font, and a positive weight marks a variable face. Static
     * assets carry weight and width 0.
     */
    public static final class FontFace {
        public final String path;
        public final int weight;
        public final int width;

        public FontFace(String path, int weight, int width) {
            this.path = path;
            this.weight = weight;
            this.width = width;
        }

        public static FontFace ofSystem() {
            return new FontFace(null, 0, 0);
        }

        public static FontFace ofAsset(String path) {
            return new FontFace(path, 0, 0);
        }

        /**
         * A weight of 0 here would give a face that isVariable treats like a plain asset, because
         * only weight is checked.
         */
        public static FontFace ofVariable(String path, int weight, int width) {
            return new FontFace(path, weight, width);
        }

        public boolean isSystem() {
            return path == null;
        }

        public boolean isVariable() {
            // Width plays no part here, so a face with width 140 but weight 0 would not count as
            // variable.
            return weight > 0;
        }
    }

    public static final class FontFamily {
        public final int labelRes;
        public final FontFace regular;
        public final FontFace bold;
        /**
         * Set to 1f by addFamily; only rider_combo registers a different value, 1.07f.
         */
        public final float scale;

        public FontFamily(int labelRes, FontFace regular, FontFace bold, float scale) {
            this.labelRes = labelRes;
            this.regular = regular;
            this.bold = bold;
            this.scale = scale;
        }
    }

    /**
     * LinkedHashMap keeps registration order, so familyNames lists families in the order the
     * static block adds them.
     */
    public static final Map<String, FontFamily> families = new LinkedHashMap<>();

    static {
        // "default" must stay registered, because getFamily falls back to it. Without it, unknown
        // keys would yield null and callers would throw on the field access.
        addFamily("default",
                com.renvaren.dmdplayground.R.string.font_name_default,
                FontFace.ofAsset("fonts/inter_regular.ttf"),
                FontFace.ofAsset("fonts/microgrammanormal_bold.otf"));
        addScaledFamily("rider_combo",
                com.renvaren.dmdplayground.R.string.font_name_rider_combo,
                FontFace.ofAsset("fonts/saira_semicondensed_regular.ttf"),
                FontFace.ofAsset("fonts/barlow_condensed_bold.ttf"),
                1.07f);
        addFamily("microgramma",
                com.renvaren.dmdplayground.R.string.font_name_microgramma,
                FontFace.ofAsset("fonts/apotek_comp.otf"),
                FontFace.ofAsset("fonts/microgrammanormal_bold.otf"));
        // Null paths on both faces make isSystem true for regular and bold.
        addFamily("system",
                com.renvaren.dmdplayground.R.string.font_name_system,
                FontFace.ofSystem(),
                FontFace.ofSystem());
        addFamily("roboto",
                com.renvaren.dmdplayground.R.string.font_name_roboto,
                FontFace.ofAsset("fonts/roboto_regular.ttf"),
                FontFace.ofAsset("fonts/roboto_bold.ttf"));
        addFamily("roboto_black",
                com.renvaren.dmdplayground.R.string.font_name_roboto_black,
                FontFace.ofAsset("fonts/roboto_bold.ttf"),
                FontFace.ofAsset("fonts/roboto_black.ttf"));
        // All Roboto Flex families share one file and differ only by axis values: 400/700 weight
        // here and 700/900 for the black variant.
        addFamily("roboto_flex",
                com.renvaren.dmdplayground.R.string.font_name_roboto_flex,
                FontFace.ofVariable("fonts/robotoflex.ttf", 400, 0),
                FontFace.ofVariable("fonts/robotoflex.ttf", 700, 0));
        addFamily("roboto_flex_black",
                com.renvaren.dmdplayground.R.string.font_name_roboto_flex_black,
                FontFace.ofVariable("fonts/robotoflex.ttf", 700, 0),
                FontFace.ofVariable("fonts/robotoflex.ttf", 900, 0));
        // The only family that sets a non-zero width (140) as well as a weight.
        addFamily("roboto_flex_extended",
                com.renvaren.dmdplayground.R.string.font_name_roboto_flex_extended,
                FontFace.ofVariable("fonts/robotoflex.ttf", 450, 140),
                FontFace.ofVariable("fonts/robotoflex.ttf", 700, 140));
        addFamily("noto_sans",
                com.renvaren.dmdplayground.R.string.font_name_noto_sans,
                FontFace.ofAsset("fonts/notosans_regular.ttf"),
                FontFace.ofAsset("fonts/notosans_bold.ttf"));
        addFamily("noto_sans_black",
                com.renvaren.dmdplayground.R.string.font_name_noto_sans_black,
                FontFace.ofAsset("fonts/notosans_bold.ttf"),
                FontFace.ofAsset("fonts/notosans_black.ttf"));
        addFamily("inter",
                com.renvaren.dmdplayground.R.string.font_name_inter,
                FontFace.ofAsset("fonts/inter_regular.ttf"),
                FontFace.ofAsset("fonts/inter_bold.ttf"));
        addFamily("inter_black",
                com.renvaren.dmdplayground.R.string.font_name_inter_black,
                FontFace.ofAsset("fonts/inter_bold.ttf"),
                FontFace.ofAsset("fonts/inter_black.ttf"));
        addFamily("source_sans_3",
                com.renvaren.dmdplayground.R.string.font_name_source_sans_3,
                FontFace.ofAsset("fonts/sourcesans3_regular.ttf"),
                FontFace.ofAsset("fonts/sourcesans3_bold.ttf"));
        addFamily("source_sans_3_black",
                com.renvaren.dmdplayground.R.string.font_name_source_sans_3_black,
                FontFace.ofAsset("fonts/sourcesans3_bold.ttf"),
                FontFace.ofAsset("fonts/sourcesans3_black.ttf"));
        addFamily("montserrat",
                com.renvaren.dmdplayground.R.string.font_name_montserrat,
                FontFace.ofAsset("fonts/montserrat_regular.ttf"),
                FontFace.ofAsset("fonts/montserrat_bold.ttf"));
        addFamily("montserrat_black",
                com.renvaren.dmdplayground.R.string.font_name_montserrat_black,
                FontFace.ofAsset("fonts/montserrat_bold.ttf"),
                FontFace.ofAsset("fonts/montserrat_black.ttf"));
        addFamily("cabin",
                com.renvaren.dmdplayground.R.string.font_name_cabin,
                FontFace.ofAsset("fonts/cabin_regular.ttf"),
                FontFace.ofAsset("fonts/cabin_bold.ttf"));
        addFamily("lato",
                com.renvaren.dmdplayground.R.string.font_name_lato,
                FontFace.ofAsset("fonts/lato_regular.ttf"),
                FontFace.ofAsset("fonts/lato_bold.ttf"));
        addFamily("lato_black",
                com.renvaren.dmdplayground.R.string.font_name_lato_black,
                FontFace.ofAsset("fonts/lato_bold.ttf"),
                FontFace.ofAsset("fonts/lato_black.ttf"));
        addFamily("barlow",
                com.renvaren.dmdplayground.R.string.font_name_barlow,
                FontFace.ofAsset("fonts/barlow_regular.ttf"),
                FontFace.ofAsset("fonts/barlow_bold.ttf"));
        addFamily("barlow_black",
                com.renvaren.dmdplayground.R.string.font_name_barlow_black,
                FontFace.ofAsset("fonts/barlow_bold.ttf"),
                FontFace.ofAsset("fonts/barlow_black.ttf"));
        addFamily("b612",
                com.renvaren.dmdplayground.R.string.font_name_b612,
                FontFace.ofAsset("fonts/b612_regular.ttf"),
                FontFace.ofAsset("fonts/b612_bold.ttf"));
        addFamily("teko",
                com.renvaren.dmdplayground.R.string.font_name_teko,
                FontFace.ofVariable("fonts/teko.ttf", 400, 0),
                FontFace.ofVariable("fonts/teko.ttf", 700, 0));
        addFamily("teko_semibold",
                com.renvaren.dmdplayground.R.string.font_name_teko_semibold,
                FontFace.ofVariable("fonts/teko.ttf", 600, 0),
                FontFace.ofVariable("fonts/teko.ttf", 700, 0));
    }

    public static void addFamily(String key, int labelRes, FontFace regular, FontFace bold) {
        addScaledFamily(key, labelRes, regular, bold, 1f);
    }

    public static void addScaledFamily(String key, int labelRes, FontFace regular, FontFace bold, float scale) {
        // Reusing a key replaces the family, but LinkedHashMap keeps the key's original position
        // in the order.
        families.put(key, new FontFamily(labelRes, regular, bold, scale));
    }

    public static FontFace getRegularFace(String key) {
        return getFamily(key).regular;
    }

    public static FontFace getBoldFace(String key) {
        return getFamily(key).bold;
    }

    public static float getScale() {
        // Reads the static selectedFont rather than taking a key, so it follows the last
        // setSelectedFont or loadSelectedFont.
        return getFamily(selectedFont).scale;
    }

    /**
     * A null or unregistered key, such as "gone", returns the "default" family instead of null.
     */
    public static FontFamily getFamily(String key) {
        FontFamily family = families.get(key);
        if (family != null) return family;
        return families.get("default");
    }

    /**
     * Initialised after the static block, so it snapshots the keys registered there. Families
     * added later through addFamily do not appear in this array.
     */
    public static final String[] familyNames = families.keySet().toArray(new String[0]);

    /**
     * setSelectedFont changes only this field, so it can differ from appliedFont until
     * loadSelectedFont runs again.
     */
    public static String selectedFont = "default";
    public static String appliedFont = "default";

    public static boolean hasPendingChange(Context context) {
        // Compares the freshly resolved stored value, not selectedFont, with the family resolved
        // at the last load.
        return !getResolvedFamily(context).equals(appliedFont);
    }

    public static String getSelectedFont() {
        return selectedFont;
    }

    public static void loadSelectedFont(Context context) {
        // Migration runs first so that a legacy flat value is already in the profile key when the
        // family is resolved.
        migrateToProfile(context);
        selectedFont = getResolvedFamily(context);
        appliedFont = selectedFont;
    }

    public static int getFamilyLabelRes(String key) {
        return getFamily(key).labelRes;
    }

    /** Persists the font on the active profile. */
    public static void setSelectedFont(Context context, String key) {
        // Null or unregistered keys are stored as "default", so the profile key never holds an
        // unknown name written here.
        if (!isKnownFamily(key)) {
            key = "default";
        }
        selectedFont = key;
        // commit writes synchronously, so a getResolvedFamily call right after this sees the new
        // value.
        getDisplayPrefs(context).edit().putString(getProfileKey(context), key).commit();
    }

    public static boolean isKnownFamily(String key) {
        return key != null && families.containsKey(key);
    }

    public static String getStoredFamily(Context context) {
        // Passing null as the active value means only the flat value counts; a missing or unknown
        // value gives "default".
        return firstKnownFamily(null, getFontPrefs(context).getString(KEY_FAMILY, null));
    }

    /** Profile-scoped preference key for the font family. */
    public static String getProfileKey(Context context) {
        return ProfileManager.getInstance(context).scopedActiveKey(KEY_FAMILY);
    }

    /**
     * The active profile's value wins; the flat font_prefs value is the fallback.
     */
    public static String getResolvedFamily(Context context) {
        // Profile "lato" with flat "roboto" gives "lato". With no profile value, flat "roboto"
        // gives "roboto". Profile "gone" with no flat value gives "default".
        return firstKnownFamily(getDisplayPrefs(context).getString(getProfileKey(context), null),
                getFontPrefs(context).getString(KEY_FAMILY, null));
    }

    /**
     * Each candidate must be non-null and registered. Otherwise the next one is tried, ending at
     * "default".
     */
    public static String firstKnownFamily(String active, String stored) {
        if (isKnownFamily(active)) return active;
        if (isKnownFamily(stored)) return stored;
        return "default";
    }

    public static boolean shouldSeedProfile(boolean alreadySeeded, String storedFamily, boolean hasKey) {
        // Seeds only when not yet seeded, the flat family is not "default" and the profile has no
        // key. For example (false, "lato", false) gives true and (false, "lato", true) gives
        // false.
        return !alreadySeeded && !"default".equals(storedFamily) && !hasKey;
    }

    /**
     * One-time copy of the device-global family pref into the active profile's key,
     * unless it is the default or the profile already has a value. Marked seeded on every pass.
     */
    public static void migrateToProfile(Context context) {
        SharedPreferences fontPrefs = getFontPrefs(context);
        // Already-seeded stores skip all profile work, so this runs its copy at most once per
        // install's font_prefs.
        if (fontPrefs.getBoolean(SEEDED, false)) return;

        String key = getProfileKey(context);

        SharedPreferences displayPrefs = getDisplayPrefs(context);
        String storedFamily = getStoredFamily(context);
        // alreadySeeded is passed as false because the flag was checked just above.
        if (shouldSeedProfile(false, storedFamily, displayPrefs.contains(key))) {
            // apply writes asynchronously; the in-memory value is what loadSelectedFont reads
            // right after.
            displayPrefs.edit().putString(key, storedFamily).apply();
        }
        // Set even when nothing was copied, so a later change to the flat value is never migrated.
        fontPrefs.edit().putBoolean(SEEDED, true).apply();
    }

    public static SharedPreferences getFontPrefs(Context context) {
        // The application context is used so the same store is reached whatever Context the caller
        // holds.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDisplayPrefs(Context context) {
        // Separate store holding the profile-scoped family keys, distinct from font_prefs.
        return context.getApplicationContext()
                .getSharedPreferences("display_utils_prefs", Context.MODE_PRIVATE);
    }
}
