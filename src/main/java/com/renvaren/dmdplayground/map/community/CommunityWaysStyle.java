package com.renvaren.dmdplayground.map.community;

/**
 * Turns one way into a colour class, a way kind and a weight, or hides it.
 */
public final class CommunityWaysStyle
{
    /**
     * Rider colour classes cover 0–2 riders (a missing count reads as 0), then 3, 4, 5–6, 7–9, and
     * 10 and up.
     */
    public static final int RIDERS_2     = 0;
    public static final int RIDERS_3     = 1;
    public static final int RIDERS_4     = 2;
    public static final int RIDERS_5_6   = 3;
    public static final int RIDERS_7_9   = 4;
    public static final int RIDERS_10    = 5;
    public static final int RIDER_CLASSES = 6;

    /**
     * These are indices into the surface colour list: paved is blue, unpaved is brown.
     */
    public static final int SURFACE_PAVED   = 0;
    public static final int SURFACE_UNPAVED = 1;
    public static final int SURFACE_CLASSES = 2;

    /** Way kinds; {@link #KIND_MISSING} marks a way flagged as off the map. */
    public static final int KIND_PAVED = 0;
    public static final int KIND_UNPAVED = 1;
    public static final int KIND_MISSING = 2;
    public static final int KINDS = 3;

    /**
     * Fit classes with all vehicles share indices 0–3 with the rating classes below. The theme's
     * colour list decides what each index looks like.
     */
    public static final int FIT_CARS_VANS   = 0;
    public static final int FIT_ATV_SSV     = 1;
    public static final int FIT_MOTORCYCLES = 2;

    /** Fit class when all vehicles are shown and none of them rates the way as usable. */
    public static final int FIT_ANY_UNKNOWN = 3;

    /** Rating classes the fit colour can express. */
    public static final int FIT_GOOD     = 0;
    public static final int FIT_POSSIBLE = 1;
    public static final int FIT_NOT      = 2;
    public static final int FIT_UNKNOWN  = 3;
    public static final int RATING_CLASSES = 4;

    public static final int DIF_EASY    = 0;
    public static final int DIF_MEDIUM  = 1;
    public static final int DIF_HARD    = 2;
    public static final int DIF_UNKNOWN = 3;

    /** Weight classes; unrated ways use the rated weight plus {@link #WEIGHT_UNRATED}. */
    public static final int WEIGHTS = 6;
    /**
     * Rated weights are 0 to 2 and unrated weights 3 to 5, so WEIGHTS covers both sets.
     */
    public static final int WEIGHT_UNRATED = 3;

    /** Returned by {@link #classify} when a filter rejects the way. */
    public static final int HIDDEN = -1;

    /**
     * Read-only view of a way's tile properties.
     */
    public interface Props
    {
        /** @return the raw value for {@code k}, or {@code null} when the key is absent. */
        String get(String k);
    }

    private CommunityWaysStyle()
    {
    }

    /** How many colour classes a look uses for {@code o}. */
    public static int colourClasses(CommunityWaysOptions o)
    {
        // Must equal the length of CommunityWaysTheme.colours for the same options: 6 for riders,
        // 2 for surface, 4 otherwise.
        if (CommunityWaysOptions.MODE_RIDERS.equals(o.mode)) return RIDER_CLASSES;
        if (CommunityWaysOptions.MODE_SURFACE.equals(o.mode)) return SURFACE_CLASSES;
        return RATING_CLASSES;
    }

