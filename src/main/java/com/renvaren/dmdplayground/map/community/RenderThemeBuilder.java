package com.renvaren.dmdplayground.map.community;

import java.util.Locale;

/**
 * Generates the render theme for the community ways at runtime as an XML string.
 *
 * Per zoom class it emits rules keyed on cwf, cwk, cww (width class) and cwc
 * (colour band) in three passes: a soft blurred halo under the ways, an outline
 * for cwk 0|1, and the ways themselves.
 */
public abstract class RenderThemeBuilder {

    // Ramp positions and their colours for the riders-mode bands.
    public static final float[] strokeWidths = {2.0f, 3.0f, 5.0f, 10.0f};
    public static final int[] colors = {16757716, 16745915, 16727423, 15601971};
    /**
     * Eight keys cover the largest index used: six width classes and up to six colour bands.
     */
    public static final String[] keys = {"0", "1", "2", "3", "4", "5", "6", "7"};

    // Ramp position of each riders-mode band.
    public static final float[] widths = {2.0f, 3.0f, 4.0f, 5.5f, 8.0f, 10.0f};

    // Where width classes 0..2 sit within their zoom class's width range.
    public static final float[] alphas = {0.07f, 0.37f, 0.78f};

    /** Zoom classes, from least detailed to most: min and max zoom of each. */
    public static final int[][] zoomRanges = {{5, 9}, {10, 13}, {14, 22}};
    // Stroke width range per zoom class.
    public static final float[][] widthRanges = {{2.80f, 4.50f}, {4.50f, 7.00f}, {6.40f, 10.00f}};

    /**
     * Builds the whole theme for one filter state. Opacity is clamped to 0.1..1;
     * ownActive tints the outline pass instead of drawing it white.
     */
    public static String buildTheme(CommunityFilter filter, float opacity, boolean ownActive) {
        // Clamps opacity, so for example 0 becomes 0.1 and 1.5 becomes 1.
        float op = Math.max(0.10f, Math.min(1f, opacity));
        int[] bands = palette(filter);
        StringBuilder sb = new StringBuilder(65536);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rendertheme map-background=\"#00000000\" version=\"1\">\n");

        // halo under the ways: band colour at low alpha, wider and blurred
        for (int z = 0; z < zoomRanges.length; z++) {
            openZoom(sb, z);
            openMap(sb, "cwf", "1");
            for (int pres = 0; pres < 6; pres++) {
                openMap(sb, "cww", keys[pres]);
                for (int c = 0; c < bands.length; c++) {
                    openMap(sb, "cwc", keys[c]);
                    // Halo alpha is 0.35 of the opacity. At opacity 1 that is round(0.35 × 255) =
                    // 89, written as "59". Width example for zoom class 0, class 0: (2.919 + 9) /
                    // 2 = 5.96.
                    appendLine(sb, toHexColor(bands[c], 0.35f * op),
                            half(strokeWidth(z, pres) + 9f),
                            "round", "1.0");
                    closeMap(sb);
                }
                closeMap(sb);
            }
            closeMap(sb);
            closeMap(sb);
        }

        // outline for cwk 0|1, drawn under the ways
        String ownHex = toHexColor(ownActive ? 725024 : 16777215, 0.95f * op);
        String outlineKeys = keys[0] + "|" + keys[1];
        for (int z = 0; z < zoomRanges.length; z++) {
            openZoom(sb, z);
            openMap(sb, "cwf", "1");
            openMap(sb, "cwk", outlineKeys);
            for (int pres = 0; pres < 6; pres++) {
                openMap(sb, "cww", keys[pres]);
                // The outline is 1.5 wider than the way's own halved width, so it shows 0.75 on
                // each side.
                float halfWidth = half(strokeWidth(z, pres) + 3f);
                appendLine(sb, ownHex, halfWidth, "round", null);
                closeMap(sb);
            }
            closeMap(sb);
            closeMap(sb);
            closeMap(sb);
        }

