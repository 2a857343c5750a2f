package com.renvaren.dmdplayground.map.offline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes self-closing &lt;area&gt; elements from a rendertheme XML,
 * keeping only those whose fill carries an alpha below 0x80.
 */
public abstract class AreaFillFilter {

    public static final Pattern AREA_TAG = Pattern.compile("<area\\b[^>]*/>");

    /**
     * 6 to 8 hex digits. A 7-digit fill is also rejected by isDarkFill.
     */
    public static final Pattern FILL_PATTERN = Pattern.compile("\\bfill=\"#([0-9A-Fa-f]{6,8})\"");

    /** True when the tag's fill is 8 hex digits with an alpha below 0x80. */
    public static boolean isDarkFill(String areaTag) {
        Matcher m = FILL_PATTERN.matcher(areaTag);
        if (!m.find()) {
            return false;
        }
        String hex = m.group(1);
        if (hex.length() != 8) {
            return false; // no alpha byte
        }
        // In #AARRGGBB the first two digits are alpha. For example, #7F000000 (127) is kept and
        // #80000000 is removed.
        return Integer.parseInt(hex.substring(0, 2), 16) < 0x80;
    }

    /**
     * Strip every &lt;area/&gt; element that {@link #isDarkFill} does not
     * accept. Returns the input itself when nothing was removed.
     */
    public static String removeDarkAreas(String xml) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }
        // Only self-closing <area .../> tags are seen. Areas with child content are never removed.
        Matcher m = AREA_TAG.matcher(xml);
        StringBuilder sb = new StringBuilder(xml.length());
        int copyFrom = 0;
        while (m.find()) {
            if (isDarkFill(m.group())) {
                continue; // kept
            }
            sb.append(xml, copyFrom, m.start());
            copyFrom = m.end();
        }
        // Nothing was removed, so the same instance is returned.
        if (copyFrom == 0) {
            return xml;
        }
        sb.append(xml, copyFrom, xml.length());
        return sb.toString();
    }
}
