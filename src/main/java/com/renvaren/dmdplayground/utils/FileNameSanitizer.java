package com.renvaren.dmdplayground.utils;

/** Makes a display name from a picker safe to use as a file name in the app's folders. */
public final class FileNameSanitizer {

    static final int MAX_LENGTH = 120;

    private FileNameSanitizer() {}

    /**
     * Keeps the last path segment, replaces characters that file systems refuse and control
     * characters with '_', trims dots and spaces at the ends, and caps the length (keeping the
     * extension). Null or nothing left gives null.
     */
    public static String sanitize(String name) {
        if (name == null) return null;
        String s = name;
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (slash >= 0) s = s.substring(slash + 1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c < 0x20 || c == 0x7F || "<>:\"|?*".indexOf(c) >= 0 ? '_' : c);
        }
        s = sb.toString().replaceAll("^[.\\s]+|[.\\s]+$", "");
        if (s.isEmpty()) return null;
        if (s.length() > MAX_LENGTH) {
            int dot = s.lastIndexOf('.');
            String ext = dot > 0 && s.length() - dot <= 10 ? s.substring(dot) : "";
            s = s.substring(0, MAX_LENGTH - ext.length()) + ext;
        }
        return s;
    }
}
