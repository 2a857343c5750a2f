/*
 * Keeps the table of selectable text font families and the user's current choice. The static block
 * registers each family under its string key, with a picker label, a regular and a bold Spec, and
 * a text scale. ALL_FAMILIES is then taken from the registry in registration order. init loads the
 * stored key from SharedPreferences into a static field, and setFamily updates both that field and
 * storage. Lookups fall back to the default entry for any unknown or null key, so callers always
 * get a usable Spec, label and scale.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the selectable text font families and the persisted user choice. Each family is a regular and a bold
 * {@link Spec}: a static asset file, a variable asset pinned at fixed coordinates, or the system font.
 */
public class FontPrefs {
    /**
     * Name of the preferences file and the key under which the chosen family key is stored; read()
     * reads it and setFamily writes it.
     */
    private static final String PREFS_NAME = "font_prefs";
    private static final String KEY_FAMILY = "font_family";

    /**
     * These strings are both the registry keys and the values saved in preferences. Renaming one
     * orphans saved choices, which read() then turns into the default family.
     */
    public static final String FAMILY_DEFAULT = "default";
    public static final String FAMILY_JOHNS_COMBO = "johns_combo";
    public static final String FAMILY_MICROGRAMMA = "microgramma";
    public static final String FAMILY_SYSTEM = "system";
    public static final String FAMILY_ROBOTO = "roboto";
    public static final String FAMILY_ROBOTO_FLEX = "roboto_flex";
    public static final String FAMILY_NOTO_SANS = "noto_sans";
    public static final String FAMILY_INTER = "inter";
    public static final String FAMILY_SOURCE_SANS_3 = "source_sans_3";
    public static final String FAMILY_MONTSERRAT = "montserrat";
    public static final String FAMILY_CABIN = "cabin";
    public static final String FAMILY_LATO = "lato";
    public static final String FAMILY_BARLOW = "barlow";
    public static final String FAMILY_B612 = "b612";
    public static final String FAMILY_TEKO = "teko";

    // The variable Roboto Flex asset shared by the roboto_flex families.
    public static final String ROBOTO_FLEX_ASSET = "fonts/robotoflex.ttf";

    private static final String DEFAULT_REGULAR = "fonts/apotek_comp.otf";
    private static final String DEFAULT_BOLD = "fonts/microgrammanormal_bold.otf";

    /**
     * Alias for FAMILY_DEFAULT, so the default entry and the fallback in entry() both resolve to
     * the key "default".
     */
    public static final String DEFAULT_FAMILY = FAMILY_DEFAULT;

    // A family = its picker label, a REGULAR face, a BOLD face and an app-wide text scale -- one row, so a family
    // cannot be half-registered.
    private static final class Entry {
        /**
         * String resource id shown for this family in the settings picker.
         */
        final int labelRes;
        final Spec regular, bold;
        /**
         * Multiplier for app-wide text size. It is 1f for every family except johns_combo, which
         * uses 1.07f.
         */
        final float textScale;
        Entry(int labelRes, Spec regular, Spec bold, float textScale) {
            this.labelRes = labelRes; this.regular = regular; this.bold = bold;
            this.textScale = textScale;
        }
    }
    /**
     * A LinkedHashMap keeps insertion order, which ALL_FAMILIES relies on. It is declared above
     * the static block so that it already exists when reg() runs.
     */
    private static final Map<String, Entry> REGISTRY = new LinkedHashMap<>();
    /** settings picker order = registration order. */
    public static final String[] ALL_FAMILIES;

