package com.renvaren.dmd2launcher.Map.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUnits {

    /**
     * Groups: a lazy prefix, the number (digits, dots, commas), then trailing letters. "$3.50 min"
     * gives "$", "3.50", " min". Text without trailing letters, such as "42", doesn't match and is
     * shown as-is.
     */
    private static final Pattern PREFIX_NUM_AND_UNIT =
            Pattern.compile("^\\s*(.*?)([0-9.,]+)(\\s*[A-Za-z]+)\\s*$");

    /**
     * Sets the text on TextView, shrinking the prefix and the trailing unit
     * (e.g. "$" and "min" in "$3.50 min") by unitScale (0.0..1.0). The number stays normal.
     */
    public static void setTextWithSmallUnit(TextView tv, String input, float unitScale) {
        if (input == null) {
            tv.setText("");
            return;
        }

        Matcher m = PREFIX_NUM_AND_UNIT.matcher(input);
        if (!m.matches()) {
            tv.setText(input);
            return;
        }

        String prefix = m.group(1) == null ? "" : m.group(1); // may include "$ "
        String number = m.group(2);                           // "3.50"
        String unit   = m.group(3) == null ? "" : m.group(3).trim(); // "min", "mph", etc.

        // Rebuild display text: prefix + number + one space + unit
        String text = prefix + number + " " + unit;

        int prefixLen = prefix.length();
        // This is the index just past the number. For "$3.50 min" it is 5, so the unit span covers
        // 5..9.
        int availLen  = number.length() + prefixLen;

        SpannableString ss = new SpannableString(text);

        if (prefixLen > 0) {
            ss.setSpan(
                    new RelativeSizeSpan(unitScale),
                    0,
                    prefixLen,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // The unit group needs at least one letter, so this holds for every matched input.
        if (availLen < text.length()) {
            ss.setSpan(
                    new RelativeSizeSpan(unitScale),
                    availLen,
                    text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        tv.setText(ss);
    }
}
