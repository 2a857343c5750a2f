package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves which external map / navigation apps can open a given location, and
 * builds the {@link Intent}s to open it with — in either "show on map" or
 * "start navigating" mode.
 *
 * <p>Alongside the {@code geo:} / {@code google.navigation:} schemes, it uses the
 * deep-link schemes of a few map and navigation apps ({@link KnownApp}). Every
 * candidate is checked against the package manager, so only installed apps that
 * resolve the intent are returned.
 */
public final class LocationAppTargets {

    /** Show the place on a map. */
    public static final int MODE_SHOW = 0;

    /** Start turn-by-turn navigation to the place. */
    public static final int MODE_NAVIGATE = 1;

    private static final String TAG = "LocationAppTargets";

    private LocationAppTargets() { /* utility */ }

    // Apps reachable by their own deep-link scheme. {@code showUri} is null for
    // navigate-only entries and {@code navUri} for show-only ones. {@code %1$.6f}
    // is latitude, {@code %2$.6f} longitude, {@code %3$s} the url-encoded place
    // name (may be empty).
    private static final KnownApp[] KNOWN_APPS = new KnownApp[] {
            new KnownApp("com.waze",
                    "waze://?ll=%1$.6f,%2$.6f",
                    "waze://?ll=%1$.6f,%2$.6f&navigate=yes"),
            new KnownApp("com.sygic.aura",
                    "com.sygic.aura://coordinate|%2$.6f|%1$.6f|show",
                    "com.sygic.aura://coordinate|%2$.6f|%1$.6f|drive"),
            new KnownApp("ru.yandex.yandexnavi",
                    null,
                    "yandexnavi://build_route_on_map?lat_to=%1$.6f&lon_to=%2$.6f"),
            new KnownApp("ru.yandex.yandexmaps",
                    "yandexmaps://maps.yandex.ru/?pt=%2$.6f,%1$.6f&z=16",
                    null),
            new KnownApp("com.mapswithme.maps.pro",
                    "mapsme://map?ll=%1$.6f,%2$.6f&n=%3$s&z=16",
                    null),
    };

    /** Sort order of the result: earlier packages come first, unlisted ones last. */
    private static final String[] PRIORITY_PACKAGES = {"com.google.android.apps.maps", "com.waze", "net.osmand",
            "net.osmand.plus", "app.organicmaps", "com.here.app.maps", "com.sygic.aura", "com.generalmagic.magicearth",
            "com.tomtom.gplay.navapp", "com.mapswithme.maps.pro", "ru.yandex.yandexnavi", "ru.yandex.yandexmaps",
            "com.huawei.maps.app", "menion.android.locus", "menion.android.locus.pro"};

    /** One place a location can be sent to, already filtered to installed apps. */
    public static final class Target {
        /** The receiving app's package. */
        public final String packageName;
        /** Human-readable name of the receiving app. */
        public final String label;
        /** The app's launcher icon, or null if unavailable. */
        public final Drawable icon;
        /** Ready-to-launch intent (already pinned to {@link #packageName}). */
        public final Intent intent;
        /** True if this intent opens turn-by-turn navigation. */
        public final boolean startsGuidance;

        final int priority;

