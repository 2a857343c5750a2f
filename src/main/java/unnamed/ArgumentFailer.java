/*
 * Throws an IllegalArgumentException whose message is the prefix followed directly by the decimal
 * int, with no separator.
 */
package unnamed;

public final class ArgumentFailer {
    public static void throwIllegalArgument(String prefix, int nextByte) {
        StringBuilder message = new StringBuilder(prefix);
        message.append(nextByte);
        throw new IllegalArgumentException(message.toString());
    }
}
