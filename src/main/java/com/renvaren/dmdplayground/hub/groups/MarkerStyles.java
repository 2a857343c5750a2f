package com.renvaren.dmdplayground.hub.groups;

import java.util.Locale;

/**
 * Icon and colour choices for markers.
 */
public abstract class MarkerStyles {

    /** Predefined marker colours. */
    public static final String[] colors = {
            "#667eea", "#ef4444", "#f59e0b", "#10b981",
            "#3b82f6", "#8b5cf6", "#ec4899", "#000000"
    };

    /** Default marker colour. */
    public static final String defaultColor = colors[0];

    /** Predefined marker icons. */
    public static final String[] iconNames = {
            "Flag Start", "Flag Red", "Flag Green", "Flag Blue",
            "Fuel", "Restaurant", "Coffee", "Lodging", "Camping",
            "RV Camping", "Scenic", "Summit", "Mountain Pass",
            "Park", "Picnic", "Information", "Parking", "Water",
            "Repair", "Hospital", "Pharmacy", "Danger",
            "Restricted", "Crossing", "Barrier", "ATV", "Airport",
            "Amusement", "Anchor", "Bank", "Cave", "Cemetery",
            "Church", "Dam", "Ferry", "Fishing", "Military",
            "Museum", "Phone", "Police", "Residential", "Restrooms",
            "Shopping", "Swimming", "Other"
    };

    /** {@code true} when {@code s} is a full {@code #rrggbb} colour. */
    public static boolean isHexColor(String s) {
        // Accepts only the six-digit form, while parseColor also takes #rgb and #aarrggbb.
        return s != null && s.matches("#[0-9a-fA-F]{6}");
    }

    /**
     * Parse a hex colour ({@code #rgb}, {@code #rrggbb} or {@code #aarrggbb})
     * to an {@code 0xAARRGGBB} int, falling back to the opaque default colour.
     */
    public static int parseColor(String hex) {
        // 0xFF667EEA is colors[0] at full opacity.
        if (hex == null) return 0xFF667EEA;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            // Lengths other than 3, 6 or 8 and non-hex digits all end at the default.
            if (s.length() == 3) {
                int r = Integer.parseInt(s.substring(0, 1), 16);
                int gg = Integer.parseInt(s.substring(1, 2), 16);
                int b = Integer.parseInt(s.substring(2, 3), 16);
                // Each nibble is multiplied by 17 to fill a byte: "#f80" gives 0xFFFF8800.
                return 0xFF000000 | (r * 17 << 16) | (gg * 17 << 8) | (b * 17);
            } else if (s.length() == 6) {
                return 0xFF000000 | Integer.parseInt(s, 16);
            } else if (s.length() == 8) {
                // Full ARGB hex (e.g. "#800000ff") — keep the stored alpha.
                return (int) Long.parseLong(s, 16);
            }
        } catch (NumberFormatException ignored) {}
        return 0xFF667EEA;
    }

    /**
     * Match a stored marker label to a known preset icon (case/whitespace
     * insensitive). Returns {@code null} when the label does not map to a
     * predefined icon.
     */
    public static String findIconName(String label) {
        if (label == null) return null;
        // Runs of whitespace are collapsed: "  flag   red " matches "Flag Red", and the preset's
        // own spelling is returned.
        String probe = label.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        for (String name : iconNames) {
            if (name.toLowerCase(Locale.ROOT).equals(probe)) return name;
        }
        return null;
    }
}
