package com.renvaren.dmdplayground.map.community;

/**
 * Turns a way's community tags into a packed style index for the render theme
 * (value in bits 0..3, surface in bits 4..5, base in bits 8..10), or -1 when the
 * filter hides the way.
 *
 * Every filter choice that changes WHICH ways show is applied here:
 * - minRating: ways with fewer riders are hidden
 * - surface filter: ways not on the chosen surface are hidden
 * - offroadOnly: only off-map ways stay
 * - vehicle + hideUnrated: ways the selected vehicle rated 'N' are hidden
 * - maxDifficulty: ways above the ceiling are hidden
 * - showUnrated off: ways without any rating for the scope are hidden
 */
public abstract class WayStyleUtil {

    public interface TagLookup {
        String lookup(String key);
    }

    /**
     * Missing or unparsable numbers count as 0, except "do", which counts as -1. veh holds one
     * rating letter per vehicle slot, and dif holds one difficulty digit per slot.
     */
    public static int styleFor(TagLookup s, CommunityFilter f) {
        int riders = parseIntOr(s.lookup("riders"), 0);
        boolean unpaved = parseIntOr(s.lookup("unpaved"), 0) == 1;
        boolean offroad = parseIntOr(s.lookup("offmap"), 0) == 1;
        String veh = s.lookup("veh");
        String dif = s.lookup("dif");
        // With vehicle -1, or a string too short for the slot, these are '-', which means unrated.
        char vehLetter = charAt(veh, f.vehicle);
        char vehDiff = charAt(dif, f.vehicle);
        // A missing overall difficulty is -1, so it never exceeds the ceiling.
        int genericDiff = parseIntOr(s.lookup("do"), -1);

        // minRating 3 is the lowest setting and filters nothing
        if (f.minRating > 3 && riders < f.minRating) return -1;

        // surface filter
        if ("unpaved".equals(f.surface) && !unpaved) return -1;
        if ("paved".equals(f.surface) && unpaved) return -1;
        // off-map ways only
        if (f.offroadOnly && !offroad) return -1;

        // Applies only when a specific vehicle is selected.
        if (f.vehicle >= 0 && f.hideUnrated && vehLetter == 'N') return -1;

        // difficulty ceiling: the selected vehicle's own difficulty, else the overall one
        if (f.maxDifficulty < 3) {
            if (f.vehicle >= 0) {
                // An unrated slot ('-') passes the ceiling. Any non-digit character counts as 0
                // and also passes.
                if (vehDiff != '-' && digitValue(vehDiff) > f.maxDifficulty) return -1;
            } else if (genericDiff > f.maxDifficulty) {
                return -1;
            }
        }

        // With a vehicle selected, a way counts as ridden if it has either a letter or a digit in
        // that slot. With any vehicle, nv or nd must be positive.
        boolean ridden = f.vehicle >= 0
                ? vehLetter != '-' || vehDiff != '-'
                : parseIntOr(s.lookup("nv"), 0) > 0 || parseIntOr(s.lookup("nd"), 0) > 0;
        if (!f.showUnrated && !ridden) return -1;

        int value = 3; // colour band, 3 when nothing matched
        boolean rated;
        if ("dif".equals(f.mode)) {
            if (f.vehicle >= 0) {
                switch (vehDiff) {
                    // Difficulties 0 and 1 share band 0.
                    case '0':
                    case '1': value = 0; break;
                    case '2': value = 1; break;
                    case '3': value = 2; break;
                    default: break;
                }
                rated = vehDiff != '-';
            } else {
                switch (genericDiff) {
                    // Difficulties 0 and 1 share band 0.
                    case 0:
                    case 1: value = 0; break;
                    case 2: value = 1; break;
                    case 3: value = 2; break;
                    default: break;
                }
                rated = genericDiff >= 0;
            }
        } else if ("fit".equals(f.mode)) {
            if (f.vehicle >= 0) {
                value = vehLetter == 'G' ? 0
                        : vehLetter == 'P' ? 1
                        : vehLetter == 'N' ? 2 : 3;
                rated = vehLetter != '-';
            } else {
                // A null veh is treated as all six slots unrated.
                if (veh == null) veh = "------";
                // the highest slot pair holding a G or P decides
                value = containsGOrP(veh, 4, 5) ? 0 : containsGOrP(veh, 2, 3) ? 1
                        : containsGOrP(veh, 0, 1) ? 2 : 3;
                // Only exactly six dashes count as unrated. A string of any other length counts as
                // rated.
                rated = !"------".equals(veh);
            }
        } else if ("surface".equals(f.mode)) {
            value = unpaved || offroad ? 1 : 0;
            rated = true;
        } else {
            // Maps to bands 0..5, one per riders-mode palette entry. For example, 5 riders gives 3
            // and 12 riders gives 5.
            value = riders <= 2 ? 0 : riders == 3 ? 1 : riders == 4 ? 2 : riders <= 6 ? 3
                    : riders <= 9 ? 4 : 5;
            rated = true;
        }

        // offroad wins over unpaved
        int sub = offroad ? 2 : unpaved ? 1 : 0; // offroad, unpaved, paved
        // rider volume: 0 below 9 riders, 1 below 18, else 2
        int vol = riders >= 18 ? 2 : riders >= 9 ? 1 : 0;
        // unrated ways use the bases 3..5
        return pack(value, sub, rated ? vol : vol + 3);
    }

    public static char charAt(String s, int i) {
        return s == null || i < 0 || i >= s.length() ? '-' : s.charAt(i);
    }

    public static int digitValue(char c) {
        return c >= '0' && c <= '9' ? c - '0' : 0;
    }

    public static boolean containsGOrP(String veh, int from, int to) {
        // Stops at the string's end, so a short veh string simply finds nothing.
        for (int i = from; i <= to && i < veh.length(); i++) {
            char c = veh.charAt(i);
            if (c == 'G' || c == 'P') return true;
        }
        return false;
    }

    public static int parseIntOr(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                // Decimal text is truncated, for example "3.7" becomes 3 and "-2.5" becomes -2.
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    public static int pack(int value, int surface, int base) {
        // Shifts bind tighter than |. Example: value 2, surface 1, base 4 gives 2 | 16 | 1024 =
        // 1042. The value must stay within 0..15, the surface within 0..3 and the base within
        // 0..7, or the fields overlap.
        return value | surface << 4 | base << 8;
    }

    public static int unpackValue(int style) {
        return style & 0xf;
    }

    public static int unpackSurface(int style) {
        // Reads as (style >> 4) & 3, because shifts bind tighter than &.
        return style >> 4 & 3;
    }

    public static int unpackBase(int style) {
        return style >> 8 & 7;
    }
}
