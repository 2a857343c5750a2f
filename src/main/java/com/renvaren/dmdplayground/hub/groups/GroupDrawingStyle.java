package com.renvaren.dmdplayground.hub.groups;

import androidx.annotation.ColorInt;

import java.util.Locale;

/**
 * Shared colour parsing, palette and icon presets for group drawings.
 */
public final class GroupDrawingStyle {

    private GroupDrawingStyle() {}

    /** Fallback when a colour is missing or malformed. Same value as {@link #DEFAULT_COLOR} (#667eea). */
    public static final int FALLBACK_ARGB = 0xFF667EEA;

    /**
     * Parse "#RGB" / "#RRGGBB" / "#AARRGGBB" into an opaque-or-as-given ARGB int. Never throws -
     * anything else yields {@link #FALLBACK_ARGB}.
     */
    @ColorInt
    public static int parseColor(String css) {
        if (css == null) return FALLBACK_ARGB;
        String c = css.trim();
        // Only one leading '#' is stripped, and surrounding spaces are trimmed. Any length other
        // than 3, 6 or 8 falls through to the fallback.
        if (c.startsWith("#")) c = c.substring(1);
        try {
            if (c.length() == 3) {
                int r = Integer.parseInt(c.substring(0, 1), 16);
                int g = Integer.parseInt(c.substring(1, 2), 16);
                int b = Integer.parseInt(c.substring(2, 3), 16);
                // Multiplying by 17 doubles each short digit: 0xF becomes 0xFF and 0x8 becomes
                // 0x88, so "#f80" gives 0xFFFF8800.
                return (0xFF << 24) | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
            if (c.length() == 6) {
                // The value is parsed as a long so that ORing in the forced opaque alpha cannot
                // overflow an int before the cast.
                return (int) (0xFF000000L | Long.parseLong(c, 16));
            }
            if (c.length() == 8) {
                // Eight digits can exceed Integer.MAX_VALUE. The long parse and cast keep the low
                // 32 bits, including the given alpha.
                return (int) Long.parseLong(c, 16);
            }
        } catch (NumberFormatException ignored) {
            // fall through to the fallback
        }
        return FALLBACK_ARGB;
    }

    /** True when the string is a colour the server understands: {@code #} followed by six hex digits. */
    public static boolean isServerColor(String css) {
        // This is stricter than parseColor: it accepts no three- or eight-digit forms and no
        // surrounding spaces.
        return css != null && css.matches("#[0-9a-fA-F]{6}");
    }

    // ── Preset palette ────────────────────────────────────────────────────────

    /** The preset colour set. */
    public static final String[] PALETTE = {
            "#667eea", "#ef4444", "#f59e0b", "#10b981",
            "#3b82f6", "#8b5cf6", "#ec4899", "#000000",
    };

    /** The default drawing colour. */
    public static final String DEFAULT_COLOR = "#667eea";

    /**
     * The preset to select for a server colour, or null when it matches nothing we offer - the
     * caller must still display (and round-trip) the original string in that case.
     */
    public static String presetFor(String css) {
        if (css == null) return null;
        for (String preset : PALETTE) {
            // The palette's own spelling is returned, so "#EF4444 " maps to "#ef4444".
            if (preset.equalsIgnoreCase(css.trim())) return preset;
        }
        return null;
    }

    // ── Icon presets ──────────────────────────────────────────────────────────

    /** The default icon name. */
    public static final String DEFAULT_ICON = "Flag Start";

    /** The icon names offered in the picker. */
    public static final String[] ICONS = {
            "Flag Start", "Flag Red", "Flag Green", "Flag Blue",
            "Fuel", "Restaurant", "Coffee", "Lodging", "Camping", "RV Camping",
            "Scenic", "Summit", "Park", "Picnic",
            "Information", "Parking", "Water", "Repair", "Hospital", "Pharmacy",
            "Danger", "Restricted", "Crossing", "Barrier",
            "ATV", "Airport", "Amusement", "Anchor", "Bank", "Cave", "Cemetery", "Church",
            "Dam", "Ferry", "Fishing", "Military", "Museum", "Phone", "Police", "Residential",
            "Restrooms", "Shopping", "Swimming",
            "Other",
    };

    /**
     * Map a server icon name to the one we should select in our spinner, or null when it is not
     * something we offer. Case- and spacing-insensitive.
     */
    public static String pickerIconFor(String name) {
        if (name == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device language. Runs of whitespace
        // collapse, so "  flag   START " matches "Flag Start".
        String key = name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        for (String icon : ICONS) {
            if (icon.toLowerCase(Locale.ROOT).equals(key)) return icon;
        }
        return null;
    }
}