    /**
     * Classifies one way, or returns {@link #HIDDEN} when a filter rejects it.
     *
     * @param p  the way's properties
     * @param o  the active filters
     * @return packed value, see {@link #colourOf}, {@link #kindOf} and {@link #weightOf}
     */
    public static int classify(Props p, CommunityWaysOptions o)
    {
        // Missing or unreadable numbers default to 0. A way without values therefore has 0 riders
        // and is neither unpaved nor off the map.
        int    riders   = intOf(p.get("riders"), 0);
        boolean unpaved  = intOf(p.get("unpaved"), 0) == 1;
        boolean measured = intOf(p.get("offmap"), 0) == 1;

        // Per-vehicle letters; '-' when the key is absent or has no letter for the vehicle.
        String veh = p.get("veh");
        String dif = p.get("dif");
        // With all vehicles o.veh is -1, so both letters read as '-'.
        char   vehLetter = charAt(veh, o.veh);
        char   difLetter = charAt(dif, o.veh);
        // This is -1 when absent, which never exceeds a difficulty ceiling.
        int    difWhole  = intOf(p.get("do"), -1);

        // Filters. These only hide ways; the colour scale never shifts.

        // The lowest minimum means no rider filter.
        if (o.minRiders > 3 && riders < o.minRiders) return HIDDEN;

        if (CommunityWaysOptions.SURF_UNPAVED.equals(o.surf) && !unpaved) return HIDDEN;
        if (CommunityWaysOptions.SURF_PAVED.equals(o.surf) && unpaved) return HIDDEN;

        // Only ways with offmap=1 pass.
        if (o.onlyMissing && !measured) return HIDDEN;

        // Suitability can only hide something when a vehicle was chosen.
        if (o.veh >= 0 && o.hideUnsuitable && vehLetter == 'N') return HIDDEN;

        // A chosen vehicle is judged by its difficulty letter, all vehicles by the whole rating.
        if (o.dmax < 3)
        {
            if (o.veh >= 0)
            {
                // '-' passes any ceiling, and so does a non-digit letter because digit() maps it
                // to 0. With dmax 1, a '2' is hidden.
                if (difLetter != '-' && digit(difLetter) > o.dmax) return HIDDEN;
            }
            else if (difWhole > o.dmax)
            {
                return HIDDEN;
            }
        }

        if (!o.showUnrated)
        {
            // With a vehicle, unrated means neither letter is present. With all vehicles, it means
            // both counts nv and nd are zero or absent.
            boolean unrated = o.veh >= 0
                ?
                vehLetter == '-' && difLetter == '-'
                :
                intOf(p.get("nv"), 0) <= 0 && intOf(p.get("nd"), 0) <= 0;
            if (unrated) return HIDDEN;
        }

        int colour;
        boolean rated;
        if (CommunityWaysOptions.MODE_DIFFICULTY.equals(o.mode))
        {
            // A chosen vehicle uses its own difficulty letter; otherwise the whole rating.
            if (o.veh >= 0)
            {
                // '0' and '1' are both easy. A letter other than '0'–'3' or '-' still counts as
                // rated, but gets DIF_UNKNOWN.
                switch (difLetter)
                {
                    case '0':
                    case '1':
                        colour = DIF_EASY;
                        break;

                    case '-':
                        colour = DIF_UNKNOWN;
                        break;

                    default:
                        colour = difLetter == '2' ? DIF_MEDIUM : difLetter == '3' ? DIF_HARD : DIF_UNKNOWN;
                        break;
                }

                rated = difLetter != '-';
            }
            else
            {
                // Whole ratings 0 and 1 are both easy, as with a vehicle's letter. Absent (-1) is
                // unknown and unrated.
                colour = difWhole == 0 || difWhole == 1 ? DIF_EASY : difWhole == 2 ? DIF_MEDIUM : difWhole == 3 ? DIF_HARD : DIF_UNKNOWN;
                rated  = difWhole >= 0;
            }
        }
        else if (CommunityWaysOptions.MODE_SUITABILITY.equals(o.mode))
        {
            // A chosen vehicle uses its own letter; with all vehicles the class is the largest
            // vehicle group that can use the way.
            if (o.veh >= 0)
            {
                colour = vehLetter == 'G' ? FIT_GOOD : vehLetter == 'P' ? FIT_POSSIBLE : vehLetter == 'N' ? FIT_NOT : FIT_UNKNOWN;
                rated  = vehLetter != '-';
            }
            else
            {
                // A missing string reads as six '-', the only value counted as unrated below. A
                // short string is checked only as far as it goes.
                String all = veh != null ? veh : "------";
                // Cars/vans are tested first, then ATV/SSV, then motorcycles. "NNGPNN" fails at
                // indices 4–5 but has G at 2, so it gives FIT_ATV_SSV. An all-'N' string is rated,
                // yet gets FIT_ANY_UNKNOWN.
                colour =
                    suits(all, CommunityWaysOptions.VEH_CAR, CommunityWaysOptions.VEH_VAN) ?
                                                  FIT_CARS_VANS :
                                                  suits(all, CommunityWaysOptions.VEH_ATV, CommunityWaysOptions.VEH_SSV) ?
                                                                                FIT_ATV_SSV :
                                                                                suits(all, CommunityWaysOptions.VEH_ENDURO, CommunityWaysOptions.VEH_ADVENTURE) ?
                                                                                                                       FIT_MOTORCYCLES :
                                                                                                                       FIT_ANY_UNKNOWN;

                rated = !"------".equals(all);
            }
        }
        else if (CommunityWaysOptions.MODE_SURFACE.equals(o.mode))
        {
            // Ways off the map count as unpaved here.
            colour   = unpaved || measured ? SURFACE_UNPAVED : SURFACE_PAVED;
            rated = true;
        }
        else
        {
            colour =
                riders <= 2 ?
                            RIDERS_2 :
                            riders == 3 ?
                                         RIDERS_3 :
                                         riders == 4 ?
                                                      RIDERS_4 :
                                                      riders <= 6 ? RIDERS_5_6 : riders <= 9 ? RIDERS_7_9 : RIDERS_10;
            rated = true;
        }

        // Heavier lines for more riders; unrated ways use the thinner weight set.
        int weight = 0;
        // The weight is 0 below 9 riders, 1 for 9–17 and 2 for 18 and up. An unrated way adds 3,
        // so 12 unrated riders give 4.
        if (riders >= 9)
        {
            weight = riders < 18 ? 1 : 2;
        }

        // Off-the-map takes precedence over unpaved for the kind.
        return pack(colour, measured ? KIND_MISSING : (unpaved ? KIND_UNPAVED : KIND_PAVED), rated ? weight : weight + WEIGHT_UNRATED);
    }

