package com.renvaren.dmdplayground.map.offline;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renvaren.dmdplayground.map.offline.ThemeUtils.MapTheme;

/**
 * Applies colour-blind friendly colour schemes to the stripe colours of a render-theme XML.
 */
public abstract class MapStyles {

    /** Alternative colour schemes for colour-blind users. */
    public enum ColorScheme {
        /** Theme colours left unchanged. */
        STANDARD("standard"),
        /** Red-green colour-blind friendly. */
        RED_GREEN("red_green"),
        /** Blue-yellow colour-blind friendly. */
        BLUE_YELLOW("blue_yellow");

        public final String key;

        ColorScheme(String key) {
            this.key = key;
        }

        /** Falls back to STANDARD for an unknown key. */
        public static ColorScheme fromKey(String key) {
            for (ColorScheme s : values()) {
                if (s.key.equals(key)) return s;
            }
            return STANDARD;
        }
    }

    /**
     * The stripe keys, index-aligned with the colour arrays a [Style] is built from.
     */
    public static final List<String> stripeKeys = Collections.unmodifiableList(
            Arrays.asList("red", "orange", "yellow", "darkgreen", "green", "brown"));

    /**
     * The line ids that receive the stroke colour of each of the [stripeKeys].
     */
    public static final Map<String, String[]> stripeLayers;
    static {
        // Keys follow stripeKeys order. "green" recolours two lines; "brown" has none, so a brown
        // stroke colour is written nowhere.
        Map<String, String[]> m = new LinkedHashMap<>();
        m.put("red", new String[]{"dmd2_track_grade5"});
        m.put("orange", new String[]{"dmd2_track_grade4"});
        m.put("yellow", new String[]{"dmd2_track_grade3"});
        m.put("darkgreen", new String[]{"dmd2_track_grade2"});
        m.put("green", new String[]{"dmd2_track_gravel", "dmd2_track_grade1"});
        m.put("brown", new String[0]);
        stripeLayers = m;
    }

    /**
     * The colours of one scheme. [fillColors] and [strokeColors] are keyed by
     * [stripeKeys]; a zero colour leaves its key out. Fill is written onto the
     * `stripe:{key}` line and, dimmed, onto `stripe:{key}:bridge`. Stroke is
     * written onto the [stripeLayers] ids of the key. [overrides] maps
     * categories such as `"motorway"` to colours.
     */
    public static final class Style {
        public final Map<String, Integer> fillColors;
        public final Map<String, Integer> strokeColors;
        public final Map<String, Integer> overrides;
        /**
         * overrides is wrapped, not copied, so the caller's map must not change afterwards.
         */
        public Style(int[] fill, int[] stroke, Map<String, Integer> overrides) {
            this.fillColors = toColorMap(fill);
            this.strokeColors = toColorMap(stroke);
            this.overrides = Collections.unmodifiableMap(overrides);
        }

