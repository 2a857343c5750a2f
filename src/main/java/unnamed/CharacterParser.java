/*
 * Parses one sign character at an offset. A '-' calls the sink with true, and a '+' calls it with
 * false, but only when allowPlus is set; both advance by one. Any other character yields a failure
 * whose message is built lazily.
 */
package unnamed;

public final class CharacterParser implements Parser {
   public final HeaderSink action;
   public final boolean allowPlus;
   public final String expected;

   public CharacterParser(HeaderSink action, boolean allowPlus, String expected) {
      action.getClass();
      expected.getClass();
      this.action = action;
      this.allowPlus = allowPlus;
      this.expected = expected;
   }

   @Override
   public Object parse(Object state, CharSequence text, int offset) {
      text.getClass();
      // Running out of input is not a failure: nothing is consumed, no sink call is made, and
      // parsing continues at the same offset.
      if (offset >= text.length()) {
         return ParseResult.Companion.continueAt(offset);
      } else {
         char ch = text.charAt(offset);
         if (ch == '-') {
            this.action.invoke(state, true);
            return ParseResult.Companion.continueAt(offset + 1);
         } else if (ch == '+' && this.allowPlus) {
            this.action.invoke(state, false);
            return ParseResult.Companion.continueAt(offset + 1);
         } else {
            // The message lambda runs only if the failure gets described; e.g. input 'x' gives
            // "Expected " + expected + " but got x".
            return ParseResult.Companion.failAt(offset, () -> {
               return describeMismatch(this, ch);
            });
         }
      }
   }

   @Override
   public String toString() {
      return this.expected;
   }

   public static String describeMismatch(CharacterParser parser, char ch) {
      return "Expected " + parser.expected + " but got " + ch;
   }
}
