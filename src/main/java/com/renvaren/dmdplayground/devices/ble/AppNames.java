/*
 * Turns reverse-domain app identifiers into short display names, first from a fixed static table
 * and otherwise by capitalizing the text after the last dot. A null or blank identifier gets a
 * fixed default label.
 */
package com.renvaren.dmdplayground.devices.ble;

import java.util.HashMap;
import java.util.Map;

public abstract class AppNames {
    /**
     * Filled once in the static initializer. Lookups are exact and case-sensitive, so an
     * identifier that differs from an entry only in letter case misses it and goes to the
     * fallback.
     */
    public static final Map<String, String> APP_NAMES = new HashMap<>();

    static {
        // Apple Default Apps
        APP_NAMES.put("com.apple.mobilephone", "Phone");
        APP_NAMES.put("com.apple.MobileSMS", "Messages");
        APP_NAMES.put("com.apple.mobilemail", "Mail");
        APP_NAMES.put("com.apple.mobilecal", "Calendar");
        APP_NAMES.put("com.apple.reminders", "Reminders");
        APP_NAMES.put("com.apple.mobilenotes", "Notes");
        APP_NAMES.put("com.apple.mobileslideshow", "Photos");
        APP_NAMES.put("com.apple.MobileStore", "App Store");
        APP_NAMES.put("com.apple.Maps", "Maps");
        APP_NAMES.put("com.apple.facetime", "FaceTime");
        APP_NAMES.put("com.apple.Music", "Music");
        APP_NAMES.put("com.apple.podcasts", "Podcasts");
        APP_NAMES.put("com.apple.tv", "TV");
        APP_NAMES.put("com.apple.weather", "Weather");
        APP_NAMES.put("com.apple.Health", "Health");
        APP_NAMES.put("com.apple.Passbook", "Wallet");
        APP_NAMES.put("com.apple.findmy", "Find My");

        // Popular Third-Party Apps
        APP_NAMES.put("net.whatsapp.WhatsApp", "WhatsApp");
        APP_NAMES.put("com.burbn.instagram", "Instagram");
        APP_NAMES.put("com.facebook.Facebook", "Facebook");
        APP_NAMES.put("com.facebook.Messenger", "Messenger");
        APP_NAMES.put("com.atebits.Tweetie2", "X");
        APP_NAMES.put("com.toyopagroup.picaboo", "Snapchat");
        APP_NAMES.put("com.google.Gmail", "Gmail");
        APP_NAMES.put("com.google.ios.youtube", "YouTube");
        APP_NAMES.put("com.google.hangouts", "Google Chat");
        APP_NAMES.put("com.spotify.client", "Spotify");
        APP_NAMES.put("com.tinyspeck.chatlyio", "Slack");
        APP_NAMES.put("com.hammerandchisel.discord", "Discord");
        APP_NAMES.put("ph.telegra.Telegraph", "Telegram");
        APP_NAMES.put("com.microsoft.Office.Outlook", "Outlook");
        APP_NAMES.put("com.microsoft.skype.teams", "Teams");
        APP_NAMES.put("com.skype.skype", "Skype");
        APP_NAMES.put("com.amazon.Amazon", "Amazon");
        APP_NAMES.put("com.ubercab.UberClient", "Uber");
        APP_NAMES.put("com.netflix.Netflix", "Netflix");
    }

    public static String getAppName(String identifier) {
        // The trim only catches input that is all whitespace; a non-blank identifier is used below
        // without trimming.
        if (identifier == null || identifier.trim().isEmpty()) {
            return "iPhone";
        }

        String mapped = APP_NAMES.get(identifier);
        if (mapped != null) {
            return mapped;
        }

        // Fallback example: "com.example.weatherapp" yields "weatherapp", which is returned as
        // "Weatherapp". An identifier with no dot, such as "notes", is used whole and becomes
        // "Notes".
        int separator = identifier.lastIndexOf('.');
        // When the dot is the last character, as in "org.sample.", nothing follows it, so the
        // whole identifier is kept and returned as "Org.sample.".
        String fallback = (separator >= 0 && separator < identifier.length() - 1)
                ? identifier.substring(separator + 1)
                : identifier;

        if (fallback.isEmpty()) {
            fallback = identifier;
        }

        // Only the first character is uppercased and the rest keeps its case, so "myApp" becomes
        // "MyApp".
        return Character.toUpperCase(fallback.charAt(0)) + fallback.substring(1);
    }
}