    /**
     * Whether any of the given vehicles rates the way as good or possible.
     *
     * @param veh per-vehicle letter string
     * @param from first vehicle index to look at
     * @param to last vehicle index to look at, inclusive
     */
    private static boolean suits(String veh, int from, int to)
    {
        // Indices past the end of the string count as not suitable.
        for (int i = from; i <= to && i < veh.length(); i++)
        {
            char c = veh.charAt(i);
            if (c == 'G' || c == 'P') return true;
        }
        return false;
    }

    private static char charAt(String s, int i)
    {
        return s == null || i < 0 || i >= s.length() ? '-' : s.charAt(i);
    }

    /**
     * "2.7" is truncated toward zero to 2, and "-0.5" gives 0. Empty or non-numeric text gives the
     * fallback.
     */
    static int intOf(String s, int fallback)
    {
        if (s == null || s.isEmpty()) return fallback;
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            // Values may also arrive as decimals.
            try
            {
                return (int) Double.parseDouble(s);
            }
            catch (NumberFormatException e2)
            {
                return fallback;
            }
        }
    }

    /**
     * These accessors only make sense for a value other than HIDDEN.
     */
    public static int colourOf(int packed)
    {
        return packed & 0xF;
    }

    public static int kindOf(int packed)
    {
        return (packed >> 4) & 0x3;
    }

    public static int weightOf(int packed)
    {
        return (packed >> 8) & 0x7;
    }

    private static int digit(char c)
    {
        return c >= '0' && c <= '9' ? c - '0' : 0;
    }

    /**
     * Colour must fit 4 bits, kind 2 and weight 3. pack(3, 1, 4) = 3 | 16 | 1024 = 1043, which
     * unpacks to 3, 1 and 4.
     */
    static int pack(int colour, int surfaceKind, int weight)
    {
        return colour | (surfaceKind << 4) | (weight << 8);
    }
}
