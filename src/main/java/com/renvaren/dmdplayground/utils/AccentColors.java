package com.renvaren.dmdplayground.utils;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;

/**
 * The accent colours the user can pick (setting "accent_color" in display_utils_prefs); the
 * chosen one is what {@link AppTheme#accent()} returns.
 */
public final class AccentColors {

    private AccentColors() {}

    /** One choice: its stored id, its label and its ARGB colour. */
    public static final class Accent {
        public final String id;
        public final int labelRes;
        public final int color;

        Accent(String id, int labelRes, int color) {
            this.id = id;
            this.labelRes = labelRes;
            this.color = color;
        }
    }

    public static final Accent[] ACCENTS = {
            new Accent("blue", ResourceIds2.d, 0xFF00B4FF),
            new Accent("green", ResourceIds2.c, 0xFF22C55E),
            new Accent("orange", ResourceIds2.f, 0xFFF97316),
            new Accent("red", ResourceIds2.b, 0xFFEF4444),
            new Accent("purple", ResourceIds2.h, 0xFFA855F7),
            new Accent("yellow", ResourceIds2.j, 0xFFEAB308),
            new Accent("pink", ResourceIds2.g, 0xFFEC4899),
            new Accent("teal", ResourceIds2.k, 0xFF14B8A6),
    };

    public static final Accent DEFAULT_ACCENT = ACCENTS[0];

    public static volatile Accent current = DEFAULT_ACCENT;

    /** The accent with this id; an unknown or null id gives the default. */
    public static Accent find(String id) {
        for (Accent a : ACCENTS) {
            if (a.id.equals(id)) return a;
        }
        return DEFAULT_ACCENT;
    }

    /** Reads the stored choice; called at start and after the setting changes. */
    public static void load(Context context) {
        current = find(context.getSharedPreferences("display_utils_prefs", Context.MODE_PRIVATE)
                .getString("accent_color", DEFAULT_ACCENT.id));
    }
}
