/*
 * Throws a ProcessException whose message is the text followed by the number.
 */
package unnamed;

public final class ErrorThrower {
   public static void failWithMessage(String message, long value) {
      throw new ProcessException((new StringBuilder(message)).append(value).toString());
   }
}
