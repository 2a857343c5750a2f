package com.renvaren.dmdplayground.map.community;

import java.util.Locale;

/**
 * Generates the render theme that colours the community ways.
 *
 * <p>Each zoom band is drawn in three passes: a translucent glow, an outline behind paved and
 * unpaved ways, and the full-colour core. The rules select on the tags {@link #TAG_WHOLE},
 * {@link #TAG_KIND}, {@link #TAG_WEIGHT} and {@link #TAG_COLOUR}.</p>
 */
public final class CommunityWaysTheme
{
    /**
     * The theme's rules match these keys. Their values are class numbers written as VALUES
     * strings, so every class number must stay below 8.
     */
    static final String TAG_COLOUR = "cwc";
    static final String TAG_KIND = "cwk";
    static final String TAG_WEIGHT = "cww";
    static final String TAG_WHOLE = "cwf";

    static final float DOT_ON = 0.05f;
    static final float DOT_OFF = 1.55f;
    static final float UNPAVED_ON = 2.0f;
    static final float UNPAVED_OFF = 1.4f;

    /** Outline opacity, behind paved and unpaved cores. */
    private static final float OUTLINE_OPACITY = 0.95f;

    /** Extra outline width in pixels. */
    private static final float OUTLINE_PX = 3f;

    private static final int OUTLINE_DARK = 0x0B1020;
    private static final int OUTLINE_LIGHT = 0xFFFFFF;

    /** Glow: the class colour at this opacity, behind the core. */
    private static final float GLOW_OPACITY = 0.35f;

    /** Extra glow width in pixels. */
    private static final float GLOW_PX = 9f;

    /** Width factor for an unrated way. */
    private static final float UNRATED = 0.60f;

    /** Tag values, indexed by class number. */
    static final String[] VALUES = { "0", "1", "2", "3", "4", "5", "6", "7" };

    private static final int EASY   = 0x22C55E;
    private static final int MEDIUM = 0xF59E0B;
    private static final int HARD   = 0xEF4444;
    private static final int GREY   = 0x8B93A1;
    private static final int BLUE   = 0x3B82F6;
    private static final int BROWN  = 0xB45309;
    private static final int VIOLET = 0xA855F7;

    /** Rider counts at which the rider ramp has fixed colours. */
    private static final float[] RIDER_STOPS = { 2, 3, 5, 10 };

    /**
     * There is one colour per entry of RIDER_STOPS, in the same order.
     */
    private static final int[] RIDER_STOP_COLOURS = {
        0xFFB3D4,
        0xFF85BB,
        0xFF3D7F,
        0xEE1133,
    };

    /** Rider counts the rider classes take their colours at. */
    private static final float[] RIDER_CLASS_AT  = { 2, 3, 4, 5.5f, 8, 10 };

    /** Zoom bands, min and max inclusive. */
    private static final int[][] BANDS = { { 5, 9 }, { 10, 13 }, { 14, 22 } };

    /** Core width range in pixels per zoom band. */
    private static final float[][] CORE_PX = { { 2.8f, 4.5f }, { 4.5f, 7.0f }, { 6.4f, 10.0f } };

    /** Where each rated weight sits within the band's core width range. */
    private static final float[] WEIGHT_AT = { 0.07f, 0.37f, 0.78f };

    private CommunityWaysTheme()
    {
    }

