/*
 * Parses a mode name: only exact "cubic" gives CUBIC, all else NO.
 */
package unnamed;

public enum ExpandMode {
    NO,
    CUBIC;

    public static ExpandMode fromName(String mode) {
        if ("cubic".equals(mode))
            return CUBIC;

        return NO;
    }
}
