package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the voice-specific language preference for navigation voice prompts.
 * This is separate from the app's UI locale in {@link LocaleUtils}.
 */
public abstract class VoiceLocaleManager {

    private static final String PREFS_NAME = "voice_locale_prefs";
    private static final String KEY_VOICE_LANGUAGE = "voice_language";

    /**
     * "" means no voice override; the UI language applies.
     */
    public static volatile String language = "";
    public static volatile boolean languageLoaded = false;
    public static volatile Context appliedContext = null;
    public static volatile String savedLanguage = null;

    /**
     * Returns a voice-localized context for the given base context (UI-language fallback).
     */
    public static Context localize(Context origin) {
        // Null in gives null out.
        if (origin == null) {
            return null;
        }
        // No override → origin is already the UI-localized context.
        String lang = getVoiceLanguage(origin);
        String uiLang = LocaleUtils.resolveLocale().toLanguageTag();
        // Same language, with the voice region unset or equal to the UI region, needs no separate
        // context.
        if (!needsLocaleUpdate(lang, uiLang)) {
            return origin;
        }
        // Reuse the cached context when the language is unchanged, otherwise rebuild.
        if (appliedContext != null && lang.equals(savedLanguage)) {
            return appliedContext;
        }
        try {
            Context localized = createLocalizedContext(origin, Locale.forLanguageTag(lang));
            appliedContext = localized;
            savedLanguage = lang;
            return localized;
        } catch (Throwable t) {
            // On failure return origin unchanged.
            return origin;
        }
    }

    /**
     * @return the override language tag (e.g. "ja"), or {@code ""} if the user has not chosen one.
     */
    public static String getVoiceLanguage(Context context) {
        // Loaded from preferences once. Later changes arrive only through saveVoiceLanguage. With
        // a null context and nothing loaded, "" is returned.
        if (!languageLoaded && (context != null)) {
            loadVoiceLanguage(context);
        }
        return language;
    }

    public static void loadVoiceLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value is normalized, so a tag with no language reads as "".
        language = normalizeLanguageTag(prefs.getString(KEY_VOICE_LANGUAGE, ""));
        languageLoaded = true;
    }

    /**
     * @return true when the user has chosen a voice language.
     */
    public static boolean hasVoiceLanguage(Context context) {
        return !"".equals(getVoiceLanguage(context));
    }

    public static Context createLocalizedContext(Context context, Locale locale) {
        Configuration config = new Configuration();
        config.setLocale(locale);
        // The application context is preferred, so the cached localized context does not keep the
        // given context, such as an activity, alive.
        if (context.getApplicationContext() != null) {
            return context.getApplicationContext().createConfigurationContext(config);
        }
        return context.createConfigurationContext(config);
    }

    /**
     * True when {@code voiceTag} names a language that differs from {@code uiTag}, or a region
     * that differs from the UI region when the voice tag specifies one.
     */
    public static boolean needsLocaleUpdate(String voiceTag, String uiTag) {
        if ((voiceTag == null) || voiceTag.isEmpty()) {
            return false;
        }
        // A tag that parses to no language never triggers an update. For example, "en-GB" against
        // "en-US" returns true, while "en" against "en-US" returns false.
        Locale voice = Locale.forLanguageTag(voiceTag);
        if (voice.getLanguage().isEmpty()) {
            return false;
        }
        Locale ui = Locale.forLanguageTag(uiTag == null ? "" : uiTag);
        if (!voice.getLanguage().equals(ui.getLanguage())) {
            return true;
        }
        if (!voice.getCountry().isEmpty() && !voice.getCountry().equals(ui.getCountry())) {
            return true;
        }
        return false;
    }

    /**
     * Normalizes a stored tag. A BCP-47 tag with a non-blank language is kept (trimmed);
     * anything else becomes {@code ""}.
     */
    public static String normalizeLanguageTag(String tag) {
        if (tag == null) {
            return "";
        }
        String trimmed = tag.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        Locale locale = Locale.forLanguageTag(trimmed);
        if (locale.getLanguage().isEmpty()) {
            return "";
        }
        return trimmed;
    }

    public static void saveVoiceLanguage(Context context, String tag) {
        // Memory is updated before the write. commit() writes synchronously on the calling thread.
        language = normalizeLanguageTag(tag);
        languageLoaded = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_VOICE_LANGUAGE, language).commit();
    }

    /** Language tags to show: English always, other available languages when localeMismatch accepts them. */
    public static List<String> listVoiceLanguages(Context context) {
        List<String> tags = new ArrayList<>();
        // Stays null if building the English names fails, and is still passed to localeMismatch.
        String[] english = null;
        try {
            english = getLocalizedLanguageNames(
                    createLocalizedContext(context, Locale.ENGLISH));
        } catch (Throwable ignored) {
        }
        for (String tag : LocaleUtils.getAvailableLanguages(context)) {
            // English is listed without any localeMismatch check.
            if ("en".equals(tag)) {
                tags.add(tag);
                continue;
            }
            String[] localized = null;
            try {
                localized = getLocalizedLanguageNames(
                        createLocalizedContext(context, Locale.forLanguageTag(tag)));
            } catch (Throwable ignored) {
            }
            if (localeMismatch(Locale.forLanguageTag(tag).getLanguage(), localized, english)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * A true result keeps the device locale. That happens for English variants, failed lookups,
     * differing array lengths, or any probe string that differs from English. Null device entries
     * are skipped.
     */
    public static boolean localeMismatch(String language, String[] device,
                                          String[] english) {
        if (language == null || language.isEmpty() || "en".equals(language)
                || device == null || english == null || device.length != english.length) {
            return true;
        }
        for (int index = 0; index < device.length; index++) {
            if (device[index] != null && !device[index].equals(english[index])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns two probe strings, or null when the context is null or a lookup throws.
     */
    public static String[] getLocalizedLanguageNames(Context localizedContext) {
        if (localizedContext == null) return null;
        try {
            return new String[]{
                    localizedContext.getString(ResourceIds2.nav_destination),
                    localizedContext.getString(ResourceIds2.nav_turn_left)
            };
        } catch (Throwable t) {
            return null;
        }
    }
}