    /**
     * Renders the whole theme.
     *
     * @param o     the user's filters
     * @param opacity line opacity, clamped to 0.1–1 and multiplied into every stroke
     * @param dark    use the dark outline colour instead of white
     * @return the theme XML
     */
    public static String xml(CommunityWaysOptions o, float opacity, boolean dark)
    {
        // An opacity of 0 becomes 0.1 and 2 becomes 1. The result multiplies every stroke alpha
        // below.
        float level = Math.max(0.10f, Math.min(1.0f, opacity));
        int[] colours = colours(o);
        StringBuilder x = new StringBuilder(65_536);

        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The background alpha is zero, so only the lines cover the map below.
        x.append("<rendertheme map-background=\"#00000000\" version=\"1\">\n");

        // --- GLOW -----------------------------------------------------------
        // Behind everything, one per weight and colour class, wider than its core.
        for (int band = 0; band < BANDS.length; band++)
        {
            bandOpen(x, band);
            open(x, TAG_WHOLE, "1");
            for (int w = 0; w < CommunityWaysStyle.WEIGHTS; w++)
            {
                open(x, TAG_WEIGHT, VALUES[w]);
                for (int c = 0; c < colours.length; c++)
                {
                    open(x, TAG_COLOUR, VALUES[c]);
                    // The glow is 9 px wider than the core. For band 1, weight 1: (5.425 + 9) / 2
                    // = 7.2125, written as "7.21".
                    line(x, rgba(colours[c], GLOW_OPACITY * level), half(core(band, w) + GLOW_PX), "round", "1.0");
                    close(x);
                }

                close(x);
            }

            // These close the cwf and band elements. The closes must match the opens above, or the
            // XML is malformed.
            close(x);
            close(x);
        }

        // --- OUTLINE --------------------------------------------------------
        // One outline per weight, behind paved and unpaved ways.
        int outline = dark ? OUTLINE_DARK : OUTLINE_LIGHT;
        // "0|1" matches the paved and unpaved kinds only, so ways off the map get no outline.
        String allBut = VALUES[CommunityWaysStyle.KIND_PAVED] + "|" + VALUES[CommunityWaysStyle.KIND_UNPAVED];

        for (int band = 0; band < BANDS.length; band++)
        {
            bandOpen(x, band);
            open(x, TAG_WHOLE, "1");
            open(x, TAG_KIND, allBut);
            for (int w = 0; w < CommunityWaysStyle.WEIGHTS; w++)
            {
                open(x, TAG_WEIGHT, VALUES[w]);
                line(x, rgba(outline, OUTLINE_OPACITY * level), half(core(band, w) + OUTLINE_PX), "round", null);
                close(x);
            }
            close(x);
            close(x);
            // Three closes are needed here: for kind, cwf and band.
            close(x);
        }

        // --- CORE -----------------------------------------------------------
        // Unpaved ways get butt caps, the rest round ones.
        for (int band = 0; band < BANDS.length; band++)
        {
            bandOpen(x, band);
            for (int k = 0; k < CommunityWaysStyle.KINDS; k++)
            {
                open(x, TAG_KIND, VALUES[k]);
                open(x, TAG_WHOLE, k == CommunityWaysStyle.KIND_PAVED ? "1" : "0");
                String cap = k == CommunityWaysStyle.KIND_UNPAVED ? "butt" : "round";
                for (int w = 0; w < CommunityWaysStyle.WEIGHTS; w++)
                {
                    open(x, TAG_WEIGHT, VALUES[w]);
                    float width = core(band, w);
                    for (int c = 0; c < colours.length; c++)
                    {
                        open(x, TAG_COLOUR, VALUES[c]);
                        line(x, rgba(colours[c], level), half(width), cap, null);
                        close(x);
                    }

                    close(x);
                }

                close(x);
                close(x);
            }

            close(x);
        }

        x.append("</rendertheme>\n");
        return x.toString();
    }

    /**
     * The colours for a filter set, indexed by colour class.
     */
    public static int[] colours(CommunityWaysOptions o)
    {
        // The array index is the class number from CommunityWaysStyle, so the order follows its
        // DIF, FIT and SURFACE constants. The length must equal colourClasses.
        if (CommunityWaysOptions.MODE_DIFFICULTY.equals(o.mode)) return new int[] { EASY, MEDIUM, HARD, GREY };
        if (CommunityWaysOptions.MODE_SUITABILITY.equals(o.mode))
        {
            // A chosen vehicle uses the good/possible/not scale. All vehicles use the fit groups,
            // with motorcycles in violet.
            return
                o.veh >= 0 ?
                       new int[] { EASY, BLUE, HARD, GREY } :
                       new int[] { EASY, BLUE, VIOLET, GREY };
        }
        if (CommunityWaysOptions.MODE_SURFACE.equals(o.mode))
        {
            return new int[] { BLUE, BROWN };
        }
        // Rider classes take their colours from the rider ramp.
        int[] c = new int[RIDER_CLASS_AT.length];
        // The 5–6 class sits at 5.5, between stops 5 and 10 with f = 0.1, which gives 0xFD3977.
        for (int i = 0; i < RIDER_CLASS_AT.length; i++) c[i] = riderColour(RIDER_CLASS_AT[i]);
        return c;
    }