    static {
        // reg(family, label, regular, bold[, textScale])
        reg(DEFAULT_FAMILY, R.string.font_default,
                Spec.stat("fonts/inter_regular.ttf"),
                Spec.stat("fonts/microgrammanormal_bold.otf"));
        // The only registration with an explicit scale; every other family goes through the
        // four-argument reg(), which passes 1f.
        reg(FAMILY_JOHNS_COMBO, R.string.font_johns_combo,
                Spec.stat("fonts/saira_semicondensed_regular.ttf"),
                Spec.stat("fonts/barlow_condensed_bold.ttf"),
                1.07f);
        // Uses the same regular and bold files as DEFAULT_REGULAR and DEFAULT_BOLD above; the
        // "default" family itself uses inter_regular for its regular face.
        reg(FAMILY_MICROGRAMMA, R.string.font_microgramma,
                Spec.stat("fonts/apotek_comp.otf"), Spec.stat("fonts/microgrammanormal_bold.otf"));
        // Both faces are system Specs with a null asset, so isSystem() is true for regular and
        // bold alike.
        reg(FAMILY_SYSTEM, R.string.font_system,
                Spec.system(), Spec.system());
        reg(FAMILY_ROBOTO, R.string.font_roboto,
                Spec.stat("fonts/roboto_regular.ttf"), Spec.stat("fonts/roboto_bold.ttf"));
        // Suffixed keys such as "roboto_black" have no constant. The regular face is the base
        // family's bold file and the bold face is its black file, so the whole family is one step
        // heavier. Code that refers to these keys must build the same string.
        reg(FAMILY_ROBOTO + "_black", R.string.font_roboto_black,
                Spec.stat("fonts/roboto_bold.ttf"), Spec.stat("fonts/roboto_black.ttf"));
        reg(FAMILY_ROBOTO_FLEX, R.string.font_roboto_flex,
                Spec.var(ROBOTO_FLEX_ASSET, 400, 0), Spec.var(ROBOTO_FLEX_ASSET, 700, 0));
        // Heavy cut of the same variable file.
        reg(FAMILY_ROBOTO_FLEX + "_black", R.string.font_roboto_flex_black,
                Spec.var(ROBOTO_FLEX_ASSET, 700, 0), Spec.var(ROBOTO_FLEX_ASSET, 900, 0));
        // Extended cut of the same file: wght 450/700 at wdth 140.
        reg(FAMILY_ROBOTO_FLEX + "_extended", R.string.font_roboto_flex_extended,
                Spec.var(ROBOTO_FLEX_ASSET, 450, 140), Spec.var(ROBOTO_FLEX_ASSET, 700, 140));
        // Each "_black" variant below repeats the pattern used for roboto: bold file as regular,
        // black file as bold.
        reg(FAMILY_NOTO_SANS, R.string.font_noto_sans,
                Spec.stat("fonts/notosans_regular.ttf"), Spec.stat("fonts/notosans_bold.ttf"));
        reg(FAMILY_NOTO_SANS + "_black", R.string.font_noto_sans_black,
                Spec.stat("fonts/notosans_bold.ttf"), Spec.stat("fonts/notosans_black.ttf"));
        reg(FAMILY_INTER, R.string.font_inter,
                Spec.stat("fonts/inter_regular.ttf"), Spec.stat("fonts/inter_bold.ttf"));
        reg(FAMILY_INTER + "_black", R.string.font_inter_black,
                Spec.stat("fonts/inter_bold.ttf"), Spec.stat("fonts/inter_black.ttf"));
        reg(FAMILY_SOURCE_SANS_3, R.string.font_source_sans_3,
                Spec.stat("fonts/sourcesans3_regular.ttf"), Spec.stat("fonts/sourcesans3_bold.ttf"));
        reg(FAMILY_SOURCE_SANS_3 + "_black", R.string.font_source_sans_3_black,
                Spec.stat("fonts/sourcesans3_bold.ttf"), Spec.stat("fonts/sourcesans3_black.ttf"));
        reg(FAMILY_MONTSERRAT, R.string.font_montserrat,
                Spec.stat("fonts/montserrat_regular.ttf"), Spec.stat("fonts/montserrat_bold.ttf"));
        reg(FAMILY_MONTSERRAT + "_black", R.string.font_montserrat_black,
                Spec.stat("fonts/montserrat_bold.ttf"), Spec.stat("fonts/montserrat_black.ttf"));
        reg(FAMILY_CABIN, R.string.font_cabin,
                Spec.stat("fonts/cabin_regular.ttf"), Spec.stat("fonts/cabin_bold.ttf"));
        reg(FAMILY_LATO, R.string.font_lato,
                Spec.stat("fonts/lato_regular.ttf"), Spec.stat("fonts/lato_bold.ttf"));
        reg(FAMILY_LATO + "_black", R.string.font_lato_black,
                Spec.stat("fonts/lato_bold.ttf"), Spec.stat("fonts/lato_black.ttf"));
        reg(FAMILY_BARLOW, R.string.font_barlow,
                Spec.stat("fonts/barlow_regular.ttf"), Spec.stat("fonts/barlow_bold.ttf"));
        reg(FAMILY_BARLOW + "_black", R.string.font_barlow_black,
                Spec.stat("fonts/barlow_bold.ttf"), Spec.stat("fonts/barlow_black.ttf"));
        reg(FAMILY_B612, R.string.font_b612,
                Spec.stat("fonts/b612_regular.ttf"), Spec.stat("fonts/b612_bold.ttf"));
        // Teko is a variable file pinned at weights 400 and 700, both with wdth 0, as every
        // variable entry here except the extended Roboto Flex family.
        reg(FAMILY_TEKO, R.string.font_teko,
                Spec.var("fonts/teko.ttf", 400, 0), Spec.var("fonts/teko.ttf", 700, 0));
        // Semibold has its own registry key next to the 400..700 Teko entry above.
        reg(FAMILY_TEKO + "_semibold", R.string.font_teko_semibold,
                Spec.var("fonts/teko.ttf", 600, 0), Spec.var("fonts/teko.ttf", 700, 0));
        // Snapshot taken after every reg() call. A reg() placed after this line would still
        // resolve through entry() but would not appear in the picker.
        ALL_FAMILIES = REGISTRY.keySet().toArray(new String[0]);
    }

