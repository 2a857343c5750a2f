/*
 * Uses reflection to replace Android's static default Typeface fields with one bundled font, so
 * text that relies on the system defaults draws with it. All four typefaces load from the same
 * resource, so regular, bold and italic look alike. The fields are static, so the change holds for
 * the whole process after the call. Any exception is swallowed: if a lookup fails partway, fields
 * set earlier stay replaced and later ones keep their system values.
 */
package com.renvaren.dmd2_utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;

public class Fonts {


    /**
     * Using reflection to override default typeface
     */
    public static void setFontAppWide(Context context) {
        try {
            Typeface fontBold = ResourcesCompat.getFont(context, R.font.boldfont);
            Typeface fontItalic = ResourcesCompat.getFont(context, R.font.boldfont);
            Typeface fontBoldItalic = ResourcesCompat.getFont(context, R.font.boldfont);
            Typeface fontDefault  = ResourcesCompat.getFont(context,  R.font.boldfont);

            Field field = Typeface.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, fontDefault);

            field = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            field.setAccessible(true);
            field.set(null, fontBold);

            field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, fontDefault);

            field = Typeface.class.getDeclaredField("SANS_SERIF");
            field.setAccessible(true);
            field.set(null, fontDefault);

            field = Typeface.class.getDeclaredField("SERIF");
            field.setAccessible(true);
            field.set(null, fontDefault);

            // The sDefaults array is indexed by style constant: NORMAL 0, BOLD 1, ITALIC 2,
            // BOLD_ITALIC 3. The order of the array elements must follow that indexing.
            field = Typeface.class.getDeclaredField("sDefaults");
            field.setAccessible(true);
            field.set(null, new Typeface[]{
                    fontDefault, fontBold, fontItalic, fontBoldItalic
            });
        } catch (Exception e) {

        }
    }
}
