package com.renvaren.dmdplayground.utils;

/**
 * Cleans text that is shown on the panel.
 *
 * Legacy product and model spellings are replaced with the current names,
 * repeated app names are collapsed into one, and runs of whitespace are
 * reduced to a single space.
 */
public abstract class DisplayTextCleaner {

    public static String normalize(String text) {
        if (text == null) {
            return "";
        }

        // Order matters: old names are replaced before repeats are collapsed, so "topicon DMD
        // Navigation" ends up as a single name.
        return text
                .replaceAll("(?i)\\btopicon\\b", "DMD Navigation")
                .replaceAll("(?i)\\b(?:mdt|t)781\\b", "NOR7E")
                .replaceAll("(?i)\\bDMD Navigation(?:\\s+DMD Navigation)+\\b", "DMD Navigation")
                .replaceAll("\\s{2,}", " ")
                .trim();
    }
}