    /**
     * The rider ramp: linear between the stops, clamped at both ends.
     */
    public static int riderColour(float at)
    {
        if (at <= RIDER_STOPS[0]) return RIDER_STOP_COLOURS[0];
        for (int i = 1; i < RIDER_STOPS.length; i++)
        {
            if (at <= RIDER_STOPS[i])
            {
                // f runs from 0 to 1 within a segment. At 4: f = (4 − 3) / (5 − 3) = 0.5, which
                // gives 0xFF619D.
                float f = (at - RIDER_STOPS[i - 1]) / (RIDER_STOPS[i] - RIDER_STOPS[i - 1]);
                return mix(RIDER_STOP_COLOURS[i - 1], RIDER_STOP_COLOURS[i], f);
            }
        }
        return RIDER_STOP_COLOURS[RIDER_STOP_COLOURS.length - 1];
    }

    private static int mix(int a, int b, float f)
    {
        // Each 8-bit channel is mixed separately and rounded. The result has no alpha byte.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int c = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return (r << 16) | (g << 8) | c;
    }

    // --- Geometry ------------------------------------------------------------

    /**
     * The core width for a zoom band and weight class. Unrated weights reuse the rated positions
     * and are narrowed by {@link #UNRATED}.
     */
    static float core(int band, int weightClass)
    {
        // weightClass must be 0 to WEIGHTS − 1, and the unrated 3–5 reuse positions 0–2. For band
        // 1, weight 1: 4.5 + 2.5 × 0.37 = 5.425 px; weight 4 gives 5.425 × 0.6 = 3.255 px.
        boolean unrated = weightClass >= CommunityWaysStyle.WEIGHT_UNRATED;
        float at = WEIGHT_AT[unrated ? weightClass - CommunityWaysStyle.WEIGHT_UNRATED : weightClass];
        float[] px = CORE_PX[band];
        float width = px[0] + (px[1] - px[0]) * at;
        return unrated ? width * UNRATED : width;
    }

    static int band(int zoom)
    {
        // Zoom 9 or less gives band 0, 10–13 gives band 1, and anything higher gives band 2,
        // including zooms above 22.
        for (int i = 0; i < BANDS.length; i++)
        {
            if (zoom <= BANDS[i][1]) return i;
        }
        return BANDS.length - 1;
    }

    // --- XML ----------------------------------------------------------------

    private static void open(StringBuilder x, String key, String value)
    {
        // Keys and values are written unescaped, so they must not contain quotes or '<'.
        x.append("<m k=\"").append(key).append("\" v=\"").append(value).append("\">\n");
    }

    private static void close(StringBuilder x)
    {
        x.append("</m>\n");
    }

    private static void bandOpen(StringBuilder x, int i)
    {
        x.append("<m zoom-min=\"")
         .append(BANDS[i][0])
         .append("\" zoom-max=\"")
         .append(BANDS[i][1])
         .append("\">\n");
    }

    private static void line(StringBuilder x, String stroke, float width, String cap, String blur)
    {
        // Every line gets fix="true". Widths arrive already halved by half().
        x.append("<line stroke=\"")
         .append(stroke)
         .append("\" width=\"")
         .append(svg(width))
         .append("\" fix=\"true\" cap=\"")
         .append(cap)
         .append('"');
        if (blur != null) x.append(" blur=\"").append(blur).append('"');
        x.append("/>\n");
    }

    /** #AARRGGBB. */
    private static String rgba(int rgb, float opacity)
    {
        // Opacity 0.35 gives round(89.25) = 89, written as "#59" followed by six rgb digits. Bits
        // of rgb above the low 24 are dropped.
        int a = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
        return String.format(Locale.ROOT, "#%02x%06x", a, rgb & 0xFFFFFF);
    }

    /** Two decimals, locale-free. */
    private static String svg(float v)
    {
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale, so 2.7125
        // becomes "2.71".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static float half(float diameter)
    {
        return diameter / 2f;
    }
}
