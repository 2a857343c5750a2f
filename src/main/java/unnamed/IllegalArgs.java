/*
 * Always throws IllegalArgumentException with message prefix, long, ": ", double; "bad " with 3
 * and 0.5 gives "bad 3: 0.5".
 */
package unnamed;

public final class IllegalArgs {
    public static void throwIllegalArgument(String prefix, long longValue, double doubleValue) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(longValue).append(": ").append(doubleValue).toString());
    }
}
