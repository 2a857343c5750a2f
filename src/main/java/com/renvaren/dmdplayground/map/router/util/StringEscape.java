/*
 * Escapes a string by swapping each listed character for its replacement text, with preset tables
 * for XML and JavaScript string literals. escape only builds a new string from the first character
 * that needs escaping, so a string with nothing to escape comes back as the same instance.
 */
package com.renvaren.dmdplayground.map.router.util;

/**
 * Small string-escaping helpers.
 */
public abstract class StringEscape {
  /**
   * Index-aligned with xmlEntities: the character at position j becomes the string at position j,
   * so both arrays must keep the same length and order.
   */
  public static char[] xmlChars = {'&', '<', '>', '\'', '"', '\t', '\n', '\r'};
  public static String[] xmlEntities =
      {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;", "&#x9;", "&#xA;", "&#xD;"};

  /**
   * Index-aligned with jsEscapes in the same way as the XML pair.
   */
  public static char[] jsChars = {'\'', '"', '\\', '/'};
  public static String[] jsEscapes = {"\\'", "\\\"", "\\\\", "\\/"};

  /** Escapes unsafe XML characters with entities. */
  public static String escapeXml(String s) {
    return escape(s, xmlChars, xmlEntities);
  }

  /** Escapes unsafe JavaScript string literal characters with escapes. */
  public static String escapeJs(String s) {
    return escape(s, jsChars, jsEscapes);
  }

  /**
   * For example, escapeXml("a<b") copies "a" into the builder when it reaches '<', appends "&lt;",
   * then appends 'b', giving "a&lt;b". A null s throws at s.length().
   */
  public static String escape(String s, char[] chars, String[] replacements) {
    StringBuilder builder = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int j;
      // Finding a match breaks out of the labelled block to the replacement code below; a plain
      // character reaches the continue instead and is only copied once a builder exists.
      check_char:
      {
        for (j = 0; j < chars.length; j++) {
          if (c == chars[j]) {
            break check_char;
          }
        }
        if (builder != null && j == chars.length) {
          builder.append(c);
        }
        continue;
      }
      if (builder == null) {
        builder = new StringBuilder(s.substring(0, i));
      }
      builder.append(replacements[j]);
    }
    return builder == null ? s : builder.toString();
  }
}
