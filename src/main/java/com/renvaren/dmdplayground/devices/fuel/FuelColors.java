package com.renvaren.dmdplayground.devices.fuel;

import android.graphics.Color;

/**
 * Shared color math for the fuel views.
 */
public abstract class FuelColors {

    private static final int RED = 0xFFFF3B30;
    private static final int ORANGE = 0xFFFFC107;
    private static final int GREEN = 0xFF4CAF50;

    /**
     * Build a three-stop background gradient for the given fuel fraction.
     * When {@code includeTaper} is true, every stop blends the fuel color toward
     * the light or dark base. When false, a fixed gradient is used instead.
     */
    public static int[] createPalette(float fraction, boolean includeTaper, boolean light) {
        if (light) {
            if (!includeTaper) {
                // Classic light-mode gradient, independent of fuel level
                return new int[] { 0xFFFDFEFF, 0xFFF6F8FC, 0xFFEDF1F7 };
            }

            // Larger t leaves less fuel colour. The stops keep 26%, 15% and 18% of the tint.
            int fuel = colorForFraction(fraction);
            return new int[] {
                    blend(fuel, 0xFFFFFFFF, 0.74f),
                    blend(fuel, 0xFFFFFFFF, 0.85f),
                    blend(fuel, 0xFFEDF1F7, 0.82f)
            };
        }

        if (!includeTaper) {
            // Classic dark-mode gradient, independent of fuel level
            return new int[] { 0xFF141B28, 0xFF10151F, 0xFF0D121C };
        }

        // Start fuel-tinted, end near the theme base (dark mode)
        int fuel = colorForFraction(fraction);
        // Dark stops keep 28%, 16% and 7% of the fuel tint, so the gradient fades toward the base.
        return new int[] {
                blend(fuel, 0xFF10151F, 0.72f),
                blend(fuel, 0xFF0D121C, 0.84f),
                blend(fuel, 0xFF0D121C, 0.93f),
        };
    }

    public static int blend(int from, int to, float t) {
        return blendColor(from, to, t);
    }

    public static int blendColor(int from, int to, float t) {
        // Clamping keeps every channel within 0..255 for any t.
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }

    /**
     * Same bands as the bar fill. For example, 0.6 is 40% of the way from orange to green.
     */
    public static int colorForFraction(float fraction) {
        if (fraction <= 0.25f) {
            return RED;
        } else if (fraction < 0.5f) {
            return blendColor(RED, ORANGE, (fraction - 0.25f) / 0.25f);
        } else if (fraction < 0.75f) {
            return blendColor(ORANGE, GREEN, (fraction - 0.5f) / 0.25f);
        } else {
            return GREEN;
        }
    }
}
