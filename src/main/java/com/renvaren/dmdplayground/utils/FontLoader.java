package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The typefaces the screens set on their text: the bold (title) and regular faces of the family
 * chosen in {@link FontPrefs}, resolved through {@link FontCache}.
 */
public final class FontLoader {

    private static Context appContext;

    private FontLoader() {}

    private static Typeface bold(Context context) {
        if (context == null) context = appContext;
        if (context == null) return FontCache.systemBold();
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return FontCache.getBold(context);
    }

    private static Typeface regular(Context context) {
        if (context == null) context = appContext;
        if (context == null) return FontCache.systemRegular();
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return FontCache.getRegular(context);
    }

    /** The title face of the selected family. */
    public static Typeface getDefaultTypeface(Context context) { return bold(context); }
    public static Typeface getBoldTypeface(Context context) { return bold(context); }
    public static Typeface boldTypeface(Context context) { return bold(context); }
    public static Typeface getTypeface(Context context) { return bold(context); }
    public static Typeface getTypeface() { return bold(null); }

    /** The body face of the selected family. */
    public static Typeface getDefaultRegular(Context context) { return regular(context); }
    public static Typeface getRegularTypeface(Context context) { return regular(context); }
    public static Typeface regularTypeface(Context context) { return regular(context); }

    public static Typeface getBoldSans() { return FontCache.systemBold(); }

    /** The app-wide face of the selected family (its body face). */
    public static Typeface getSelectedTypeface(Context context) { return regular(context); }

    /** The app-wide face of the bundled default family. */
    public static Typeface getBundledTypeface(Context context) {
        return FontCache.getForFamily(context, FontPrefs.FAMILY_DEFAULT, false);
    }

    /** Sharp, anti-aliased rendering for a text view. */
    public static void applyTextFlags(TextView view) {
        FontCache.applySharpRendering(view);
    }

    /** The body face and sharp rendering. */
    public static void applyStyle(TextView view) {
        if (view == null) return;
        view.setTypeface(regular(view.getContext()));
        view.setPaintFlags(view.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        applyTextFlags(view);
    }
}
