/*
 * Keeps the app language as a tag in private shared preferences and in the static currentLanguage,
 * and turns it into a Locale for the JVM default and for configurations. An empty tag means
 * following the system locale. normalizeLanguageTag turns null, blank or unparseable input into
 * that empty tag. Call initLocale before wrapContext or applyLocale, because until a language is
 * loaded or saved they see an empty tag and use the system locale.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.renvaren.dmdplayground.LayoutIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Centralized locale helpers for app locale storage and wrapping contexts.
 */
public abstract class LocaleUtils {

    private static final String PREFS_NAME = "app_locale_prefs";
    private static final String KEY_LANGUAGE = "app_language";

    /**
     * Empty means system locale. Values set by this class have always been normalized first.
     */
    public static String currentLanguage = "";

    /** Cache of capitalized display names per language tag. */
    public static final ConcurrentHashMap<String, String> displayNameCache = new ConcurrentHashMap<>();

    public static void initLocale(Context context) {
        currentLanguage = loadSavedLanguage(context);
        Locale.setDefault(resolveLocale());
    }

    public static void applyLocale(Configuration configuration) {
        Locale locale = resolveLocale();
        configuration.setLocale(locale);
        // The layout direction follows the locale, so right-to-left languages mirror their
        // layouts.
        configuration.setLayoutDirection(locale);
    }

    public static void saveLanguage(Context context, String language) {
        // For example, " fr " is stored as "fr", and null or blank is stored as "", which selects
        // the system locale.
        currentLanguage = normalizeLanguageTag(language);

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the choice is persisted before the default locale
        // changes.
        preferences.edit()
                .putString(KEY_LANGUAGE, currentLanguage)
                .commit();

        Locale.setDefault(resolveLocale());
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    public static boolean isSystemDefaultLanguage() {
        return "".equals(currentLanguage);
    }

    public static List<String> getAvailableLanguages(Context context) {
        List<String> languages = new ArrayList<>();
        // "en" always comes first. Later null, empty or duplicate entries are skipped, so the
        // array ["en","de","de"] gives ["en","de"].
        languages.add("en");

        try {
            String[] supported = context.getResources().getStringArray(LayoutIds.supported_languages);
            for (String language : supported) {
                if (language != null && !language.isEmpty() && !languages.contains(language)) {
                    languages.add(language);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }

        return languages;
    }

    public static String getDisplayName(String languageTag) {
        String cached = displayNameCache.get(languageTag);
        if (cached != null) return cached;

        Locale locale = Locale.forLanguageTag(languageTag);
        String displayName = locale.getDisplayName(locale);
        String capitalized;
        if (displayName == null || displayName.isEmpty()) {
            // A tag with no known display name is shown and cached as the raw tag.
            capitalized = languageTag;
        } else {
            capitalized = displayName.substring(0, 1).toUpperCase(locale) + displayName.substring(1);
        }
        displayNameCache.put(languageTag, capitalized);
        return capitalized;
    }

    public static Context wrapContext(Context baseContext) {
        // A fresh Configuration carries only the locale and layout direction, so the wrapped
        // context keeps the base context's other settings.
        Configuration configuration = new Configuration();
        applyLocale(configuration);
        return baseContext.createConfigurationContext(configuration);
    }

    public static String loadSavedLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return normalizeLanguageTag(preferences.getString(KEY_LANGUAGE, ""));
    }

    public static Locale resolveLocale() {
        if ("".equals(currentLanguage)) {
            return getSystemLocale();
        }

        Locale locale = Locale.forLanguageTag(currentLanguage);
        // If the stored tag has no language part, the system locale is used.
        return locale.getLanguage().isEmpty() ? getSystemLocale() : locale;
    }

    public static String normalizeLanguageTag(String languageTag) {
        if (languageTag == null) {
            return "";
        }

        String cleaned = languageTag.trim();
        if (cleaned.isEmpty()) {
            return "";
        }

        Locale locale = Locale.forLanguageTag(cleaned);
        // The trimmed input is returned as typed, not in canonical form: "en-us" stays "en-us",
        // while a tag with no language part becomes "".
        return locale.getLanguage().isEmpty() ? "" : cleaned;
    }

    public static Locale getSystemLocale() {
        Configuration systemConfiguration = Resources.getSystem().getConfiguration();
        Locale systemLocale = systemConfiguration.getLocales().isEmpty()
                ? null
                : systemConfiguration.getLocales().get(0);
        // The system's first preferred locale is used, or Locale.US if the list is empty.
        return systemLocale != null ? systemLocale : Locale.US;
    }
}
