package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ColorParser {

    /** Parse a user-facing colour string, falling back to {@code fallbackColor} when
     * the input is null or unparseable. Accepts named colours, hex (#RGB/#RRGGBB/#AARRGGBB),
     * and CSS rgb/rgba strings. */
    public static int parseColorOrDefault(String value, int fallbackColor) {
        // A failed parse returns null, and it is never unboxed, so the fallback is returned
        // instead.
        Integer parsed = parseColor(value);
        return parsed != null ? parsed : fallbackColor;
    }

    /** Returns true when {@code value} parses as a recognised colour string. */
    public static boolean isColor(String value) {
        return parseColor(value) != null;
    }

    /** Parse a colour string into an ARGB int, or null when the input isn't
     * a recognisable colour. Accepts:
     *  - Named colours: black, red, green, ...
     *  - Hex: #RGB, #RRGGBB, #AARRGGBB, with or without leading #
     *  - CSS rgb / rgba: rgb(r, g, b) / rgba(r, g, b, a) with alpha
     *    expressed as 0..1 or 0..100%. */
    public static Integer parseColor(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;

        // Named colours.
        switch (trimmed.toLowerCase(Locale.ROOT)) {
            case "black":   return Color.BLACK;
            case "white":   return Color.WHITE;
            case "red":     case "darkred": case "dark red":   return Color.RED;
            case "green":   case "darkgreen": case "dark green": return 0xFF00FF00;
            case "blue":    case "darkblue": case "dark blue":  return Color.BLUE;
            case "yellow":  case "darkyellow": case "dark yellow": return Color.YELLOW;
            case "cyan":    case "darkcyan": case "dark cyan":  return Color.CYAN;
            case "magenta": case "fuchsia": case "darkmagenta": case "dark magenta": return Color.MAGENTA;
            case "gray":    case "grey":    return Color.GRAY;
            case "lightgray": case "light gray": case "lightgrey": case "light grey": return Color.LTGRAY;
            case "darkgray": case "darkgrey": case "dark gray": case "dark grey": return Color.DKGRAY;
            case "orange":  case "dark orange": case "darkorange": return 0xFFFF8800;
            case "purple":  return 0xFF800080;
            case "transparent": return Color.TRANSPARENT;
            case "lightblue": case "light blue": return 0xFF00B4FF;
        }

        // CSS rgb() / rgba() functional notation.
        Matcher rgbaMatcher = RGBA_PATTERN.matcher(trimmed);
        if (rgbaMatcher.matches()) {
            int r = Integer.parseInt(rgbaMatcher.group(1));
            int g = Integer.parseInt(rgbaMatcher.group(2));
            int b = Integer.parseInt(rgbaMatcher.group(3));
            // \d{1,3} allows values up to 999, so anything above 255 is rejected here rather than
            // masked.
            if (r > 255 || g > 255 || b > 255) return null;
            int a = 255;
            if (rgbaMatcher.group(4) != null) {
                double aFrac = Double.parseDouble(rgbaMatcher.group(4));
                // rgba(0,0,0,50%) and rgba(0,0,0,0.5) both give 0.5, which becomes alpha 128.
                // After clamping, 150% is fully opaque.
                if (rgbaMatcher.group(5) != null) aFrac /= 100.0;  // % suffix
                if (aFrac < 0) aFrac = 0;
                if (aFrac > 1) aFrac = 1;
                a = (int) Math.round(aFrac * 255);
            }
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        // Bare hex without a # is accepted, so "add" parses as #AADDDD.
        String hex = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
        if (!hex.matches("[0-9a-fA-F]+")) return null;
        switch (hex.length()) {
            case 3: {
                char r = hex.charAt(0);
                char g = hex.charAt(1);
                char b = hex.charAt(2);
                // Each digit is doubled, so f0a becomes ff00aa, and the alpha is then forced to
                // FF.
                long expanded = Long.parseLong("" + r + r + g + g + b + b, 16);
                return (int) (0xFF000000L | expanded);
            }
            case 6: {
                long argb = Long.parseLong(hex, 16);
                return (int) (0xFF000000L | argb);
            }
            // Long parsing is needed because FFxxxxxx exceeds Integer.MAX_VALUE; the cast keeps
            // the low 32 bits.
            case 8: {
                // Eight digits are taken as-is (alpha in the top byte).
                return (int) Long.parseLong(hex, 16);
            }
            default:
                return null;
        }
    }

    /**
     * Spaces are allowed only inside the parentheses. Alpha needs a digit after any dot, so ".5"
     * matches and "1." does not.
     */
    public static final Pattern RGBA_PATTERN = Pattern.compile(
            "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*([0-9]*\\.?[0-9]+)\\s*(%)?\\s*)?\\)",
            Pattern.CASE_INSENSITIVE);
}