        Target(String packageName, String label, Drawable icon, Intent intent,
               boolean startsGuidance, int priority) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.intent = intent;
            this.startsGuidance = startsGuidance;
            this.priority = priority;
        }
    }

    /**
     * Resolve every app that can open this location for the given {@code mode},
     * sorted by priority and then by label.
     *
     * <p>Returns an empty list if the context is null or nothing resolves.
     */
    public static List<Target> resolve(Context context, double lat, double lng,
                                       String placeName, int mode) {
        List<Target> targets = new ArrayList<>();
        if (context == null) return targets;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return targets;
        String self = context.getPackageName();
        // Keyed by package, so each app appears at most once however many intents it answers.
        Map<String, Target> byPackage = new LinkedHashMap<>();

        // 1. Turn-by-turn navigation intent, only in navigate mode.
        if (mode == MODE_NAVIGATE) {
            // Collected first because collect keeps the first entry per package. An app answering
            // both this and geo: keeps its guidance intent in navigate mode.
            collect(pm, byPackage, self, buildNavigationIntent(lat, lng), true);
        }

        // 2. The generic geo: intent, answered by any map app.
        collect(pm, byPackage, self, buildGeoIntent(lat, lng, placeName), false);

        // 3. Apps reachable by their own deep-link scheme.
        String encodedName = Uri.encode(sanitizeLabel(placeName));
        // sanitizeLabel returns null for a missing or blank name. Fall back to "" so %3$s never
        // formats as the text "null".
        if (encodedName == null) encodedName = "";
        for (KnownApp app : KNOWN_APPS) {
            // Any mode other than MODE_NAVIGATE uses the show template. Entries without a template
            // for the mode are skipped.
            String template = (mode == MODE_NAVIGATE) ? app.navUri : app.showUri;
            if (template == null) continue;
            Intent viewIntent;
            try {
                // Locale.US keeps '.' as the decimal separator. Under a German locale 48.137154
                // would format as "48,137154" and break the comma-separated coordinates. %.6f
                // rounds to six places, so 48.1371549 becomes "48.137155".
                viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                        Locale.US, template, lat, lng, encodedName)));
            } catch (Exception ex) {
                // String.format throws on a template whose specifiers don't match the arguments.
                // Such an app is skipped, not reported.
                continue; // malformed template
            }
            // Pinning to the package makes the resolve check and the launch apply only to that
            // app.
            viewIntent.setPackage(app.pkg);
            if (resolves(pm, viewIntent)) {
                // put, not putIfAbsent: the app's own deep link replaces any generic entry
                // collected for the same package, and startsGuidance follows the mode.
                byPackage.put(app.pkg, new Target(app.pkg,
                        labelFor(pm, app.pkg, null), iconFor(pm, app.pkg),
                        viewIntent, mode == MODE_NAVIGATE, priorityFor(app.pkg)));
            }
        }

        targets.addAll(byPackage.values());
        Collections.sort(targets, new Comparator<Target>() {
            @Override
            public int compare(Target a, Target b) {
                if (a.priority != b.priority) return Integer.compare(a.priority, b.priority);
                // Labels are never null, since labelFor falls back to the package name. Equal
                // priorities, such as all unlisted apps, fall back to alphabetical order.
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return targets;
    }

    private static void collect(PackageManager pm, Map<String, Target> out, String self,
                                Intent query, boolean startsGuidance) {
        List<ResolveInfo> matches;
        try {
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
            // implicit startActivity could reach.
            matches = pm.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            Log.w(TAG, "queryIntentActivities failed for " + query.getData(), e);
            return;
        }
        if (matches == null) return;
        for (ResolveInfo ri : matches) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            // Never offers this app itself as a target.
            if (pkg == null || pkg.equals(self)) continue;
            // A package can expose several activities for the same intent; keep
            // the first. The launch intent is pinned to that package.
            if (out.containsKey(pkg)) continue;
            // Each target gets its own copy. Setting the package on the shared query would pin it
            // for every later match.
            Intent launch = new Intent(query);
            launch.setPackage(pkg);
            out.put(pkg, new Target(pkg, labelFor(pm, pkg, ri), iconFor(pm, pkg),
                    launch, startsGuidance, priorityFor(pkg)));
        }
    }

    /**
     * Any exception or an empty result counts as not resolvable.
     */
    private static boolean resolves(PackageManager pm, Intent intent) {
        try {
            List<ResolveInfo> r = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (r != null && !r.isEmpty()) return true;
        } catch (Exception ignored) { /* fall through */ }
        return false;
    }

    /**
     * Order: application label, then the matched activity's label, then the package name. Never
     * returns null or empty.
     */
    private static String labelFor(PackageManager pm, String pkg, ResolveInfo ri) {
        try {
            CharSequence l = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            if (l != null && l.length() > 0) return l.toString();
        } catch (Exception ignored) { /* fall through */ }
        if (ri != null) {
            try {
                CharSequence l = ri.loadLabel(pm);
                if (l != null && l.length() > 0) return l.toString();
            } catch (Exception ignored) { /* fall through */ }
        }
        return pkg;
    }

    private static Drawable iconFor(PackageManager pm, String pkg) {
        try {
            return pm.getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The generic chooser intent for {@code lat,lng}, captioned with {@code label};
     * the same as {@link #buildGeoIntent(double, double, String)}.
     */
    public static Intent buildChooserIntent(double lat, double lng, String label) {
        return buildGeoIntent(lat, lng, label);
    }

    /**
     * A {@code geo:} intent that places the marker on {@code lat,lng}.
     *
     * <p>The query is always the coordinates; a name, if any, is appended only as
     * the {@code (…)} caption.
     */
    public static Intent buildGeoIntent(double lat, double lng, String label) {
        String clean = sanitizeLabel(label);
        // For lat 48.1371549, lng 11.5754 and name "Home" this gives
        // geo:48.137155,11.575400?q=48.137155,11.575400(Home).
        String location = (clean == null)
                ? String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f", lat, lng, lat, lng)
                : String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                        lat, lng, lat, lng, Uri.encode(clean));
        Uri uri = Uri.parse(location);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Replaces parentheses with spaces and trims; returns null for null names or
     * names that are empty afterwards.
     */
    private static String sanitizeLabel(String label) {
        if (label == null) return null;
        // Parentheses would end the (…) caption in the geo: uri early, so they become spaces. "A
        // (B)" becomes "A  B".
        String cleaned = label.replace('(', ' ').replace(')', ' ').trim();
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * A {@code google.navigation:} turn-by-turn intent to {@code lat,lng}.
     */
    public static Intent buildNavigationIntent(double lat, double lng) {
        Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%.6f,%.6f", lat, lng));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Start a copy of {@code intent} with {@code FLAG_ACTIVITY_NEW_TASK} set, so
     * the caller's intent is left untouched.
     *
     * @return true if the activity was started; false if the context or intent is
     * null or the launch failed.
     */
    public static boolean launch(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        try {
            // Copied so the caller's intent never gains the flag. NEW_TASK lets a non-Activity
            // context start the activity.
            Intent launch = new Intent(intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to launch " + intent.getPackage(), e);
            return false;
        }
    }

    /** Lower number = sorted earlier; unranked apps share one bucket after all ranked ones. */
    private static int priorityFor(String packageName) {
        for (int i = 0; i < PRIORITY_PACKAGES.length; i++) {
            if (PRIORITY_PACKAGES[i].equals(packageName)) return i;
        }
        // Every unlisted package gets the same value, past all listed ones. With 15 listed
        // packages it is 115.
        return PRIORITY_PACKAGES.length + 100;
    }

    /** A known app's showUri/navUri templates carry %1$=lat %2$=lng %3$=url-encoded name. */
    private static final class KnownApp {
        final String pkg;
        final String showUri;
        final String navUri;

        KnownApp(String pkg, String showUri, String navUri) {
            this.pkg = pkg;
            this.showUri = showUri;
            this.navUri = navUri;
        }
    }
}
