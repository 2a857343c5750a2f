package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user's in-app language choice: one persisted preference holding either
 * {@link #FOLLOW_SYSTEM} ("") or a concrete BCP-47 tag (e.g. "it", "en").
 * <p>
 * The choice is applied by wrapping a context via {@link #wrap} (a
 * {@code Configuration.setLocale(...)} override) and by seeding
 * {@link Locale#getDefault()}.
 */
public final class AppLocale {

    private static final String PREFS_NAME = "app_locale_prefs";
    private static final String KEY_LANGUAGE = "app_language";

    /** Blank selection = follow the system locale (see {@link #resolved()}). */
    public static final String FOLLOW_SYSTEM = "";

    private static String currentTag = FOLLOW_SYSTEM;

    private AppLocale() {}

    /** Loads the persisted selection and seeds
     *  {@link Locale#getDefault()} so anything reading the default Java locale
     *  (number formatting, date formats, …) agrees with what {@link #wrap} applies
     *  to a context, not just string resources. */
    public static void init(@NonNull Context context) {
        currentTag = read(context);
        // Seeding here keeps anything formatted with the default Java locale in step with what
        // wrap() applies.
        Locale.setDefault(resolved());
    }

    /** The persisted selection ("" / follow-system, or a BCP-47 tag). */
    @NonNull
    public static String getCurrentTag() {
        return currentTag;
    }

    public static boolean isFollowingSystem() {
        return FOLLOW_SYSTEM.equals(currentTag);
    }

    /**
     * The concrete {@link Locale} this app should render with: an explicit
     * selection, or the system locale ({@link #systemLocale()}) when "follow system"
     * is chosen or the stored tag has no language.
     */
    @NonNull
    public static Locale resolved() {
        if (FOLLOW_SYSTEM.equals(currentTag)) {
            return systemLocale();
        }
        // forLanguageTag never throws; an ill-formed tag yields a Locale with an empty language,
        // which is caught below.
        Locale parsed = Locale.forLanguageTag(currentTag);
        // Never hand Android a locale without a language.
        if (parsed.getLanguage().isEmpty()) {
            return systemLocale();
        }
        return parsed;
    }

    /** The device's system locale, read via {@link Resources#getSystem()};
     *  {@link Locale#US} if there is none. */
    @NonNull
    public static Locale systemLocale() {
        // The emptiness check keeps get(0) from running on an empty LocaleList.
        Locale system = Resources.getSystem().getConfiguration().getLocales().isEmpty()
                ? null
                : Resources.getSystem().getConfiguration().getLocales().get(0);
        return system != null ? system : Locale.US;
    }

    /** Applies {@code tag} (a BCP-47 tag, or {@link #FOLLOW_SYSTEM} for "") and
     *  persists it synchronously. */
    public static void setLanguage(@NonNull Context context, @Nullable String tag) {
        currentTag = normalise(tag);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes before returning, so the choice survives an activity recreate or process
        // restart that follows immediately.
        prefs.edit().putString(KEY_LANGUAGE, currentTag).commit();
        // Only the default Java locale changes here; existing contexts keep their resources until
        // they are wrapped again via wrap().
        Locale.setDefault(resolved());
    }

    /** Returns a context whose resources apply {@link #resolved()} (and the
     *  right LTR/RTL layout direction). */
    @NonNull
    public static Context wrap(@NonNull Context base) {
        // A fresh Configuration leaves every other field undefined, so createConfigurationContext
        // overrides only locale and layout direction and takes the rest from base.
        Configuration config = new Configuration();
        applyTo(config);
        return base.createConfigurationContext(config);
    }

    /** Mutates {@code config} in place with the resolved locale + direction —
     *  for callers that want to apply it to an existing configuration instead of
     *  deriving a new context. */
    public static void applyTo(@NonNull Configuration config) {
        Locale resolved = resolved();
        config.setLocale(resolved);
        // Direction follows the locale: "ar" or "he" give RTL, "it" gives LTR.
        config.setLayoutDirection(resolved);
    }

    /** The BCP-47 tags offered in the language picker: "en" (always) plus every
     *  tag in {@code R.array.app_locales}, without duplicates. */
    @NonNull
    public static List<String> shippedTags(@NonNull Context context) {
        List<String> tags = new ArrayList<>();
        // Added first, so "en" is always index 0 and an "en" entry in the array is dropped as a
        // duplicate.
        tags.add("en");
        try {
            String[] fromResources = context.getResources().getStringArray(R.array.app_locales);
            for (String tag : fromResources) {
                if (tag != null && !tag.isEmpty() && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        } catch (Resources.NotFoundException ignored) {
            // No app_locales array resolvable — keep just English rather than an empty list.
        }
        return tags;
    }

    /** The endonym for {@code tag}, for display in the picker ("Italiano",
     *  "English"). Falls back to the raw tag if none can be derived. */
    @NonNull
    public static String displayName(@NonNull String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        // The name is given in the language itself: "it" gives "italiano", capitalised below to
        // "Italiano" using that locale's case rules.
        String name = locale.getDisplayName(locale);
        if (name == null || name.isEmpty()) {
            return tag;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    @NonNull
    private static String read(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored values pass through the same normalise() as writes, so a malformed stored tag
        // reads as FOLLOW_SYSTEM.
        return normalise(prefs.getString(KEY_LANGUAGE, FOLLOW_SYSTEM));
    }

    /** The same validation on read and write: null, blank or language-less
     *  tags become {@link #FOLLOW_SYSTEM}, others are trimmed. */
    @NonNull
    private static String normalise(@Nullable String tag) {
        if (tag == null) {
            return FOLLOW_SYSTEM;
        }
        String trimmed = tag.trim();
        if (trimmed.isEmpty()) {
            return FOLLOW_SYSTEM;
        }
        // Reject anything Locale can't resolve a real language code from —
        // garbage yields a language-less Locale.
        if (Locale.forLanguageTag(trimmed).getLanguage().isEmpty()) {
            return FOLLOW_SYSTEM;
        }
        return trimmed;
    }
}