        /**
         * A zero entry is skipped, so fully transparent black cannot be set; more than six entries
         * throws from stripeKeys.get.
         */
        public static Map<String, Integer> toColorMap(int[] colors) {
            Map<String, Integer> colourMap = new LinkedHashMap<>();
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] != 0) colourMap.put(stripeKeys.get(i), colors[i]);
            }
            return Collections.unmodifiableMap(colourMap);
        }
    }

    // Red-green colour-blind friendly schemes

    public static final Style redGreenDefault = new Style(
            new int[]{0xFFD15F0B, 0xFFE49D00, 0xFFF1E644, 0xFF56B4E9, 0xFF0072B2, 0x00000000},
            new int[]{0xFF3B1800, 0xFF825E00, 0xFF8C8349, 0xFF2A5F80, 0xFF00304F, 0x00000000},
            Collections.<String, Integer>emptyMap());

    /**
     * The only scheme with a brown fill and a background override.
     */
    public static final Style redGreenDark = new Style(
            new int[]{0xFFDE6429, 0xFFE2A120, 0xFFE8DE5A, 0xFF6CBCEF, 0xFF3A7FE8, 0xFF9A8F80},
            new int[]{0xFF4E1C10, 0xFF7B5A00, 0xFF7F7B3D, 0xFF2D6890, 0xFF1B4090, 0x00000000},
            Collections.singletonMap("motorway", 0xFF94600F));

    /**
     * Same values as redGreenDefault.
     */
    public static final Style redGreenHighContrast = new Style(
            new int[]{0xFFD15F0B, 0xFFE49D00, 0xFFF1E644, 0xFF56B4E9, 0xFF0072B2, 0x00000000},
            new int[]{0xFF3B1800, 0xFF825E00, 0xFF8C8349, 0xFF2A5F80, 0xFF00304F, 0x00000000},
            Collections.<String, Integer>emptyMap());

    // Blue-yellow colour-blind friendly schemes

    public static final Style blueYellowDefault = new Style(
            new int[]{0x00000000, 0x00000000, 0xFFF5FF00, 0xFF2E9E3A, 0x00000000, 0x00000000},
            new int[]{0xFF7F0001, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000},
            Collections.<String, Integer>emptyMap());

    public static final Style blueYellowDark = new Style(
            new int[]{0x00000000, 0xFFC7740B, 0x00000000, 0xFF2A8A30, 0x00000000, 0x00000000},
            new int[]{0xFF640000, 0xFF984700, 0x00000000, 0xFF005700, 0x00000000, 0x00000000},
            Collections.<String, Integer>emptyMap());

    /**
     * Same values as blueYellowDefault.
     */
    public static final Style blueYellowHighContrast = new Style(
            new int[]{0x00000000, 0x00000000, 0xFFF5FF00, 0xFF2E9E3A, 0x00000000, 0x00000000},
            new int[]{0xFF7F0001, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000},
            Collections.<String, Integer>emptyMap());

    // No change for the standard scheme.
    public static final Style standardStyle = new Style(
            new int[0], new int[0], Collections.<String, Integer>emptyMap());

    /**
     * A null scheme gives standardStyle; any theme but DARK or HC, null included, gets the default
     * variant.
     */
    public static Style styleFor(ColorScheme colorScheme, MapTheme theme) {
        if (colorScheme == null) return standardStyle;
        switch (colorScheme) {
            case RED_GREEN:
                if (theme == MapTheme.DARK) return redGreenDark;
                if (theme == MapTheme.HC) return redGreenHighContrast;
                return redGreenDefault;
            case BLUE_YELLOW:
                if (theme == MapTheme.DARK) return blueYellowDark;
                if (theme == MapTheme.HC) return blueYellowHighContrast;
                return blueYellowDefault;
            case STANDARD:
            default:
                return standardStyle;
        }
    }

    /** The [Style.overrides] colours of a scheme and theme. */
    public static Map<String, Integer> getBackgroundOverrides(ColorScheme colorScheme, MapTheme theme) {
        // Empty for every combination except red-green on DARK.
        return styleFor(colorScheme, theme).overrides;
    }

    /**
     * Fill first, then the bridge line dimmed to 75%, then strokes. An empty style returns xml
     * unchanged.
     */
    public static String applyStripes(final String xml, Style style) {
        String result = xml;
        for (Map.Entry<String, Integer> e : style.fillColors.entrySet()) {
            String key = e.getKey();
            int fill = e.getValue();
            result = StyleRecolorer.recolourStyleLine(
                    StyleRecolorer.recolourStyleLine(result, "stripe:" + key, StyleRecolorer.formatHexColour(fill)),
                    "stripe:" + key + ":bridge",
                    StyleRecolorer.formatHexColour(dimColor(fill, 0.75f)));
        }
        for (Map.Entry<String, Integer> e : style.strokeColors.entrySet()) {
            // Never null here, because toColorMap only produces stripe keys and every stripe key
            // has an entry.
            for (String layerId : stripeLayers.get(e.getKey())) {
                result = StyleRecolorer.recolourStyleLine(result, layerId,
                        StyleRecolorer.formatHexColour(e.getValue()));
            }
        }
        return result;
    }

    /**
     * Applies a [ColorScheme] to the stripe colours of a render-theme XML.
     * The standard scheme leaves it unchanged.
     */
    public static String applyScheme(String xml, ColorScheme colorScheme, MapTheme theme) {
        return applyStripes(xml, styleFor(colorScheme, theme));
    }

    /**
     * Reads the stripe palette (`[background, red, orange, yellow,
     * darkgreen, green, brown]`) out of the recoloured theme XML.
     * Missing colours are `0`.
     */
    public static int[] stripeColors(String xml, ColorScheme colorScheme, MapTheme theme) {
        String themed = applyScheme(xml, colorScheme, theme);
        // Seven slots: 0 is the background, stripeKeys[i] lands at i + 1.
        int[] out = new int[stripeKeys.size() + 1];
        Matcher m = BACKGROUND_PATTERN.matcher(themed);
        // Only the first rendertheme tag is read, and map-background must follow whitespace.
        Integer bg = m.find() ? StyleRecolorer.parseColour(m.group(1)) : null;
        out[0] = (bg != null) ? bg : 0;
        for (int i = 0; i < stripeKeys.size(); i++) {
            // Reads each stripe line's stipple colour after recolouring, so stroke colours do not
            // appear here.
            Integer c = StyleRecolorer.findStippleColour(themed, "stripe:" + stripeKeys.get(i));
            out[i + 1] = (c != null) ? c : 0;
        }
        return out;
    }

    /** Darkens a packed RGB colour by `factor`; the result is always opaque. */
    public static int dimColor(int argb, float factor) {
        // The input alpha is dropped. 0xFF808080 at 0.75 gives 0x60 per channel, so 0xFF606060;
        // with factor in 0..1 each channel stays within 0..255.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Group 1 is the attribute value without quotes; an empty value still matches.
     */
    public static final Pattern BACKGROUND_PATTERN =
            Pattern.compile("<rendertheme\\b[^>]*\\smap-background=\"([^\"]*)\"");
}
