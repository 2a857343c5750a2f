package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colour edits on render-theme XML text: recolours a {@code <style-line>} by its id and reads
 * colours back.
 */
public abstract class StyleRecolorer {

    public static Matcher styleLine(String xml, String id) {
        return Pattern.compile("<style-line\\b[^>]*?\\sid=\"" + Pattern.quote(id) + "\"[^>]*>")
                .matcher(xml);
    }

    public static Pattern attribute(String name) {
        return Pattern.compile("(?<![\\w-])" + Pattern.quote(name) + "=\"([^\"]*)\"");
    }

    /**
     * Writes colour onto the style line with this id: onto its stipple-stroke when it has one (a
     * stripe line), else onto its stroke. An id that no line has leaves xml unchanged.
     */
    public static String recolourStyleLine(String xml, String id, String colour) {
        Matcher m = styleLine(xml, id);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            String name = attribute("stipple-stroke").matcher(tag).find() ? "stipple-stroke" : "stroke";
            Matcher a = attribute(name).matcher(tag);
            String recoloured = a.find()
                    ? tag.substring(0, a.start()) + name + "=\"" + colour + "\"" + tag.substring(a.end())
                    : tag.replaceFirst("^<style-line", "<style-line " + name + "=\"" + Matcher.quoteReplacement(colour) + "\"");
            m.appendReplacement(out, Matcher.quoteReplacement(recoloured));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The stipple-stroke colour of the style line with this id, or null. */
    public static Integer findStippleColour(String xml, String id) {
        Matcher m = styleLine(xml, id);
        if (!m.find()) return null;
        Matcher a = attribute("stipple-stroke").matcher(m.group());
        return a.find() ? parseColour(a.group(1)) : null;
    }

    /** #AARRGGBB, the form render themes read. */
    public static String formatHexColour(int argb) {
        return String.format(Locale.US, "#%08X", argb);
    }

    /** Reads #RRGGBB (opaque) or #AARRGGBB; null for null or anything else. */
    public static Integer parseColour(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (!s.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) return null;
        long v = Long.parseLong(s.substring(1), 16);
        return s.length() == 7 ? (int) (0xFF000000L | v) : (int) v;
    }

    /** Each RGB channel at 75%, alpha kept. */
    public static int darkenColour(int argb) {
        int r = (int) (((argb >> 16) & 0xFF) * 0.75f);
        int g = (int) (((argb >> 8) & 0xFF) * 0.75f);
        int b = (int) ((argb & 0xFF) * 0.75f);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** False for a fully transparent colour. */
    public static boolean isVisibleColour(int argb) {
        return (argb >>> 24) != 0;
    }
}
