package com.renvaren.dmdplayground.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Computes an anonymous per-account attribution tag.
 *
 * <p>The tag is {@code SHA-256(PREFIX + sub)} rendered as 64 lowercase hex chars,
 * stable per account. The prefix namespaces it away from any other use of the
 * same {@code sub}.</p>
 */
public final class PlayAccountTag {

    /** Namespace prefix hashed in front of the account id. */
    static final String PREFIX = "dmd-hub-account-v1:";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private PlayAccountTag() {}

    /**
     * @param auth0Sub the signed-in account's {@code sub}; {@code null}/empty → no tag.
     * @return the 64-char lowercase-hex tag, or {@code null} when there is no account.
     */
    public static String of(String auth0Sub) {
        // Null, empty and whitespace-only input give no tag. Trimming makes " x " and "x" produce
        // the same tag.
        if (auth0Sub == null) return null;
        auth0Sub = auth0Sub.trim();
        if (auth0Sub.isEmpty()) return null;
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] hash = d.digest((PREFIX + auth0Sub).getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest gives 64 chars, two per byte with the high nibble first.
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // Java bytes are signed, so this masks to 0..255; e.g. (byte)0xA5 is -91, becomes
                // 165, and is rendered "a5".
                int v = hash[i] & 0xFF;
                out[i * 2] = HEX[v >>> 4];
                out[i * 2 + 1] = HEX[v & 0x0F];
            }
            return new String(out);
        } catch (Exception e) {
            // Hashing failure is reported as "no tag" rather than thrown to the caller.
            return null;
        }
    }
}