    /**
     * Registers a family with a text scale of 1f.
     */
    private static void reg(String family, int labelRes, Spec regular, Spec bold) {
        reg(family, labelRes, regular, bold, 1f);
    }
    /**
     * A repeated key replaces the earlier Entry but keeps its first position in the map's order.
     */
    private static void reg(String family, int labelRes, Spec regular, Spec bold, float textScale) {
        REGISTRY.put(family, new Entry(labelRes, regular, bold, textScale));
    }

    /**
     * Process-wide cache of the active family. It stays "default" until init() runs, so
     * textScale() uses the default entry before that.
     */
    private static String currentFamily = FAMILY_DEFAULT;

    /**
     * Must be called before getCurrentFamily() or textScale() can reflect the saved choice.
     */
    public static void init(Context context) {
        currentFamily = read(context);
    }

    public static String getCurrentFamily() {
        return currentFamily;
    }

    /**
     * An unknown or null key is replaced by the default before it reaches the cache or storage.
     * commit() writes on the calling thread, and its boolean result is ignored.
     */
    public static void setFamily(Context context, String family) {
        if (!isKnown(family)) family = FAMILY_DEFAULT;
        currentFamily = family;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_FAMILY, family).commit();
    }

    private static String read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value may name a family that is no longer registered. isKnown filters it, for
        // example a saved "foo" yields "default".
        String family = prefs.getString(KEY_FAMILY, FAMILY_DEFAULT);
        return isKnown(family) ? family : FAMILY_DEFAULT;
    }

    public static boolean isKnown(String family) {
        // A null key returns false without a map lookup.
        return family != null && REGISTRY.containsKey(family);
    }

    /** unknown/null family -> the default entry. */
    private static Entry entry(String family) {
        // get returns null for an unregistered key and for null, and both cases resolve to the
        // default entry.
        Entry entry = REGISTRY.get(family);
        return entry != null ? entry : REGISTRY.get(FAMILY_DEFAULT);
    }

    /**
     * Package-private accessor for the regular face Spec, which is used together with boldSpec.
     */
    static Spec regularSpec(String family) {
        return entry(family).regular;
    }

    static Spec boldSpec(String family) {
        return entry(family).bold;
    }

    /** the active family's app-wide text scale. */
    public static float textScale() {
        // Reads the cached currentFamily and not preferences, so the value changes only after
        // init() or setFamily().
        return entry(currentFamily).textScale;
    }

    /** the family's picker label; unknown family degrades to the default label. */
    public static int labelRes(String family) {
        // For example, labelRes("missing") returns R.string.font_default.
        return entry(family).labelRes;
    }

    /** a font reference: asset font -> static single-weight file OR variable font pinned at one (wght, wdth). */
    static final class Spec {
        /**
         * Only Spec.system() sets this to null.
         */
        final String asset;   // null -> system font
        /**
         * Spec.stat() and Spec.system() pass 0 here, so isVariable() is false for them. Spec.var()
         * entries use 400–900.
         */
        final int wght;       // variable weight coordinate; 0 -> static font
        /**
         * Variable width coordinate. It is 140 only for the roboto_flex_extended faces; every
         * other var() call passes 0.
         */
        final int wdth;

        private Spec(String asset, int wght, int wdth) {
            this.asset = asset; this.wght = wght; this.wdth = wdth;
        }
        static Spec system() { return new Spec(null, 0, 0); }
        static Spec stat(String asset) { return new Spec(asset, 0, 0); }
        static Spec var(String asset, int wght, int wdth) { return new Spec(asset, wght, wdth); }
        boolean isSystem() { return asset == null; }
        boolean isVariable() { return wght > 0; }
    }
}
