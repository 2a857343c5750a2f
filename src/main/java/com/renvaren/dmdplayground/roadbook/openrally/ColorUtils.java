package com.renvaren.dmdplayground.roadbook.openrally;

public abstract class ColorUtils {

    /**
     * Flattens a packed ARGB color onto a white background, then moves the white part
     * into the alpha channel: the smallest channel becomes 0 and the others are rescaled
     * so that the result drawn over white gives the same color. Pure white yields 0.
     */
    static public int saturate(int color) {
        // The unsigned shift keeps alpha in 0..255; a signed shift would turn alpha above 127
        // negative.
        int alpha = color >>> 24;
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        if (alpha < 255) {
            // remove transparency, use white as background
            int background = 255 * (255 - alpha);
            // Blends over white with rounding. For alpha 128 and red 0: (0 + 255*127 + 127) / 255
            // = 127.
            red = (red * alpha + background + 255 / 2) / 255;
            green = (green * alpha + background + 255 / 2) / 255;
            blue = (blue * alpha + background + 255 / 2) / 255;
        }
        int mLightness = Math.min(red, Math.min(green, blue));
        int mRange = 0xFF - mLightness;
        // Only pure white gets here, because every channel is 255. Returning early avoids dividing
        // by zero.
        if (mRange == 0) {
            return 0;
        }
        red = ((red - mLightness) * 255 + mRange / 2) / mRange;
        green = ((green - mLightness) * 255 + mRange / 2) / mRange;
        blue = ((blue - mLightness) * 255 + mRange / 2) / mRange;
        return (mRange << 24 | red << 16 | green << 8 | blue);
    }

    /**
     * Shifts all three color channels by the same amount so that the largest and the
     * smallest channel add up to 255. Alpha is kept.
     */
    static public int balanceChannels(int color) {
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        // The shifted channels always stay in 0..255, since max + c = 255 - min and min + c = 255
        // - max. For (200, 100, 50), c = 5, which gives (205, 105, 55).
        int c = 0xFF - Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
        red += c;
        green += c;
        blue += c;
        return (color & ~0xFFFFFF | red << 16 | green << 8 | blue);
    }

    static public void saturateAll(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = saturate(colors[i]);
        }
    }

    static public void balanceAll(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = balanceChannels(colors[i]);
        }
    }

}
