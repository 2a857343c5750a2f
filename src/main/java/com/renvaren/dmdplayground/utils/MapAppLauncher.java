/*
 * Builds the list of installed apps that can show or navigate to a coordinate, and launches the
 * one picked. findNavigationOptions gathers candidates into a map keyed by package from three
 * sources in order: the Google navigation scheme when tapAction is 1, a generic geo: intent, and
 * the per-app URI templates in MAP_APPS. It then sorts them by their index in NAVIGATION_PACKAGES
 * and then by label. Each LaunchOption carries an intent already pinned to its package, which
 * launchIntent starts in a new task. Coordinates are formatted with Locale.US and six decimals, so
 * the decimal separator is a dot whatever the device locale.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class MapAppLauncher {

    // URI templates per app: %1$ latitude, %2$ longitude, %3$ encoded label.
    public static final MapApp[] MAP_APPS = new MapApp[]{
            new MapApp("com.waze",
                    "waze://?ll=%1$.6f,%2$.6f",
                    "waze://?ll=%1$.6f,%2$.6f&navigate=yes"),
            new MapApp("com.sygic.aura",
                    "com.sygic.aura://coordinate|%2$.6f|%1$.6f|show",
                    "com.sygic.aura://coordinate|%2$.6f|%1$.6f|drive"),
            new MapApp("ru.yandex.yandexnavi",
                    null,
                    "yandexnavi://build_route_on_map?lat_to=%1$.6f&lon_to=%2$.6f"),
            new MapApp("ru.yandex.yandexmaps",
                    "yandexmaps://maps.yandex.ru/?pt=%2$.6f,%1$.6f&z=16",
                    null),
            new MapApp("com.mapswithme.maps.pro",
                    "mapsme://map?ll=%1$.6f,%2$.6f&n=%3$s&z=16",
                    null)
    };

    // Sort order of known apps in the result list; unknown packages go last.
    public static final String[] NAVIGATION_PACKAGES = new String[]{
            "com.google.android.apps.maps",
            "com.waze",
            "net.osmand",
            "net.osmand.plus",
            "app.organicmaps",
            "com.here.app.maps",
            "com.sygic.aura",
            "com.generalmagic.magicearth",
            "com.tomtom.gplay.navapp",
            "com.mapswithme.maps.pro",
            "ru.yandex.yandexnavi",
            "ru.yandex.yandexmaps",
            "com.huawei.maps.app",
            "menion.android.locus",
            "menion.android.locus.pro"
    };

    /**
     * One launchable candidate. The intent is already restricted to packageName, icon is null when
     * it could not be loaded, and a lower priority sorts earlier.
     */
    public static final class LaunchOption {
        public final String packageName;
        public final String label;
        public final Drawable icon;
        public final Intent intent;
        public final boolean isNavigation;
        public final int priority;

        public LaunchOption(String packageName, String label, Drawable icon,
                            Intent intent, boolean isNavigation, int priority) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.intent = intent;
            this.isNavigation = isNavigation;
            this.priority = priority;
        }
    }

    /**
     * Same result as createGeoIntent; no app-specific scheme is involved.
     */
    public static Intent createMapIntent(double latitude, double longitude, String label) {
        return createGeoIntent(latitude, longitude, label);
    }

    /**
     * The label is cleaned first, so a label that is null, empty or only parentheses and spaces
     * produces the form without a name.
     */
    public static Intent createGeoIntent(double latitude, double longitude, String label) {
        String cleanLabel = cleanLabel(label);
        // For example, 1.5, 2.25 and "Home" give geo:1.500000,2.250000?q=1.500000,2.250000(Home).
        // The label is URI-encoded, and its own parentheses were already replaced so they cannot
        // close the name early.
        String uri = cleanLabel == null
                ? String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f",
                latitude, longitude, latitude, longitude)
                : String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                latitude, longitude, latitude, longitude, Uri.encode(cleanLabel));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Carries only the destination coordinates; no label is passed on this scheme.
     */
    public static Intent createGoogleNavigationIntent(double latitude, double longitude) {
        String uri = String.format(Locale.US,
                "google.navigation:q=%.6f,%.6f", latitude, longitude);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Returns an empty list when context or its PackageManager is null. A tapAction of 1 selects
     * navigate templates and marks the template options as navigation; any other value selects
     * view templates.
     */
    public static List<LaunchOption> findNavigationOptions(Context context, double latitude,
                                                           double longitude, String label,
                                                           int tapAction) {
        List<LaunchOption> options = new ArrayList<>();
        if (context == null) {
            return options;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return options;
        }
        String ownPackage = context.getPackageName();
        // One option per package; insertion order is kept, but the final sort decides the order
        // shown.
        Map<String, LaunchOption> byPackage = new LinkedHashMap<>();

        // Added before the geo intent so that apps answering both keep the navigation intent,
        // because addLaunchOptions skips packages already present.
        if (tapAction == 1) {
            addLaunchOptions(packageManager, byPackage, ownPackage,
                    createGoogleNavigationIntent(latitude, longitude), true);
        }
        addLaunchOptions(packageManager, byPackage, ownPackage,
                createGeoIntent(latitude, longitude, label), false);

        String cleanLabel = cleanLabel(label);
        // Only templates that contain %3$s use the name; String.format ignores the extra arguments
        // for the others, and an empty name is passed when there is no label.
        String encodedName = Uri.encode(cleanLabel == null ? "" : cleanLabel);
        // Template options are added only when the app's own package resolves the intent, and put
        // replaces any generic geo or navigation option stored earlier for that package.
        for (MapApp app : MAP_APPS) {
            String template = tapAction == 1 ? app.navigateTemplate : app.viewTemplate;
            if (template == null) {
                continue;
            }
            Intent intent;
            try {
                // A template that fails to format or parse skips only that app.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                        Locale.US, template, latitude, longitude, encodedName)));
            } catch (Exception e) {
                continue;
            }
            intent.setPackage(app.packageName);
            if (canHandleIntent(packageManager, intent)) {
                byPackage.put(app.packageName, new LaunchOption(
                        app.packageName,
                        loadAppLabel(packageManager, app.packageName, null),
                        loadAppIcon(packageManager, app.packageName),
                        intent,
                        tapAction == 1,
                        packagePriority(app.packageName)));
            }
        }

        options.addAll(byPackage.values());
        // For example, Google Maps (priority 0) precedes Waze (1); two unlisted apps both get 115
        // and fall back to a case-insensitive label order. Labels are never null here because
        // loadAppLabel falls back to the package name.
        Collections.sort(options, (first, second) -> {
            if (first.priority != second.priority) {
                return Integer.compare(first.priority, second.priority);
            }
            return first.label.compareToIgnoreCase(second.label);
        });
        return options;
    }

    /**
     * Returns false for a null context or intent, or when starting the activity throws, such as
     * when no activity matches; the failure is logged rather than rethrown.
     */
    public static boolean launchIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        try {
            // Works on a copy so the caller's intent does not gain the flag;
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
            Intent launch = new Intent(intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return true;
        } catch (Exception e) {
            Log.w("LocationAppTargets", "Failed to launch " + intent.getPackage(), e);
            return false;
        }
    }

    /**
     * Adds one option for each package that resolves intent, skipping activities without package
     * info. A query that throws is logged and adds nothing.
     */
    public static void addLaunchOptions(PackageManager packageManager,
                                        Map<String, LaunchOption> byPackage,
                                        String ownPackage, Intent intent,
                                        boolean isNavigation) {
        List<ResolveInfo> resolved;
        try {
            resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            Log.w("LocationAppTargets", "queryIntentActivities failed for " + intent.getData(), e);
            return;
        }
        if (resolved == null) {
            return;
        }
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null || info.activityInfo.packageName == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            // The calling app is never offered, and the first source to claim a package keeps it,
            // so duplicate activities from one app collapse to a single entry.
            if (packageName.equals(ownPackage) || byPackage.containsKey(packageName)) {
                continue;
            }
            // Each option gets its own copy pinned to the package so launching it skips the system
            // chooser.
            Intent launchIntent = new Intent(intent);
            launchIntent.setPackage(packageName);
            byPackage.put(packageName, new LaunchOption(packageName,
                    loadAppLabel(packageManager, packageName, info),
                    loadAppIcon(packageManager, packageName),
                    launchIntent,
                    isNavigation,
                    packagePriority(packageName)));
        }
    }

    /**
     * Tries the application label, then the resolved activity's label, then the package name,
     * treating exceptions and empty labels as misses; the result is non-null whenever packageName
     * is.
     */
    public static String loadAppLabel(PackageManager packageManager, String packageName,
                                      ResolveInfo fallback) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(appInfo);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception ignored) {
        }
        if (fallback != null) {
            try {
                CharSequence label = fallback.loadLabel(packageManager);
                if (label != null && label.length() > 0) {
                    return label.toString();
                }
            } catch (Exception ignored) {
            }
        }
        return packageName;
    }

    /**
     * Returns null instead of throwing when the package is gone or its icon cannot be loaded.
     */
    public static Drawable loadAppIcon(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Index in NAVIGATION_PACKAGES, e.g. com.waze gives 1; any unlisted package gets the list
     * length plus 100, which is 115 for the 15 entries, placing it after all listed ones.
     */
    public static int packagePriority(String packageName) {
        for (int i = 0; i < NAVIGATION_PACKAGES.length; i++) {
            if (NAVIGATION_PACKAGES[i].equals(packageName)) {
                return i;
            }
        }
        return NAVIGATION_PACKAGES.length + 100;
    }

    /**
     * True only when at least one default-category activity matches; a query that throws counts as
     * false.
     */
    public static boolean canHandleIntent(PackageManager packageManager, Intent intent) {
        try {
            List<ResolveInfo> resolved = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolved != null && !resolved.isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Parentheses become spaces and the ends are trimmed, so "(Home)" gives "Home" and "()" gives
     * null; inner spacing is kept, so "A (B)" gives "A  B". Null in gives null out.
     */
    public static String cleanLabel(String label) {
        if (label == null) {
            return null;
        }
        String result = label.replace('(', ' ').replace(')', ' ').trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * A null template means the app is not offered in that mode and is skipped by
     * findNavigationOptions.
     */
    public static final class MapApp {
        public final String packageName;
        public final String viewTemplate;
        public final String navigateTemplate;

        public MapApp(String packageName, String viewTemplate, String navigateTemplate) {
            this.packageName = packageName;
            this.viewTemplate = viewTemplate;
            this.navigateTemplate = navigateTemplate;
        }
    }
}
