package com.renvaren.dmdplayground.map.offline;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display names for region ids.
 */
public abstract class RegionDisplayNames {

    /** Display-name overrides (id -> display name). */
    public static final Map NAME_OVERRIDES = new HashMap();

    static {
        // Keys are lowercase, and formatRegionName lowercases the id before lookup, so "USA" and
        // "usa" both hit.
        NAME_OVERRIDES.put("great-britain", "United Kingdom (Great Britain)");
        NAME_OVERRIDES.put("usa", "USA");
        NAME_OVERRIDES.put("macedonia", "North Macedonia");
        NAME_OVERRIDES.put("crimean-fed-district", "Crimea");
    }

    /**
     * Derive a readable display name from a region id: an override if
     * one exists, else an id without capitals or whitespace is split on
     * '-', '_' and whitespace and each word capitalised. Anything else is
     * returned as is.
     */
    public static String formatRegionName(String id) {
        // Null and "" are returned as they are.
        if (id == null || id.isEmpty()) return id;
        String override = (String) NAME_OVERRIDES.get(id.toLowerCase(Locale.ROOT));
        if (override != null) return override;
        // Ids containing capitals are returned unchanged. Digits and separators count as lowercase
        // here.
        if (isLowerCaseOnly(id)) {
            // A leading separator yields an empty first element, which the loop below skips. For
            // example, "isle-of-man" becomes "Isle of Man" and "the-gambia" becomes "The Gambia".
            String[] words = id.split("[-_\\s]+");
            StringBuilder sb = new StringBuilder(id.length() + 4);
            for (String word : words) {
                if (word.isEmpty()) continue;
                // The first word is judged by output length, so the first non-empty word is always
                // capitalised, even a connector.
                boolean firstWord = sb.length() == 0;
                if (sb.length() > 0) sb.append(' ');
                String w = word.toLowerCase(Locale.ROOT);
                // Connectors stay lowercase except as the first word.
                if (!firstWord && isLowerCaseConnector(w)) {
                    sb.append(w);
                } else {
                    sb.append(Character.toUpperCase(w.charAt(0)));
                    if (w.length() > 1) sb.append(w.substring(1));
                }
            }
            // An id made only of separators, such as "--", leaves sb empty, and the id itself is
            // returned.
            if (sb.length() > 0) return sb.toString();
        }
        return id;
    }

    /*
     * Connectors that stay lowercase after the first word
     * ("kingdom of thailand").
     */
    public static boolean isLowerCaseConnector(String w) {
        return w.equals("of") || w.equals("and")
                || w.equals("the") || w.equals("de")
                || w.equals("da") || w.equals("du");
    }

    /*
     * True when the name has no uppercase letters and no whitespace -
     * i.e. an id-style name that needs capitalising.
     */
    public static boolean isLowerCaseOnly(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)
                    || Character.isWhitespace(c)) return false;
        }
        return true;
    }

    /*
     * The display name without a trailing " (...)" part
     * ("United Kingdom (Great Britain)" -> "United Kingdom").
     */
    public static String baseRegionName(String id) {
        String s = formatRegionName(id);
        if (s == null) return null;
        int paren = s.indexOf(" (");
        // paren > 0, so a name that begins with " (" is kept whole.
        if (paren > 0) s = s.substring(0, paren).trim();
        return s;
    }
}
