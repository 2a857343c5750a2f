/*
 * Decodes percent-escaped text such as file names as UTF-8, repeating up to three passes so doubly
 * escaped input unwinds, then tidies whitespace. decodeRuns does one pass, and a pass that fails
 * or changes nothing ends the loop, keeping the last good text. Input with no escape, or unchanged
 * by decoding, comes back as the same string.
 */
package com.renvaren.dmdplayground.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileNameDecoder {
    private static final Pattern CODE = Pattern.compile("%[0-9A-Fa-f]{2}");
    private static final Pattern RUN  = Pattern.compile("(?:%[0-9A-Fa-f]{2})+");

    private FileNameDecoder() {}

    public static String decode(String s) {
        if (s == null || s.indexOf('%') < 0) return s;

        String out = s;
        // Example: "%2541" becomes "%41" on the first pass and "A" on the second; the cap of three
        // bounds deeper nesting.
        for (int i = 0; i < 3 && CODE.matcher(out).find(); i++) {
            String next = decodeRuns(out);
            if (next == null || next.equals(out)) break;
            out = next;
        }
        if (out.equals(s)) return s;

        // Drop control chars and the BOM; collapse whitespace runs into a single space.
        StringBuilder sb = new StringBuilder(out.length());
        boolean pendingSpace = false;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            boolean invisible = (c < 0x20) || (c == 0x7F) || (c == '\ufeff')
                    || Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (invisible) {
                pendingSpace = true;
                continue;
            }
            // A leading run is dropped because sb is still empty, and a trailing run never gets
            // its space appended.
            if (pendingSpace && sb.length() > 0) sb.append(' ');
            sb.append(c);
            pendingSpace = false;
        }
        // If everything decoded to invisible characters, e.g. "%20" becoming a single space, the
        // original escaped string is returned instead of an empty one.
        return sb.length() == 0 ? s : sb.toString();
    }

    private static String decodeRuns(String s) {
        Matcher m = RUN.matcher(s);
        StringBuilder out = new StringBuilder(s.length());
        int last = 0;
        while (m.find()) {
            String run = m.group();
            // Adjacent codes are decoded together so multi-byte sequences like "%C3%A9" form one
            // character; each code takes three chars.
            byte[] bytes = new byte[run.length() / 3];
            for (int i = 0; i < bytes.length; i++) {
                int p = i * 3;
                bytes[i] = (byte) Integer.parseInt(run.substring(p + 1, p + 3), 16);
            }
            String decoded;
            try {
                decoded = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                // One invalid UTF-8 run aborts the whole pass, not just that run.
                return null;
            }
            out.append(s, last, m.start()).append(decoded);
            last = m.end();
        }
        out.append(s, last, s.length());
        return out.toString();
    }
}