        // ways (cwk x width class x colour band); cwk 1 draws with butt caps
        for (int z = 0; z < zoomRanges.length; z++) {
            openZoom(sb, z);
            for (int t = 0; t < 3; t++) {
                openMap(sb, "cwk", keys[t]);
                // cwk 0 is keyed on cwf 1, while cwk 1 and 2 are keyed on cwf 0.
                openMap(sb, "cwf", t == 0 ? "1" : "0");
                String cap = t == 1 ? "butt" : "round";
                for (int cat = 0; cat < 6; cat++) {
                    openMap(sb, "cww", keys[cat]);
                    float half = half(strokeWidth(z, cat));
                    for (int c = 0; c < bands.length; c++) {
                        openMap(sb, "cwc", keys[c]);
                        String hex = toHexColor(bands[c], op);
                        appendLine(sb, hex, half, cap, null);
                        closeMap(sb);
                    }
                    closeMap(sb);
                }
                closeMap(sb);
                closeMap(sb);
            }
            closeMap(sb);
        }
        sb.append("</rendertheme>\n");
        return sb.toString();
    }

    /** Band colours for the filter's mode; riders mode ramps them from {@link #widths}. */
    public static int[] palette(CommunityFilter filter) {
        if ("dif".equals(filter.mode)) {
            // Four bands, one for each value 0..3 that styleFor yields in dif and fit modes.
            return new int[]{2278750, 16096779, 15680580, 9147297};
        }
        if ("fit".equals(filter.mode)) {
            return filter.vehicle >= 0
                    ? new int[]{2278750, 3900150, 15680580, 9147297}
                    : new int[]{2278750, 3900150, 11032055, 9147297};
        }
        if ("surface".equals(filter.mode)) {
            // Two bands, matching the values 0 and 1 from styleFor in surface mode.
            return new int[]{
                    3900150,   // paved
                    11817737,  // unpaved / off-map
            };
        }
        // riders mode: one band per ramp position
        int[] bands = new int[widths.length];
        for (int c = 0; c < widths.length; c++) {
            bands[c] = colorForWidth(widths[c]);
        }
        return bands;
    }

    /** Width classes 3..5 repeat 0..2 at 0.6 of the width. */
    public static float strokeWidth(int zoomIndex, int cat) {
        // Example: cat 4, zoom class 1 gives alphas[1] = 0.37, so 4.50 + 2.50 × 0.37 = 5.425,
        // times 0.6 = 3.255.
        int class01 = cat >= 3 ? 1 : 0;
        float t = alphas[class01 != 0 ? cat - 3 : cat];
        float[] range = widthRanges[zoomIndex];
        float width = range[0] + (range[1] - range[0]) * t;
        return class01 != 0 ? width * 0.6f : width;
    }

    public static float half(float width) {
        return width / 2f;
    }

    public static void appendLine(StringBuilder sb, String hex, float width,
                                  String cap, String blur) {
        sb.append("<line stroke=\"").append(hex)
                .append("\" width=\"").append(formatWidth(width))
                .append("\" fix=\"true\" cap=\"").append(cap).append('"');
        if (blur != null) sb.append(" blur=\"").append(blur).append('"');
        sb.append("/>\n");
    }

    /** Colour as #aarrggbb, with the alpha clamped to 0..1. */
    public static String toHexColor(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        // Always eight hex digits after '#': two for alpha, then six for RGB with any high bits
        // masked off.
        return String.format(Locale.ROOT, "#%02x%06x", a, rgb & 0x00FFFFFF);
    }

    // ---- structure helpers ----

    public static void openZoom(StringBuilder sb, int zoomClass) {
        sb.append("<m zoom-min=\"").append(zoomRanges[zoomClass][0])
                .append("\" zoom-max=\"").append(zoomRanges[zoomClass][1])
                .append("\">\n");
    }

    public static void openMap(StringBuilder sb, String key, String value) {
        sb.append("<m k=\"").append(key).append("\" v=\"").append(value)
                .append("\">\n");
    }

    public static void closeMap(StringBuilder sb) {
        sb.append("</m>\n");
    }

    /** Zoom class of a physical zoom (0..2), clamped into the range. */
    public static int zoomLevelIndex(int zoom) {
        // Zooms below the first class map to 0 and zooms above 22 map to 2. For example, 12 gives
        // 1.
        for (int z = 0; z < zoomRanges.length; z++) {
            if (zoom <= zoomRanges[z][1]) return z;
        }
        return zoomRanges.length - 1;
    }

    // ---- color math ----

    public static int colorForWidth(float width) {
        // Interpolates between neighbouring ramp stops. Width 4.0 lies halfway between 3 and 5,
        // giving an even blend of colors[1] and colors[2]. Widths at or beyond the ends take the
        // end colours.
        if (width <= strokeWidths[0]) return colors[0];
        for (int i = 1; i < strokeWidths.length; i++) {
            if (width <= strokeWidths[i]) {
                float t = (width - strokeWidths[i - 1])
                        / (strokeWidths[i] - strokeWidths[i - 1]);
                return blendColor(colors[i - 1], colors[i], t);
            }
        }
        return colors[colors.length - 1];
    }

    public static int blendColor(int c1, int c2, float ratio) {
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // With a ratio in 0..1, each channel stays within 0..255 and cannot spill into the next
        // channel.
        int r = Math.round(r1 + ratio * (r2 - r1));
        int g = Math.round(g1 + ratio * (g2 - g1));
        int b = Math.round(b1 + ratio * (b2 - b1));
        return (r << 16) | (g << 8) | b;
    }

    /** Locale.ROOT keeps a dot as decimal separator in every locale. */
    public static String formatWidth(float width) {
        // Two decimals, for example 5.9595 becomes "5.96".
        return String.format(Locale.ROOT, "%.2f", width);
    }
}
